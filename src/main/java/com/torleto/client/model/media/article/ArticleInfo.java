package com.torleto.client.model.media.article;

public class ArticleInfo {
}

package com.torleto.client.model.article;

public class FeedItem {
}

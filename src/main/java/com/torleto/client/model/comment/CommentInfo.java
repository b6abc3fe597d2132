package com.torleto.client.model.comment;

public class CommentInfo {
}

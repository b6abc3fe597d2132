package com.torleto.client.model;

public class CommentParam {
}

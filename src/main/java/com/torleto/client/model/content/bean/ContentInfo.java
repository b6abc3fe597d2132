package com.torleto.client.model.content.bean;

public class ContentInfo {
}

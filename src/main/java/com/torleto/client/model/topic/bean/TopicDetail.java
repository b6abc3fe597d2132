package com.torleto.client.model.topic.bean;

public class TopicDetail {
}

package com.torleto.client.model.item.entity;

public class TopicInfo {
}

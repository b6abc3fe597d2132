package com.torleto.client.model.moment.entity;

public class MomentInfo {
}

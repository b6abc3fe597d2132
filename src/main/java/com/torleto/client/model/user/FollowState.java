package com.torleto.client.model.user;

public class FollowState {
}

package com.torleto.client.model.user;

public class UserListInfo {
}

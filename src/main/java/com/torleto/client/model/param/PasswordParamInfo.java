package com.torleto.client.model.param;

public class PasswordParamInfo {
}

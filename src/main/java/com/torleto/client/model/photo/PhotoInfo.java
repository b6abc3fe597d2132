package com.torleto.client.model.photo;

public class PhotoInfo {
}

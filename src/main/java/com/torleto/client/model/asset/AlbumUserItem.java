package com.torleto.client.model.asset;

public class AlbumUserItem {
}

package com.torleto.client.model.album;

public class AlbumItem {
}

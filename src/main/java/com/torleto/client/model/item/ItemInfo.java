package com.torleto.client.model.item;

public class ItemInfo {
}

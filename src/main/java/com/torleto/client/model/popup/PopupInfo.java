package com.torleto.client.model.popup;

public class PopupInfo {
}

package com.torleto.client.model.location;

public class PoiLocation {
}

package com.torleto.client.model.interaction;

public class InteractionRecord {
}

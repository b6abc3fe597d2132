package com.torleto.client.model.chat;

public class ChatMessage {
}

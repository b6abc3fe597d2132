/*
 * Lazily builds one shared bridge whose ImMessageHandler runs on its own HandlerThread, and
 * exposes that handler's dispatcher through getMessageProcessor.
 */
package com.torleto.client.platform.bridge;

/**
 * Singleton that runs the IM message handler on its own HandlerThread.
 */
public class BridgeClient extends BridgeMessageSender {
    static BridgeClient instance;

    ImMessageHandler bridgeHandler = null;

    public static synchronized BridgeClient getInstance() {
        if (instance == null) {
            instance = new BridgeClient();
            instance.startThread(BridgeClient.class.getName());
            // startThread must run first, because a HandlerThread only hands out its looper once
            // it has been started.
            instance.bridgeHandler = new ImMessageHandler(instance.thread.getLooper());
            instance.bindHandler(instance.bridgeHandler, 1);
        }
        return instance;
    }

    public ImMessageDispatcher getMessageProcessor() {
        return bridgeHandler.getProcessor();
    }
}

/*
 * Wraps an Android Handler that a subclass binds, turning BridgeDataType codes into Message.what
 * values for sending, delayed sending and removal. bindHandler must run before any other call,
 * because every send and remove goes through the handler field.
 */
package com.torleto.client.platform.bridge;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class BridgeMessageSender {

    int priority = 1;
    Handler handler = null;
    protected HandlerThread thread = null;

    protected void startThread(String name) {
        thread = new HandlerThread(name);
        thread.start();
    }

    protected void bindHandler(Handler handler, int priority) {
        this.handler = handler;
        this.priority = priority;
    }

    public Message newMessage() {
        return handler.obtainMessage();
    }

    public void removeMessages(BridgeDataType what) {
        removeMessagesFor(what, null);
    }

    public void removeMessagesFor(BridgeDataType what, Object obj) {
        // A null obj removes every pending message with that code; otherwise only messages whose
        // obj matches are removed.
        if(obj == null)
            handler.removeMessages(what.getCode());
        else
            handler.removeMessages(what.getCode(), obj);
    }

    public boolean sendMessage(BridgeDataType inType, Object obj) {
        // A null payload goes out as an empty message that carries only the code.
        if(obj == null) {
            return handler.sendEmptyMessage(inType.getCode());
        }

        Message message = newMessage();
        message.what = inType.getCode();
        message.obj = obj;

        return handler.sendMessage(message);
    }

    public boolean sendMessageDelayed(BridgeDataType inType, long delayMillis) {
        return handler.sendEmptyMessageDelayed(inType.getCode(), delayMillis);
    }
}

/*
 * Implements BoundsCallback and two message methods with empty bodies, so a subclass can override
 * only the calls it handles.
 */
package com.torleto.client.natives.js;

import com.torleto.client.callback.BoundsCallback;

import java.util.ArrayList;

public class JsCallbackAdapter implements BoundsCallback {
	public void onMessage(String message) {

	}

	public void onMessageList(ArrayList<String> messages) {

	}

	@Override
	public void onBoundsChanged(int x, int y, int width, int height) {

	}
}

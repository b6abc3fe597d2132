/*
 * Subclasses the NIM SDK's AVChatSurfaceViewRenderer without adding behavior. Each of its three
 * constructors passes its arguments unchanged to the matching superclass constructor, so the view
 * can be created in code or inflated from layout XML.
 */
package com.torleto.client.platform.p2pCall.bridge;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer;

/**
 * 描述 视频通话渲染视图
 */
public class CallChatSurfaceViewRenderer extends AVChatSurfaceViewRenderer {
	public CallChatSurfaceViewRenderer(Context context) {
		super(context);
	}

	public CallChatSurfaceViewRenderer(Context context, AttributeSet attribute) {
		super(context, attribute);
	}

	public CallChatSurfaceViewRenderer(Context context, AttributeSet attribute,
			int defStyleAttr) {
		super(context, attribute, defStyleAttr);
	}
}

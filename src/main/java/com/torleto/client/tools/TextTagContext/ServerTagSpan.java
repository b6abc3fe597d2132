/*
 * Clickable text span tied to a deep link. parseUrl fills the tag, Uri and intent data from a link
 * string. onClick passes them to a callback set via setHandler or, without one, to
 * DeepLinkRouter.navigate.
 */
package com.torleto.client.tools.TextTagContext;

import android.content.Context;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.torleto.platform.events.ServerTagCallback;

public class ServerTagSpan extends ClickableSpan {
	public Context context = null;
	public ServerTag serverTag = ServerTag.NONE;
	public CharSequence text = "";
	public Uri uri = null;
	public Object data = null;
    boolean fromDialog = false;
	boolean underline=true; //true去掉下划线
    ServerTagCallback listener = null;

    public ServerTagSpan(Context context) {
        this.context = context;
    }

	public void setHandler(boolean fromDialog, ServerTagCallback listener) {
        this.fromDialog = fromDialog;
        this.listener = listener;
	}


	public void setText(CharSequence text) {
		this.text = text;
	}

	public boolean parseUrl(String url) {
		boolean success = false;

		try {
			// Bare links get the app scheme prefix so the parsed Uri has a host to map to a tag.
			if(!DeepLinkRouter.isAppLink(url)) {
				url = DeepLinkRouter.getSchemePrefix() + url;
			}
			uri = Uri.parse(url);
			serverTag = DeepLinkRouter.parseTag(uri.getHost());
			data = DeepLinkRouter.uriQueryToIntent(uri);
			success = true;
		}
		catch (Exception ex) {
			// Any failure resets the tag to NONE and returns false; uri or data assigned before
			// the failure stay set.
			serverTag = ServerTag.NONE;
		}
		return success;
	}

	@Override
	public void onClick(View widget) {
		if (listener!=null) {
			listener.onServerTagResult(serverTag, fromDialog, data);
		}
		else {
			DeepLinkRouter.navigate(context, serverTag, data);
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(ds.linkColor);

		// Despite its name, true removes the underline; it starts true, so links show none by
		// default.
		if(underline) {
			ds.setUnderlineText(false);
		}
	}
}

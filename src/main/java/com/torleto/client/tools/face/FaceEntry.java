/*
 * Holds one message's face animation state: id, view, the spannable carrying image spans, its face
 * frames, and the stopped flag the animator checks.
 */
package com.torleto.client.tools.face;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

import java.util.ArrayList;

public class FaceEntry {
	long id = 0;
	boolean stopped = false;
	int spanCount = 0;
	TextView view = null;
	ArrayList<FaceFrame> frames = null;
	SpannableStringBuilder spannable = null;
	public int getFrameCount(){
		return frames == null ? 0 : frames.size();
	}
}

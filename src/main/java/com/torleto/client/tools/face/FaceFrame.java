/*
 * Describes one face inside a message: text range, GIF resource id, size, drawable, load state and
 * the next frame index to show.
 */
package com.torleto.client.tools.face;

import android.graphics.drawable.AnimationDrawable;

public class FaceFrame {
	public int startPos;
	public int endPos;
	public int spanIndex = 0;
	public int width = 100;
	public int height = 100;
	AnimationDrawable drawable = null;
	short state = 0; //0 or 3 needs loading, 1 loading, 2 loaded
	protected byte currentFrame = 0; 
}

/*
 * Builds colors and pressed-state backgrounds for views: color strings parse with a fallback, and
 * state lists show the pressed drawable while pressed or focused.
 */
package com.torleto.platform.graphics;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableColors {
  public static int parseColor(String color) {
    return parseColorOrDefault(color, Color.BLACK);
  }

  /**
   * Any exception from Color.parseColor, such as for an unknown name like "bogus", returns
   * defaultColor; "#FF0000" gives opaque red.
   */
  public static int parseColorOrDefault(String color, int defaultColor) {
    try {
      return Color.parseColor(color);
    } catch (Exception e) {
      return defaultColor;
    }
  }

  public static StateListDrawable createStateDrawable(Drawable whenEnabled,
                                                       Drawable whenPressed) {
    StateListDrawable result = new StateListDrawable();

    // 根据点击的状态添加不同的color
    result.addState(new int[]{android.R.attr.state_pressed}, whenPressed);
    // 根据聚焦的状态添加不同的color
    result.addState(new int[]{android.R.attr.state_focused}, whenPressed);
    // 容器获取焦点时候才有有的背景色
    result.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_window_focused}, whenPressed);

    // StateListDrawable picks the first matching entry in insertion order, so the empty catch-all
    // must come last or it would shadow the pressed and focused entries.
    result.addState(new int[]{}, whenEnabled);
    return result;
  }

  public static StateListDrawable createColorStateDrawable(int whenEnabled,
                                                       int whenPressed) {
    int[][] states = new int[][]{
        new int[]{android.R.attr.state_pressed},
        new int[]{android.R.attr.state_focused}, new int[]{0}};
    StateListDrawable result = new StateListDrawable();

    // 根据点击的状态添加不同的color
    result.addState(states[0], new ColorDrawable(whenPressed));
    // 根据聚焦的状态添加不同的color
    result.addState(states[1], new ColorDrawable(whenPressed));

    // Added last as the fallback for states matching neither pressed nor focused.
    result.addState(states[2], new ColorDrawable(whenEnabled));
    return result;
  }
}

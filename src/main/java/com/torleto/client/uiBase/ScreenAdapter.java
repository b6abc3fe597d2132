/*
 * Static cache of screen metrics plus pixel helpers. init fills width, height, density and aspect
 * ratio from the application's DisplayMetrics, and ensureScreenSize re-runs it while the size is
 * unknown. The dp conversions add 0.2 before truncating, and adaptPxByScreen first adds a dp
 * offset chosen by screen-height bucket and density. The status bar height is cached after its
 * first lookup, and the tab helpers resize TabLayout tabs after layout through reflection.
 */
package com.torleto.client.uiBase;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Layout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.Media.ImageSize;
import com.torleto.platform.tools.AppLogs;

import java.lang.reflect.Field;

public class ScreenAdapter {

	/**
	 * 屏幕宽度
	 */
	public static int screenWidth;
	/**
	 * 屏幕高度
	 */
	public static int screenHeight;

	public static ViewGroup.LayoutParams matchParentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	public static ViewGroup.LayoutParams wrapContentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	/**
	 * 
	 * 状态栏高度
	 */

    public static int statusBarHeightCache = 0;

	/**
	 * 屏幕密度比例
	 */
	public static float density = 1.0f;
	
	public static float scaledDensity = 1.0f;

	/**
	 * 屏幕大小 高/宽
	 */
	public static float aspectRatio = 0f;



	/**
	 * 初始化 <br>
	 * 第一次 调用 ui 静态方法的时候，先调用 init
	 */
	public static void init(Context context) {

		try {
			// Metrics always come from the application resources; the context is used only to read
			// the configuration.
			DisplayMetrics dm = PlatformContext.getApplication().getResources().getDisplayMetrics();
			Configuration config = null;
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;

			aspectRatio = screenHeight / (float) screenWidth;

			density = dm.density;
			scaledDensity = dm.scaledDensity;

			// A null context falls back to the application.
			if(context == null) {
				context = PlatformContext.getApplication();
			}

			config = context.getResources().getConfiguration();

			if (config != null && config.orientation != Configuration.ORIENTATION_PORTRAIT) {
				screenWidth = dm.widthPixels;
				screenHeight = dm.heightPixels;
			}

		} catch (Exception ex) {

		}
	}


	/**
	 * 	获取屏幕尺寸
	 */
	public static ImageSize getScreenSize() {
		return new ImageSize(screenWidth, screenHeight);
	}

	/**
	 * The width of px characters of the paint (one character's width times px).
	 */
	public static int textWidthPx(int px, TextPaint textPaint) {
		// Measures "W" and scales it. For example, a width of 10.5 px with px 3 gives 31.5 + 0.2 =
		// 31.7, truncated to 31.
		return (int) (0.2f + measureTextWidth("W", textPaint)*px);
	}

	/**
	 * 计算文本大小
	 * 
	 * @param text
	 *            文本内容
	 * @param paint
	 *            文本画笔
	 */
	public static float measureTextWidth(String text, TextPaint paint) {
		// Null text is measured as empty, a null paint gives 0, and a measuring exception also
		// gives 0.
		if (text == null || text.length() <= 0)
			text = "";
		if (paint == null)
			return 0;
		try {
			return Layout.getDesiredWidth(text, 0, text.length(), paint);
		} catch (Exception e) {
			return 0;
		}
	}

    /**
     * Re-initialises when either stored dimension is not positive.
     */
    public static void ensureScreenSize() {
        if (screenWidth <= 0 || screenHeight <= 0)
            init(PlatformContext.getApplication());
    }

	/**
	 * Density 1 returns dp unchanged; otherwise, for example, density 2.75 and dp 10 give 27.5 +
	 * 0.2 = 27.7, truncated to 27.
	 */
	public static int dpToPxInt(int dp) {
		if (density == 1.0f) {
			return dp;
		}

		return (int) (0.2f + density * dp);
	}

	/**
	 * Same as dpToPxInt, but a fractional dp is truncated in both branches.
	 */
	public static int dpToPxFloat(float dp) {
		if (density == 1f) {
			return (int) dp;
		}

		return (int) (0.2f + density * dp);
	}

	/**
	 * 
	 * 按分辨率将值调整
	 * 
	 * @param dp
	 *            dp 单位
	 * @return 返回像素单位 px
	 */
	public static int adaptPxByScreen(int dp) {
		// Matches exact heights first, then the default branch buckets the rest. For example,
		// height 800 at density 2 with dp 10 adds 20 to give 30, which converts to 60 px. For 240
		// and 320, densities below 1 subtract 24 with a floor of 0. For 960 at density up to 1.5,
		// the result is dp plus extraHeightForScreen with no density conversion.
		switch (screenHeight) {
		case 240:;
		case 320:
			if (density < 1) {
				dp -= 24;
			}
			if (dp < 0) {
				dp = 0;
			}
			return dpToPxInt(dp);
		case 400:;
		case 480:
			return dpToPxInt(dp);
		case 640: //
		case 720: // 1280 * 720
			if (density <= 1.5) {
				dp += 12;
			} else {
				dp += 16;
			}
			return dpToPxInt(dp);

		case 800:  // 1280 * 800
			if (density <= 1.5) {
				dp += 16;
			} else {
				dp += 20;
			}
			return dpToPxInt(dp);
		case 854: // 1162 * 854
			if (density <= 1.5) {
				dp += 35;
			} else {
				dp += 39;
			}
			return dpToPxInt(dp);
		case 888: // 1184
			if (density <= 1.5) {
				dp += 42;
			} else {
				dp += 46;
			}
			return dpToPxInt(dp);
		case 960: // 1920
			if (density <= 1.5) {
				return dp + extraHeightForScreen();
			} else {
				return dpToPxInt(dp);
			}
		case 1024: // 1994
			if (density <= 1.5) {
				dp += 55;
			} else {
				dp += 60;
			}
			return dpToPxInt(dp);
		case 1232: 
		case 1280: // 2124 * 1280 
			// 1232 * 1920
			if (density <= 1.5) {
				dp += 65;
			} else {
				dp += 70;
			}
			return dpToPxInt(dp);
		default:
			if (screenHeight <= 480) {
				return dpToPxInt(dp);
			} else if (screenHeight > 480 && screenHeight <= 800) {
				if (density <= 1.5) {
					dp += 16;
				} else {
					dp += 20;
				}
				return dpToPxInt(dp);
			} else if (screenHeight > 800 && screenHeight <= 888) {
				if (density <= 1.5) {
					dp += 38;
				} else {
					dp += 44;
				}
				return dpToPxInt(dp);
			} else if (screenHeight > 888 && screenHeight <= 960) {
				if (density <= 1.5) {
					dp += 45;
				} else {
					dp += 50;
				}
				return dpToPxInt(dp);
			} else if (screenHeight > 960) {
				if (density <= 1.5) {
					dp += 65;
				} else {
					dp += 70;
				}
				return dpToPxInt(dp);
			} else {
				return dpToPxInt(dp);
			}
		}
	}

	public static void reserveTabLayoutSpace(final TabLayout tabLayout, int leftPadding, int topPadding, int reserveDpSpace) {
	}

    /**
     * Same as adjustTabLayoutPadding with no extra padding.
     */
    public static void adjustTabLayout(final TabLayout tabLayout) {
		adjustTabLayoutPadding(tabLayout, 0);
    }

	public static void adjustTabLayoutPadding(final TabLayout tabLayout, final int padding) {
        // Posted so it runs after layout, when the tab views have real widths.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LinearLayout mTabStrip = (LinearLayout) tabLayout.getChildAt(0);
					int realPadding = padding <= 0 ? 0 : dpToPxInt(padding);
					int defaultMargin = dpToPxInt(25);

                    for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                        View tabView = mTabStrip.getChildAt(i);

                        //拿到tabView的mTextView属性
                        Field mTextViewField = tabView.getClass().getDeclaredField("textView");
                        mTextViewField.setAccessible(true);

                        TextView mTextView = (TextView) mTextViewField.get(tabView);

                        tabView.setPadding(0, 0, 0, 0);

                        // Tab width is the text width plus twice the padding, measured
                        // unconstrained when it comes out 0, then widened by 8 px, with 25 dp
                        // margins on both sides.
                        int width = mTextView.getWidth() + realPadding*2;
                        if (width == 0) {
                            mTextView.measure(0, 0);
                            width = mTextView.getMeasuredWidth();
                        }

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();

                        width += 8;
                        params.width = width;
						params.leftMargin = defaultMargin;
						params.rightMargin = defaultMargin;

                        tabView.setLayoutParams(params);
                        tabView.invalidate();
                    }

                } catch (NoSuchFieldException e) {
                    AppLogs.logException(e);
                } catch (IllegalAccessException e) {
                    AppLogs.logException(e);
                }
            }
        });
	}

	/**
	 * 
	 * 屏幕高度超出 480dp 的部分
	 * 
	 * @return 返回 dp 单位
	 */
	public static int extraHeightForScreen() {
		// Height beyond 480 dp, in dp. For example, height 1920 at density 3 gives 1920 - 1440 =
		// 480 px, which is 160 dp.
		float extra = screenHeight - density * 480;
		if (extra <= 0)
			return 0;

		return (int) (extra / density + 0.2f);
	}
	public static ImageSize getRawScreenSize() {
		return new ImageSize(PlatformContext.getApplication().getResources().getDisplayMetrics().widthPixels, PlatformContext.getApplication()
				.getResources().getDisplayMetrics().heightPixels);
	}

	/**
	 * Reports width*height in dp, with *density appended when density2 is true.
	 */
	public static String getScreenInfo(boolean density2) {
		DisplayMetrics def = PlatformContext.getApplication().getResources().getDisplayMetrics();
		if (density2) {
			return (def.widthPixels / def.density) + "*" + (def.heightPixels / def.density) + "*"
					+ def.density;
		} else {
			return (def.widthPixels / def.density) + "*" + (def.heightPixels / def.density);
		}
	}
	
	/**
	 * Returns the cached value once it is positive. The first lookup reads the framework's
	 * internal status_bar_height dimension by reflection and falls back to the intrinsic height of
	 * a system drawable.
	 */
	public static int getStatusBarHeight() {
	    if(statusBarHeightCache > 0)
	        return statusBarHeightCache;
        //获取status_bar_height资源的ID
        int result = 0;

        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int id = Integer.parseInt(field.get(obj).toString());
            result = PlatformContext.getApplication().getResources().getDimensionPixelSize(id);
        } catch (Exception ignored) {
        }

		statusBarHeightCache = result;

        if(statusBarHeightCache <= 0)
            statusBarHeightCache = PlatformContext.getApplication().getResources().getDrawable(android.R.drawable.stat_sys_phone_call).getIntrinsicHeight();

        return statusBarHeightCache;
    }

}

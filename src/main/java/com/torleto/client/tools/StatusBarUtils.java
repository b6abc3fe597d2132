/*
 * Works out once, in a static initializer, which of three system UI families the device runs, then
 * tints the status bar and its icons by the route that result selects. Detection reads system
 * properties through SystemProps and tries the families in a fixed order, stopping at the first
 * match. The result is saved in AppSettings so later process starts can restore it through
 * loadCachedRom. The flags and versions are static state read by every styling method;
 * setStatusBarStyle branches on them to choose between reflection on window fields and the
 * standard system UI visibility flags. The navigation bar height is measured once and cached in
 * navBarHeight.
 */
package com.torleto.client.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;

import com.torleto.client.config.AppSettings;
import com.torleto.client.platform.device.SystemProps;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtils {

    /**
     * initRom sets at most one of these flags, because each detector runs only when the earlier
     * ones found nothing, and the cache restores exactly one.
     */
    private static boolean miuiFlag;
    private static boolean emuiFlag;
    private static boolean flymeFlag;

    /**
     * A version stays 0 when no number could be parsed.
     */
    private static float miuiVersion;
    private static float emuiVersion;
    private static float flymeVersion;

    /**
     * -1 means not yet measured. getNavigationBarHeight and getNavBarHeight fill and read this
     * same cache, so whichever runs first decides what the other returns.
     */
    private static int navBarHeight = -1;

    static {
        // Runs on first use of the class, so detection and AppSettings reads happen before any
        // static method body executes.
        initRom();
    }

    private static void initRom() {
        // A usable cache skips the property reads. Otherwise the detectors run in priority order
        // and the outcome, including no match, is written back.
        if (!loadCachedRom()) {
            SystemProps prop = SystemProps.getInstance();
            boolean found = false;
            if (detectMiui(prop)) {
                found = true;
            }
            if (!found) {
                found = detectEmui(prop);
            }
            if (!found) {
                detectFlyme(prop);
            }
            // Even a negative result is written, with a timestamp, so loadCachedRom can reuse it
            // for a while instead of probing again.
            saveRomState();
        }
    }

    private static boolean loadCachedRom() {
        String cacheRom = AppSettings.getString("system_os", "");
        // An empty value means nothing is cached yet, so initRom falls back to detection.
        if (TextUtils.isEmpty(cacheRom)) {
            return false;
        }
        long cTime = 0;
        // Each known family restores its flag and the shared version key, which reads as 0 when
        // absent. Any other stored value falls through to false and detection runs again.
        switch (cacheRom) {
            case "miui":
                miuiFlag = true;
                miuiVersion = AppSettings.getFloat("system_os_version", 0);
                return true;
            case "emui":
                emuiFlag = true;
                emuiVersion = AppSettings.getFloat("system_os_version", 0);
                return true;
            case "flyme":
                flymeFlag = true;
                flymeVersion = AppSettings.getFloat("system_os_version", 0);
                return true;
            case "none":
                cTime = AppSettings.getLong("system_osT", 0);
                // A cached "none" is accepted only while its timestamp is positive and recent
                // enough. Otherwise break reaches return false and detection reruns.
                if (cTime <= 0 || (System.currentTimeMillis() - cTime) > (12 * 3600)) {
                    break;
                }
                return true;
        }
        return false;
    }

    /**
     * Uses the same keys as loadCachedRom and checks the flags in the same priority as detection.
     */
    private static boolean saveRomState() {
        if (miuiFlag) {
            AppSettings.putString("system_os", "miui");
            // A version of 0 is not written, so the key keeps whatever it held before.
            if (miuiVersion > 0) {
                AppSettings.putFloat("system_os_version", miuiVersion);
            }
            return true;
        } else if (emuiFlag) {
            AppSettings.putString("system_os", "emui");
            if (emuiVersion > 0) {
                AppSettings.putFloat("system_os_version", emuiVersion);
            }
            return true;
        } else if (flymeFlag) {
            AppSettings.putString("system_os", "flyme");
            if (flymeVersion > 0) {
                AppSettings.putFloat("system_os_version", flymeVersion);
            }
            return true;
        } else {
            AppSettings.putString("system_os", "none");
            // This timestamp is what lets a cached "none" expire in loadCachedRom.
            AppSettings.putLong("system_osT", System.currentTimeMillis());
            return false;
        }
    }

    /**
     * Sets miuiFlag when the numeric version code parses above 0 or the version name is non-empty;
     * failing both, the mere presence of the storage key is enough. A missing or unparsable code
     * yields 0 through parseFloatOr's fallback.
     */
    private static boolean detectMiui(SystemProps prop) {
        String displayId;
        miuiVersion = StringUtils.parseFloatOr(prop.getProperty("ro.miui.ui.version.code"), 0);
        displayId = prop.getProperty("ro.miui.ui.version.name");
        if (miuiVersion > 0 || !TextUtils.isEmpty(displayId)) {
            miuiFlag = true;
        }
        if (!miuiFlag && prop.hasKey("ro.miui.internal.storage")) {
            miuiFlag = true;
        }
        return miuiFlag;
    }

    /**
     * Any non-empty version property sets emuiFlag. The version is parsed, with 0 as fallback,
     * from the substring starting at the last underscore, and only when that underscore is not the
     * first character. Either of two further keys also sets the flag, but leaves the version at 0.
     */
    private static boolean detectEmui(SystemProps prop) {
        String displayId = prop.getProperty("ro.build.version.emui");
        if (!TextUtils.isEmpty(displayId)) {
            emuiFlag = true;
            int index = displayId.lastIndexOf("_");
            if (index > 0) {
                String t = displayId.substring(index);
                if (!TextUtils.isEmpty(t)) {
                    emuiVersion = StringUtils.parseFloatOr(t, 0);
                }
            }
        }
        if (!emuiFlag && (prop.hasKey("ro.build.hw_emui_api_level")
                || prop.hasKey("ro.confg.hw_systemversion"))) {
            emuiFlag = true;
        }
        return emuiFlag;
    }

    /**
     * Detection succeeds if Build exposes a public hasSmartBar method, or if any of three marker
     * keys exists, or if the display id contains the marker word tested below.
     */
    private static boolean detectFlyme(SystemProps prop) {
        String displayId = null;
        try {
            // getMethod throws when the method is absent, and the empty catch turns that into "not
            // found".
            Method meth = Build.class.getMethod("hasSmartBar");
            if (meth != null) {
                flymeFlag = true;
            }
        } catch (Exception e) {
        }
        if (!flymeFlag) {
            if (prop.hasKey("persist.sys.use.flyme.icon") || prop.hasKey("ro.meizu.setupwizard.flyme")
                    || prop.hasKey("ro.flyme.published")) {
                flymeFlag = true;
            }
            // displayId is kept only when it matched, so a version is parsed only from an id that
            // passed the check. When the reflection test already succeeded this block is skipped
            // and no version is read.
            if (prop.hasKey("ro.build.display.id")) {
                displayId = prop.getProperty("ro.build.display.id");
                if (!TextUtils.isEmpty(displayId) && displayId.contains("Flyme")) {
                    flymeFlag = true;
                } else {
                    displayId = null;
                }
            }
        }
        if (flymeFlag && !TextUtils.isEmpty(displayId)) {
            flymeVersion = (float) StringUtils.parseLeadingNumber(displayId);
        }
        return flymeFlag;
    }

    public static boolean isMiui() {
        return miuiFlag;
    }

    public static boolean isEmui(boolean withVersion) {
        if (withVersion) {
            if (emuiFlag && emuiVersion >= 4.1) {
                return true;
            } else {
                return emuiFlag;
            }
        }
        return emuiFlag;
    }

    public static boolean isFlyme() {
        return flymeFlag;
    }

    // 设置透明状态栏
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setTranslucentStatus(Activity activity) {
        // On API 21 and later, content is laid out under a translucent status bar; older versions
        // are left unchanged.
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyDefaultStatusBar(Activity activity) {
        // Passes the platform callback's getSize result as the color resource id and isReady as
        // the dark flag, so PlatformContext's callback must be set before this is called.
        setStatusBarStyle(activity, PlatformContext.getInstance().callback.getSize(), PlatformContext.getInstance().callback.isReady());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarStyle(Activity activity, int resId, boolean dark) {
        int color = UiUtils.getColor(resId);
        // The first flag that is set picks the route, in the same priority order as detection.
        if (miuiFlag) {
            // Runs before the icon call because it overwrites the decor view's whole system UI
            // visibility; in the opposite order the light-icon flag would be wiped.
            setStatusBarColorCompat(activity, color);
            setStatusBarDarkMode(activity, dark);
        } else if (flymeFlag) {
            setFlymeDarkMode(activity.getWindow(), dark);
            setStatusBarColor(activity, color);
        } else {
            // Must come before setStatusBarColor: setDarkModeForWindow resets the bar color to
            // transparent, and the next call replaces it with the requested color.
            setDarkModeForWindow(activity.getWindow(), dark);
            setStatusBarColor(activity, color);
        }
    }

    public static void setStatusBarColor(Activity activity, int statusColor) {
        if (Build.VERSION.SDK_INT >= 21) {
            final Window window = activity.getWindow();
            // The window must draw system bar backgrounds, and the translucent flag must be
            // cleared, for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int applyAlpha = 0;
            window.setStatusBarColor(blendColorAlpha(statusColor, applyAlpha));
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void setStatusBarColorCompat(Activity activity, int statusColor) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Replaces the existing visibility flags instead of ORing into them, letting content
            // extend under the bar.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(statusColor);
        } else {
            // Below API 21 there is no status bar color call, so a plain View as tall as the
            // status bar and filled with the color is added to the decor view.
            ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView();
            View statusBarView = new View(activity);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
            statusBarView.setBackgroundColor(statusColor);
            contentView.addView(statusBarView, lp);
        }
    }

    public static int getStatusBarHeight(Context ctx) {
        Resources res = ctx.getResources();
        // Looks up the framework's status_bar_height dimension by name; the result is 0 when the
        // resource is not found.
        int rh = getDimenPixelSize(res, "status_bar_height");
        return rh;
    }

    private static int getDimenPixelSize(Resources res, String dimen) {
        // getIdentifier returns 0 for an unknown name, which is why only positive ids are read.
        int resourceId = res.getIdentifier(dimen, "dimen", "android");
        if (resourceId > 0) {
            return res.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public static boolean setStatusBarDarkMode(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }
        // Acts only when miuiFlag is set. API 23 and later use the standard light-status-bar flag,
        // while API 21 and 22 use the reflective extra flag.
        if (miuiFlag) {
            if (Build.VERSION.SDK_INT >= 23) {
                setDarkStatusIconM(activity, dark);
            } else {
                setMiuiDarkMode(activity, dark);
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void setDarkStatusIconM(Activity activity, boolean dark) {
        View decor = activity.getWindow().getDecorView();
        // When dark is true, all visibility bits are replaced by light-status-bar plus
        // layout-fullscreen, which drops any others such as layout-stable. When false, only the
        // light bit is cleared and the rest are kept.
        if (dark) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Reads a dark-mode bit from a LayoutParams subclass by reflection and calls the window's
     * setExtraFlags(value, mask) with that bit as the mask, so only that bit is set or cleared. A
     * missing class, field or method is logged and returns false.
     */
    private static boolean setMiuiDarkMode(Activity activity, boolean dark) {
        Window window = activity.getWindow();
        Class clazz = window.getClass();
        try {
            Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
            extraFlagField.invoke(activity.getWindow(), dark ? darkModeFlag : 0, darkModeFlag);
            return true;
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return false;
    }

    /**
     * 设置状态栏图标为深色和魅族特定的文字风格
     * 可以用来判断是否为Flyme用户
     *
     * @param win       需要设置的窗口
     * @param lightIcon 是否把状态栏图标显示成黑色(深色)
     * @return boolean 成功执行返回true
     */
    public static boolean setFlymeDarkMode(Window win, boolean lightIcon) {
        if (win != null) {
            try {
                WindowManager.LayoutParams lp = win.getAttributes();
                // Both fields are looked up by name on LayoutParams; if either lookup or any later
                // step throws, the exception is swallowed and false is returned.
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                // Only the one bit is toggled in the current flags, so other bits keep their
                // values. setAttributes then pushes the changed attributes to the window.
                if (lightIcon) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                win.setAttributes(lp);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setDarkModeForWindow(Window window, boolean darkMode) {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        int uiOptions = window.getDecorView().getSystemUiVisibility();
        if (darkMode) {
            // When darkMode is true, this constant is ORed in together with layout-fullscreen and
            // layout-stable. When false nothing is cleared, so bits set by an earlier dark call
            // stay set.
            uiOptions |= 0x80002000;
        }
        int systemUI = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (darkMode) {
            uiOptions |= systemUI;
        }
        window.getDecorView().setSystemUiVisibility(uiOptions);
        // Resets the color to transparent every time, so callers that want a color must set it
        // afterwards, as setStatusBarStyle does.
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public static boolean hasNavigationBar(Context ctx) {
        boolean hasNavigationBar = false;

        // From API 17, a bar is inferred when the real display size exceeds the usable size in
        // either dimension; for example, a real height of 2340 against a usable 2210 differs by
        // 130 and gives true. Below API 14 the result is always true. From 14 to 16 a bar is
        // assumed only when there is neither a permanent menu key nor a back key.
        if (Build.VERSION.SDK_INT >= 17) {
            Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            display.getRealMetrics(realDisplayMetrics);
            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            hasNavigationBar = (realWidth - displayWidth) > 0 ||
                    (realHeight - displayHeight) > 0;
        } else if (Build.VERSION.SDK_INT < 14) {
            hasNavigationBar = true;
        } else {
            boolean hasMenuKey = ViewConfiguration.get(ctx).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            hasNavigationBar = !hasMenuKey && !hasBackKey;
        }

        return hasNavigationBar;
    }

    /**
     * A missing resource returns 0 without caching, so the lookup is repeated on the next call. A
     * found value is cached and served to later callers of either height method.
     */
    public static int getNavigationBarHeight(Context ctx) {
        if (navBarHeight >= 0) {
            return navBarHeight;
        }
        try {
            int resourceId = ctx.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId <= 0) {
                return 0;
            } else {
                navBarHeight = ctx.getResources().getDimensionPixelSize(resourceId);
                return navBarHeight;
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return 0;
    }

    /**
     * Measures the bar as real height minus usable height, e.g. 2340 − 2210 = 130. Unlike
     * getNavigationBarHeight, a zero result is cached too. Only heights are compared, so a bar at
     * the side of the screen gives 0. A null activity returns 0 without caching.
     */
    @TargetApi(17)
    public static int getNavBarHeight(Activity activity) {
        if (navBarHeight >= 0) {
            return navBarHeight;
        }
        if (activity == null) {
            return 0;
        }
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int i = dm.heightPixels;
        // The same DisplayMetrics object is reused, which is why the usable height is saved in i
        // before getRealMetrics overwrites it.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int k = dm.heightPixels;
        if (k > i) {
            navBarHeight = k - i;
        } else {
            navBarHeight = 0;
        }
        return navBarHeight;
    }

    /**
     * Resolves the color through the dialog context's Resources. An unknown id, or a dialog with
     * no window, is logged rather than thrown. Below API 21 nothing happens.
     */
    public static void setDialogNavigationBarColor(Dialog dlg, int resId) {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                dlg.getWindow().setNavigationBarColor(dlg.getContext().getResources().getColor(resId));
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
    }

    /**
     * @param srcColor 32 bit : AARRGGBB
     * @param alpha    alpha value: 0 - 255
     * @return new color
     */
    private static int blendColorAlpha(@ColorInt int srcColor, int alpha) {
        // Alpha 0 returns the input untouched, including its own alpha byte.
        if (alpha == 0) {
            return srcColor;
        }
        // Each channel is scaled toward black by 1 − alpha/255 and rounded. For example, alpha 51
        // gives 0.8, so a red channel of 200 becomes (int)(160 + 0.5) = 160.
        float multip = 1 - ((float) alpha / 0xFF);
        int r = (int) (((srcColor >> 16) & 0xFF) * multip + 0.5);
        int g = (int) (((srcColor >> 8) & 0xFF) * multip + 0.5);
        int b = (int) (((srcColor >> 0) & 0xFF) * multip + 0.5);

        // The source alpha is discarded, so any blended result is fully opaque.
        int a = 0xFF;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    public static boolean isVivo() {
        String brand = Build.BRAND;
        // Compares Build.BRAND with a fixed brand string, ignoring case; a null or empty brand
        // gives false through isEmptySafe.
        if (!StringUtils.isEmptySafe(brand)) {
            return brand.equalsIgnoreCase("VIVO");
        }
        return false;
    }
}

/*
 * Static helpers for boolean conversion, soft keyboard control, and resource lookups through
 * PlatformContext's application. The resource getters treat -1 as "no resource". When the
 * application is missing or the id is not found, they return a fallback (a default, an empty
 * string or null) instead of throwing. getString's empty-string fallback flows on into
 * formatString and getFormatted.
 */
package com.torleto.platform.tools;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.Media.BitmapUtils;
import com.torleto.platform.libs.Validator;

public class UiUtils {
    static public Boolean toBoolean(Object o) {
        Boolean def = false;
        return toBooleanWithDefault(o, def);
    }

    static public Boolean toBooleanWithDefault(Object o, boolean def) {
        // Null or empty input gives false whatever def is. Other values are decided by
        // Validator.isNumeric, with def passed along.
        if (o == null || (o.toString().equals(""))) {
            return false;
        }

        return Validator.isNumeric(o.toString(), def);
    }

    static public Boolean isTrueString(String value) {
        // Matches only the exact strings "1" and "true", so "TRUE" or " true" give false.
        return value != null && (value.equals("1") || value.equals("true"));
    }

    public static void hideKeyboard(Activity _activity)
    {
        if(_activity == null) return;
        InputMethodManager inputMethodManager = (InputMethodManager)_activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && inputMethodManager.isActive())
        {
            inputMethodManager = (InputMethodManager)_activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View focusView = _activity.getCurrentFocus();
            // Only an EditText with a window token has its keyboard hidden; other focused views
            // are left alone.
            if(focusView != null && focusView instanceof EditText && focusView != null && focusView.getWindowToken() != null)
                inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    public static void hideKeyboardFor(Activity _activity, View focusView)
    {
        if(_activity == null) return;
        InputMethodManager inputMethodManager = (InputMethodManager)_activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && inputMethodManager.isActive())
        {
            // focusView must not be null, and focus is cleared before the keyboard is hidden.
            focusView.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity _activity, EditText editText)
    {
        if(_activity == null) return;
        InputMethodManager inputMethodManager = (InputMethodManager)_activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(inputMethodManager != null)
        {
            // SHOW_FORCED asks for the keyboard even where the system would not show it
            // implicitly.
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }
    }

    public static int getColor(int resId)
    {
        // The default -1 is also the value of Color.WHITE.
        return getColorOrDefault(resId, -1);
    }

    public static int getColorOrDefault(int resId, int defaultValue)
    {
        // -1 stands for no resource and returns the default without touching resources.
        if(resId == -1)
            return defaultValue;
        if(PlatformContext.getApplication() != null)
            try
            {
                return ContextCompat.getColor(PlatformContext.getApplication(), resId);
            }
            catch (Resources.NotFoundException exp)
            {
            }
        return defaultValue;
    }

    public static ColorStateList getColorStateList(int resId)
    {
        try
        {
            XmlResourceParser parser = PlatformContext.getApplication().getResources().getXml(resId);
            // Parses the resource as color selector XML. Any failure, including an id that is not
            // XML, yields a plain black list.
            return ColorStateList.createFromXml(PlatformContext.getApplication().getResources(), parser);
        }
        catch (Exception exp)
        {
            return ColorStateList.valueOf(Color.BLACK);
        }
    }

    public static String formatString(int resId, Object... args)
    {
        // A missing resource gives an empty format string and therefore an empty result.
        return String.format(getString(resId), args);
    }

    public static String getFormatted(int resId, int param)
    {
        // Both ids are string resources: with "Hello %s" and "world" the result is "Hello world".
        return formatString(resId, getString(param));
    }

    public static String[] getStringArray(int resId)
    {
        // Unlike getString, a missing array gives null, so callers must check for it.
        if(resId == -1)
            return null;
        if(PlatformContext.getApplication() != null)
            try
            {
                return PlatformContext.getApplication().getResources().getStringArray(resId);
            }
            catch (Resources.NotFoundException exp)
            {
            }

        return null;
    }

    public static String getString(int resId)
    {
        if(resId == -1)
            return "";
        if(PlatformContext.getApplication() != null)
            try
            {
                return PlatformContext.getApplication().getResources().getString(resId);
            }
            catch (Resources.NotFoundException exp)
            {
            }
        
        return "";
    }

    public static int getDimensionPixelSize(int resId, int defDp)
    {
        // Fallbacks are converted from dp with ScreenAdapter; dimensions that are found are
        // already in pixels.
        if(PlatformContext.getApplication() == null || resId == -1) return ScreenAdapter.dpToPxInt(defDp);

        try {
            float dimen = PlatformContext.getApplication().getResources().getDimension(resId);
            // Adding 0.2 before truncating rounds up only fractions of 0.8 and above: 10.9 becomes
            // 11, and 10.5 becomes 10.
            return (int)(dimen+0.2f);
        }
        catch (Resources.NotFoundException exp)
        {
            return ScreenAdapter.dpToPxInt(defDp);
        }
    }

    public static Drawable getDrawable(int resId)
    {
        if(resId == -1)
            return null;
        if(PlatformContext.getApplication() != null)
            try
            {
                // Loaded without a theme; a missing id yields null.
                return PlatformContext.getApplication().getResources().getDrawable(resId);
            }
            catch (Resources.NotFoundException exp)
            {
            }

        return null;
    }

    public static Bitmap getBitmap(int resId)
    {
        // A missing drawable reaches BitmapUtils as null.
        return BitmapUtils.drawableToBitmap(getDrawable(resId));
    }
}

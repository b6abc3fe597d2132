/*
 * Builds and shows a Toast, either the platform text toast when nativeMode is set or an inflated
 * custom layout with a loading indicator, icon and text, and keeps it on screen past the
 * platform's fixed lengths by showing it again on the main looper every intervalMs. The setters
 * only store values and mark text or icon dirty. showFor builds the toast, shows it and schedules
 * the repeat task. Before each re-show the task applies any pending text or icon change, then asks
 * checkTimeout whether to post itself again. dismiss removes the pending task and drops the toast,
 * so the next showFor builds a new one; a duration of 0 repeats until dismiss.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.jtycore.R;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.libs.Media.FileUtil;
import com.torleto.platform.tools.UiUtils;

public class ToastBuilder {
    Context context;
    boolean active=false;
    Toast toast=null;
    Object icon=null;
    Handler handler=null;
    int layoutRes=0;
    /**
     * Requested display time; 0 means no timeout.
     */
    long durationMs = 2000;
    int intervalMs = 3900;
    long elapsedMs=0; //已经显示的时间
    boolean nativeMode = false;
    private String text = null;
    private boolean loading=false;
    boolean cancelled = false;
    private ImageView iconView = null;
    private boolean atBottom = false;
    private boolean transparentBg = false;
    /**
     * Built once and reused by later shows; its active check makes a run left over from an earlier
     * show do nothing.
     */
    private Runnable repeatTask = null;
    /**
     * Dirty flags let a toast that is already showing pick up new text or icon at its next re-show
     * instead of being rebuilt.
     */
    private boolean textDirty=false;
    private boolean iconDirty=false;

    public ToastBuilder(Context context,boolean nativeMode){
        this.context=context;
        layoutRes = R.layout.dialogs_toast;
        this.nativeMode=nativeMode;
    }

    public boolean isNativeMode() { return nativeMode; }
    /**
     * Screen width less a 36dp margin; on a 1080px screen where dpToPxInt(36) returns 108 this
     * gives 972.
     */
    int maxWidth(){
        return ScreenAdapter.screenWidth - ScreenAdapter.dpToPxInt(36);
    }

    /* ==============文本内容============= */

    public ToastBuilder setTextRes(int textRes){
        // A resource id of zero or less stores an empty string, which hides the text view at the
        // next re-show.
        if(textRes>0)
            setText3(UiUtils.getString(textRes));
        else setText3("");
        return this;
    }
    public ToastBuilder setText3(String text){
        this.text =text;
        textDirty=true;
        return this;
    }
    /* ===============显示样式============== */

    public ToastBuilder setIconType(DialogsIco ico){
        // Each case clears icon, so the type's only other effect is the loading flag set below.
        switch(ico){
            case Error:
                icon=null;
                break;
            case Warning:
                icon=null;
                break;
            case General:
                icon=null;
                break;
            case LoadIng:
                icon=null;
                break;
            default:
                icon = null;
        }
        if(ico == DialogsIco.LoadIng){
            loading = true;
        }else loading = false;
        iconDirty=true;
        return this;
    }
    /*================显示和持续时间=======================*/
    public void show() {
        // Default length is two seconds.
        showFor(2000);
    }
    public void showForSeconds(int seconds){
        // Multiplying by a long keeps large second counts from overflowing int.
        showFor(seconds * 1000L);
    }
    public void showFor(long duration){
        // Calling showFor(0) again while an endless toast is active is ignored, so it is not
        // rebuilt; any other call restarts the toast.
        if (active && duration == 0) {
            if (durationMs == duration) {
                return;
            }
        }
        // Cleared because the toast built below already reflects the current text and icon.
        iconDirty=false;
        textDirty=false;
        if(duration==0){
            duration = 0; //等于0走无限循环的Handler模式。小于0按1秒处理，大于0直接采用该值
        }else if(duration <0){
            duration = 1000L;
        }
        durationMs = duration;
        elapsedMs = 0;
        // dismiss cancels the pending task and nulls the toast, so the block below builds a new
        // view from the current settings.
        if(active) dismiss();
        active = true;
        if (toast == null) {
            if (!nativeMode) {
                toast = new Toast(context);
                View cView = inflateLayout(layoutRes);
                // While loading, the progress view is shown and the icon is not set.
                if(loading){
                    (cView.findViewById(R.id.widgetview_dialogs_toast_load)).setVisibility(View.VISIBLE);
                } else {
                    cView.findViewById(R.id.widgetview_dialogs_toast_load).setVisibility(View.GONE);
                    if(icon != null) {
                        iconView = (ImageView)cView.findViewById(R.id.widgetview_dialogs_toast_ico);
                        // If the image can't be set, iconView stays null so the repeat task looks
                        // the view up again.
                        if (!setIconImage(iconView, icon)) iconView = null;
                    }else {
                        iconView = null;
                    }
                }
                TextView tv = (TextView)cView.findViewById(R.id.widgetview_dialogs_toast_text);
                // Empty text hides the text view, leaving only the indicator or icon.
                if(TextUtils.isEmpty(text)){
                    tv.setVisibility(View.GONE);
                }else {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(text);
                    if(transparentBg){
                        cView.setBackgroundDrawable(null);
                        tv.setTextColor(UiUtils.getColor(R.color.white));
                    }
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tv.getLayoutParams();
                    if(lp == null){
                        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        try {
                            tv.setLayoutParams(lp);
                        }catch (Exception e){}
                    }
                    // Text at least as wide as maxWidth gets a fixed width so it wraps inside the
                    // margins; shorter text wraps its content.
                    if(ScreenAdapter.measureTextWidth(text,tv.getPaint()) >= maxWidth()){
                        lp.width = maxWidth();
                    }else lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                toast.setView(cView);
            }else {
                // The platform toast's view is cast to LinearLayout; the icon goes in at index 0
                // so it sits before the text in horizontal order.
                toast = makeToast(context, text, Toast.LENGTH_SHORT);
                LinearLayout cView = (LinearLayout) toast.getView();
                if(transparentBg){
                    cView.setBackgroundDrawable(null);
                }
                if (!loading && (icon != null)) {
                    cView.setOrientation(LinearLayout.HORIZONTAL);
                    iconView = new ImageView(context);
                    if (setIconImage(iconView, icon)) {
                        cView.addView(iconView,0);
                    }else {
                        iconView = null;
                    }
                }
            }
            // Bottom placement is centred horizontally; otherwise the toast is centred vertically,
            // both with a small offset.
            if(atBottom)
                toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,2,2);
            else toast.setGravity(Gravity.CENTER_VERTICAL,2,2);
        }
        // Long when the repeat will run, so each show lasts until the next one; short otherwise.
        toast.setDuration((durationMs == 0 || durationMs >= intervalMs) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        //每隔intervalMs重新show一次，使Toast在持续时间内一直显示
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        // Created once; later calls only post the same runnable again.
        if(repeatTask == null) {
            repeatTask = new Runnable() {
                public void run() {
                    if(active) {
                        if (textDirty) {
                            textDirty = false;
                            if (nativeMode) {
                                toast.setText(text);
                            } else {
                                TextView textView = (TextView) toast.getView().findViewById(R.id.widgetview_dialogs_toast_text);
                                textView.setText(text);
                                textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
                            }
                        }
                        // Icon changes are not applied while loading, as the custom layout then
                        // shows the progress view.
                        if(iconDirty && !loading) {
                            iconDirty = false;
                            if (icon != null) {
                                if(iconView == null) {
                                    iconView = (ImageView)toast.getView().findViewById(R.id.widgetview_dialogs_toast_ico);
                                }
                                if (!setIconImage(iconView, icon))
                                    iconView = null;
                            }
                        }
                        toast.show();
                        // Shows first and then checks, so the last run still shows briefly before
                        // checkTimeout cancels it.
                        if (checkTimeout())
                            handler.postDelayed(repeatTask, intervalMs);
                    }
                }
            };
        }
        // The first re-show is scheduled intervalMs after the immediate show on the next line.
        handler.postDelayed(repeatTask, intervalMs);
        toast.show();
    }
    /**
     * Resets all running state; safe to call when nothing is showing, as each step checks for
     * null.
     */
    public void dismiss(){
        active = false;
        elapsedMs = 0;
        if(handler != null && repeatTask != null) {
            handler.removeCallbacks(repeatTask);
        }
        if(toast!= null){
            toast.cancel();
            toast = null;
        }
    }
    /**
     * With the default durationMs 2000 and intervalMs 3900, the first run finds 0+3900 > 2000 and
     * dismisses. With 5000, the first run sets elapsedMs to 3900 and posts again. The next run
     * finds 7800 > 5000 and stops.
     */
    private boolean checkTimeout(){
        if(durationMs != 0) {
            if ((elapsedMs + intervalMs) > durationMs) {
                dismiss();
                return false;
            }
            elapsedMs += intervalMs;
        }
        return true;
    }
    /**
     * Accepts a resource id (Integer), Drawable, Bitmap, or a file path String; any other type
     * returns false. iconObj must be non-null, so callers check icon first.
     */
    public static boolean setIconImage(ImageView iconIv,Object iconObj){
        if(iconObj.getClass() == Integer.class){
            iconIv.setImageResource((Integer)iconObj);
        }else if(iconObj instanceof Drawable){
            iconIv.setImageDrawable((Drawable)iconObj);
        }else if(iconObj.getClass() == Bitmap.class){
            iconIv.setImageBitmap((Bitmap)iconObj);
        }else if(iconObj.getClass() == String.class){
            String filePath = (String)iconObj;
            // A missing file returns false without changing the view.
            if(FileUtil.getExistingFile(filePath) == null) {
                return false;
            }else{
                Bitmap bm = BitmapFactory.decodeFile(filePath);
                iconIv.setImageBitmap(bm);
            }
        }else return false;
        return true;
    }
    /**
     * Returns null if the inflater service is unavailable; it inflates with no parent, so the
     * toast's own view sizing applies.
     */
    public View inflateLayout(int layoutRes){
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(layoutInflater  == null) return null;
        return layoutInflater.inflate(layoutRes, null);
    }
    private static Toast makeToast(Context context,String text,int duration) {
        return Toast.makeText(context,text, duration);
    }
}

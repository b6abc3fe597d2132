/*
 * Builds a confirmation dialog from one inflated layout whose middle area holds either a generated
 * message TextView or a caller's view, with up to two bottom buttons. A caller sets a title,
 * message or content, then the buttons through setButtons or setButtonsWithListener, and then
 * calls show. show lays out the button bar from which buttons are visible, so the buttons must be
 * set before it. A button click sets the shared picked flag, reports ok or cancel to the
 * PickListener and may dismiss the dialog. A cancel goes through an internal OnCancelListener that
 * wraps the caller's listener, so one choice is not reported twice, and reset clears the per-use
 * state so the instance can be reused.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

/**
 * 选择对话框
 */
public class PickDialog extends BaseDialog {

    /**
     * Root of the inflated layout; it stays null when the constructor gets a null context, and
     * several setters check it before touching child views.
     */
    private LinearLayout contentView = null;

    private LinearLayout buttonLayout = null;

    /**
     * Body container: setContentView and ensureMessageView empty it before adding their single
     * child, and updateMessageWidth sizes it.
     */
    private LinearLayout switchLayout = null;

    private TextView okText = null;

    private TextView cancelText = null;

    private LinearLayout okLayout = null;

    private LinearLayout cancelLayout = null;

    /**
     * Receives ok/cancel choices; each setButtonsWithListener call replaces it (setButtons sets
     * null), and reset clears it unless pickOnCancel is set.
     */
    private PickListener pickListener = null;

    private TextView titleText = null;
    private ImageView icoView = null;
    /**
     * When true, show decides the button bar's visibility and the button backgrounds from which
     * buttons are visible.
     */
    private boolean autoLayoutButtons = true;
    /**
     * When false, only the cancel button closes the dialog on click; ok still reports its choice
     * but leaves the dialog open.
     */
    private boolean closeOnPick = true;
    /**
     * The generated message view, or null after setContentView replaced the body, which makes the
     * next setMessage build a new one.
     */
    private TextView messageView = null;

    /**
     * When true, a cancel not preceded by a button click is reported to pickListener as
     * DialogPick.cancel, and reset keeps the listener so that report can still be made.
     */
    private boolean pickOnCancel = false;
    /**
     * The caller's listener is kept here; only internalCancelListener is registered with the base
     * dialog, and it forwards to this one.
     */
    private OnCancelListener userCancelListener = null;
    private OnCancelListener internalCancelListener = null;
    private ImageView cancelLinkView;

    public PickDialog(Context context) {
        super(context, R.style.dialogs_base);
        this.context = context;
        this.window = this.getWindow();
        // Inflation and view lookup happen only with a non-null context; with a null context every
        // view field stays null.
        if (this.contentView == null && this.context != null) {

            this.contentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialogs_select, null);
            this.okText = this.contentView.findViewById(R.id.dialogs_btn_ok);
            this.cancelText = this.contentView.findViewById(R.id.dialogs_btn_cancel);
            this.okLayout = this.contentView.findViewById(R.id.dialogs_btn_ok_layout);
            this.cancelLayout = this.contentView.findViewById(R.id.dialogs_btn_cancel_layout);
            this.buttonLayout = this.contentView.findViewById(R.id.dialogs_button_layout);
            this.switchLayout = this.contentView.findViewById(R.id.dialogs_switch_layout);
            this.titleText = this.contentView.findViewById(R.id.dialogs_title);
            this.icoView = this.contentView.findViewById(R.id.dialogs_ico);
            this.cancelLinkView = this.contentView.findViewById(R.id.dialogs_btn_cancel_link);
            // Defaults: the title comes from resources, and the Logo icon is loaded and then
            // hidden again by setIcoVisible(false).
            this.setTitle(R.string.diao_title_string);
            this.setIcoType(DialogsIco.Logo);
            this.setIcoVisible(false);
        }
        // Passing 0 keeps the window's current width while applying full opacity and centered
        // gravity.
        this.setWindowWidth(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is attached at getDialogWidth wide, for example 972 px on a 1080 px
        // screen, and wraps its height.
        super.setContentView(this.contentView, new ViewGroup.LayoutParams(this.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void cancel() {
        this.dismiss2(this.cancelable);
    }

    /**
     * reset runs before super.cancel, so with pickOnCancel off the pick listener is already null
     * when the cancel listener runs, while a listener kept by pickOnCancel is still there.
     */
    public void dismiss2(boolean reset) {
        if (reset) {
            this.reset();
        }
        super.cancel();
    }

    /**
     * Leaves the dialog cancelable, the title empty and the icon hidden, because DialogsIco.None
     * takes setIcoType's GONE branch; button visibility, button texts, the body and the picked
     * flag are left as they are.
     */
    public void reset() {
        if (!this.pickOnCancel) {
            this.pickListener = null;
        }
        this.setCancelable(true);
        this.setTitle(null);
        this.setIcoType(DialogsIco.None);
    }

    @Override
    public void show() {
        // The icon is hidden on every show, and this also sets the inherited closeOnTouch flag to
        // false.
        this.setIcoVisible(false);
        if (this.autoLayoutButtons) {
            if (this.okLayout == null || this.cancelLayout == null || this.buttonLayout == null) {
                this.buttonLayout.setVisibility(View.INVISIBLE);
            } else {
                // At least one visible button makes the bar visible; with none, the bar is
                // INVISIBLE, so it still takes up its space.
                if (this.okLayout.getVisibility() == View.VISIBLE || this.cancelLayout.getVisibility() == View.VISIBLE) {
                    this.buttonLayout.setVisibility(View.VISIBLE);
                    this.updateButtonBackgrounds();
                } else {
                    this.buttonLayout.setVisibility(View.INVISIBLE);
                }

            }
        }
        // Exceptions from the base show are logged and not rethrown.
        try {
            super.show();
        } catch (Exception e) {
            AppLogs.logException(e);
        }

    }

    /**
     * With both buttons visible, cancel gets the left-rounded and ok the right-rounded background,
     * and cancelLinkView is shown. With one visible, that button gets the fully rounded bottom
     * background and cancelLinkView is GONE. show calls this only when at least one button is
     * visible.
     */
    void updateButtonBackgrounds() {
        if (this.okLayout.getVisibility() == View.VISIBLE && this.cancelLayout.getVisibility() == View.VISIBLE) {
            this.okLayout.setBackgroundResource(R.drawable.dialog_round_buttom_right_bg);
            this.cancelLayout.setBackgroundResource(R.drawable.dialog_round_buttom_left_bg);
            this.cancelLinkView.setVisibility(View.VISIBLE);
        } else {
            if (this.cancelLayout.getVisibility() == View.VISIBLE) {
                this.cancelLayout.setBackgroundResource(R.drawable.dialog_round_buttom_bg);
            } else if (this.okLayout.getVisibility() == View.VISIBLE) {
                this.okLayout.setBackgroundResource(R.drawable.dialog_round_buttom_bg);
            }
            this.cancelLinkView.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the choice, the dialog, and the target and tag values, which this class always
     * passes as null.
     */
    public interface PickListener {
        void onPick(DialogPick type, PickDialog dialog,
                    Object target, Object tag);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (pickListener != null) {
                int id = v.getId();
                if (id == R.id.dialogs_btn_ok_layout) {
                    // picked is set before onPick, so when the dismiss below fires the internal
                    // cancel listener, it forwards to the caller's listener instead of reporting
                    // cancel a second time.
                    picked = true;
                    pickListener.onPick(DialogPick.ok, PickDialog.this, null, null);
                } else if (id == R.id.dialogs_btn_cancel_layout) {
                    picked = true;
                    pickListener.onPick(DialogPick.cancel, PickDialog.this, null, null);
                }
            }
            // The cancel button always closes the dialog, and ok closes it only with closeOnPick.
            // dismiss2(false) skips the early reset, and the reset runs after the cancel instead,
            // only when cancelable.
            if (closeOnPick || v.getId() == R.id.dialogs_btn_cancel_layout) {
                dismiss2(false);
                if (cancelable) {
                    PickDialog.this.reset();
                }
            }
        }
    };

    public void setCloseOnPick(boolean close) {
        this.closeOnPick = close;
    }

    public void setAutoLayoutButtons(boolean autoLayout) {
        this.autoLayoutButtons = autoLayout;
    }

    /**
     * Error, Warning, General and Logo all pass the same value to setIcon: the integer from the
     * platform callback's getItemCount. Any other type hides the icon.
     */
    public void setIcoType(DialogsIco type) {
        if (this.icoView == null) {
            return;
        }
        switch (type) {
            case Error:
            case Warning:
            case General:
            case Logo:
                this.setIcon(Integer.valueOf(PlatformContext.getInstance().callback.getItemCount()));
                break;
            default:
                this.icoView.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * The icon is shown only when icon is non-null and ToastBuilder.setIconImage reports success;
     * otherwise it is GONE.
     */
    public void setIcon(Object icon) {
        if (this.icoView == null) {
            return;
        }
        if (icon != null) {
            if (ToastBuilder.setIconImage(this.icoView, icon)) {
                this.icoView.setVisibility(View.VISIBLE);
                return;
            }
        }
        this.icoView.setVisibility(View.GONE);
    }

    /**
     * The resource is inflated without a parent and placed into the body container, not over the
     * whole dialog layout.
     */
    @Override
    public void setContentView(int layoutResId) {
        this.setContentViewFromRes(layoutResId, null);
    }

    public void setContentViewFromRes(int layoutResId, ViewGroup.LayoutParams params) {
        this.setContentView(LayoutInflater.from(this.context).inflate(layoutResId, null), params);
    }

    /**
     * Replaces the body: the container is emptied and messageView is dropped first, so a null view
     * leaves an empty body.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (this.switchLayout == null) {
            return;
        }

        if (this.switchLayout.getChildCount() > 0) {
            this.switchLayout.removeAllViews();
        }
        this.messageView = null;

        if (view == null) {
            return;
        }

        // Without params, the container width is first set as for a body that is not a message;
        // with params, the caller's params are used as given.
        if (params == null) {
            this.updateMessageWidth(false);
            this.switchLayout.addView(view);
        } else {
            this.switchLayout.addView(view, params);
        }
    }

    @Override
    public void setContentView(View view) {
        this.setContentView(view, null);
    }

    public void setMessageRes(int resId) {
        this.setMessage(UiUtils.getString(resId));
    }

    public void setMessage(String label) {
        if (this.ensureMessageView()) {
            // A null label shows as empty text and stays centered.
            this.messageView.setText(label == null ? "" : label);
            // The length limit for centered text grows with screen width: 14 characters below 800
            // px, 18 from 800, 22 from 1080. On a 1080 px screen, a 30-character label exceeds 22
            // and is left-aligned, while a 20-character label stays centered.
            int count = 14;
            if (ScreenAdapter.screenWidth >= 1080) {
                count = 22;
            } else if (ScreenAdapter.screenWidth >= 800) {
                count = 18;
            }
            if (label != null && label.length() > count) {
                this.messageView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else {
                this.messageView.setGravity(Gravity.CENTER);
            }
            this.updateMessageWidth(true);
        }
    }

    /**
     * Width example on a 1080 px screen, where the dialog is 972 px: text measuring 500 px gives
     * 872 (972 - 100), and text measuring 1200 px is capped at 972 less the dialog's padding. From
     * 800 px the width is 480, and from 480 px it is the dialog's width inside its padding. Below
     * 480 px a message keeps its measured width. No width exceeds the room inside the padding.
     */
    void updateMessageWidth(boolean hasMessage) {
        float width = 0;
        if (hasMessage) {
            width = ScreenAdapter.measureTextWidth(this.messageView.getText().toString(), this.messageView.getPaint());
        }
        if (width > this.getDialogWidth()) {
            width = this.getDialogWidth();
        } else {
            if (ScreenAdapter.screenWidth >= 1080) {
                width = this.getDialogWidth() - 100;
            } else if (ScreenAdapter.screenWidth >= 800) {
                width = 480;
            } else if (ScreenAdapter.screenWidth >= 480) {
                width = this.getDialogWidth();
            } else if (!hasMessage) {
                width = this.getDialogWidth();
            }
        }
        width = Math.min(width, this.getDialogWidth() - this.contentView.getPaddingLeft() - this.contentView.getPaddingRight());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.switchLayout.getLayoutParams();
        params.width = (int) width;
    }

    /**
     * Returns false only when there is no body container. A new view is built when there is none
     * or the current one is not exactly a TextView; otherwise the existing view is reused and only
     * its color and visibility are applied again.
     */
    private boolean ensureMessageView() {
        if (this.switchLayout == null) {
            return false;
        }

        boolean isNew = this.messageView == null || this.messageView.getClass() != TextView.class;
        if (isNew) {

            if (this.switchLayout.getChildCount() > 0) {
                this.switchLayout.removeAllViews();
            }

            this.messageView = new TextView(this.context);
            this.messageView.setAutoLinkMask(1);
            this.messageView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            this.messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
            this.messageView.setGravity(Gravity.CENTER);
            this.messageView.setTextSize(15);
            this.messageView.setMaxEms(10);
            // Extra line spacing grows with screen width, while the multiplier stays 1.2.
            if (ScreenAdapter.screenWidth >= 800) {
                this.messageView.setLineSpacing(2.5f, 1.2f);
            } else if (ScreenAdapter.screenWidth >= 480) {
                this.messageView.setLineSpacing(1.5f, 1.2f);
            } else {
                this.messageView.setLineSpacing(1.2f, 1.2f);
            }
            this.messageView.setPadding(1, 0, 1, 0);
            this.switchLayout.addView(this.messageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        this.messageView.setTextColor(UiUtils.getColor(R.color.app_dialog_body));
        this.messageView.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Ties the inherited closeOnTouch flag to icon visibility. When the icon is visible, the title
     * is placed to the right of it; when hidden, the RIGHT_OF rule is cleared with anchor 0, so
     * the title no longer depends on the hidden icon.
     */
    public void setIcoVisible(boolean visible) {
        this.closeOnTouch = visible;
        if (this.closeOnTouch) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.titleText.getLayoutParams();
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.dialogs_ico);
            this.icoView.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.titleText.getLayoutParams();
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            this.icoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title becomes empty text; nothing happens when the layout was never inflated.
        if (this.contentView != null) {
            if (title != null) {
                this.titleText.setText(title.toString());
            } else {
                this.titleText.setText("");
            }
        }
    }

    @Override
    public void setTitle(int titleId) {
        if (this.contentView != null) {
            this.titleText.setText(UiUtils.getString(titleId));
        }
    }

    /**
     * Enabling this installs the internal cancel listener if none exists yet; disabling it leaves
     * the listener installed, but the listener's check then skips the pick report.
     */
    public void setPickOnCancel(boolean pickOnCancel) {
        this.pickOnCancel = pickOnCancel;
        if (this.pickOnCancel && this.internalCancelListener == null) {
            this.ensureCancelListener();
        }
    }

    /**
     * Registers the internal listener with the base dialog at most once.
     */
    void ensureCancelListener() {
        if (this.internalCancelListener == null) {

            this.internalCancelListener = new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // A cancel reports DialogPick.cancel only when pickOnCancel is on, a pick
                    // listener exists and no button was clicked since the last
                    // setButtonsWithListener; in that case the caller's cancel listener is not
                    // called.
                    if (pickOnCancel && pickListener != null && !picked) {
                        pickListener.onPick(DialogPick.cancel, PickDialog.this, null, null);
                    } else {
                        if (userCancelListener != null) {
                            userCancelListener.onCancel(dialog);
                        }
                    }
                }

            };
            super.setOnCancelListener(this.internalCancelListener);
        }
    }

    /**
     * The caller's listener is stored rather than registered, so the base dialog only ever holds
     * the internal wrapper.
     */
    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        this.userCancelListener = listener;
        this.ensureCancelListener();
    }

    public void setButtonTextRes(int okTextId, int cancelTextId) {
        this.okText.setText(okTextId);
        this.cancelText.setText(cancelTextId);
    }

    /**
     * A null argument leaves that button's current text unchanged.
     */
    public void setButtonText(String okText, String cancelText) {
        if (okText != null) {
            this.okText.setText(okText);
        }
        if (cancelText != null) {
            this.cancelText.setText(cancelText);
        }
    }

    public void setButtons(DialogType type) {
        this.setButtonsWithListener(type, null);
    }

    /**
     * Set by a button click and cleared by setButtonsWithListener; the internal cancel listener
     * reads it.
     */
    boolean picked = false;

    /**
     * Both buttons are hidden first, so ok_cancel shows both, ok shows only ok, cancel shows only
     * cancel, and None or any other type shows neither. Each shown button gets the shared click
     * listener. A null contentView makes the call do nothing.
     */
    public void setButtonsWithListener(DialogType type, PickListener pickListener) {
        if (this.contentView == null) {
            return;
        }

        this.picked = false;
        this.pickListener = pickListener;
        this.okLayout.setVisibility(View.GONE);
        this.cancelLayout.setVisibility(View.GONE);
        if (type == DialogType.None) {
            return;
        }

        switch (type) {
            case ok_cancel:
            case ok:
                this.okLayout.setVisibility(View.VISIBLE);
                this.okLayout.setOnClickListener(this.clickListener);
                break;
        }
        switch (type) {
            case ok_cancel:
            case cancel:
                this.cancelLayout.setVisibility(View.VISIBLE);
                this.cancelLayout.setOnClickListener(this.clickListener);
                break;
        }
    }

    /**
     * Screen width less a tenth, using integer division: 1080 gives 1080 - 108 = 972, and 725
     * gives 725 - 72 = 653.
     */
    int getDialogWidth() {
        int width = ScreenAdapter.screenWidth - (ScreenAdapter.screenWidth / 10);
        return width;
    }

    /**
     * A width of 0 leaves the window width unchanged; full opacity and centered gravity are always
     * applied.
     */
    public void setWindowWidth(int w) {
        WindowManager.LayoutParams lp = this.window.getAttributes();
        lp.alpha = 1;
        lp.gravity = Gravity.CENTER;
        if (w != 0) {
            lp.width = w;
        }
        this.setWindowParams(lp);
    }
}

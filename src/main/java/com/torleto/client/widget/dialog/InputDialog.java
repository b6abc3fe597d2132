/*
 * Shows a text-input dialog with a title, an icon and up to two buttons, with its layout inflated
 * in the constructor. setButtons chooses which of OK and Cancel appear and stores the
 * OnPickListener. A button click reports DialogPick.ok with the entered text, or
 * DialogPick.cancel, and then closes the dialog. Closing always clears the input field. reset
 * drops the listener unless keepCallback is set, makes the dialog cancelable and blanks the title.
 * An outside cancel listener is wrapped by an internal one that chooses between the pick callback
 * and that listener.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

public class InputDialog extends BaseDialog {
  /**
   * Receives the chosen button, this dialog, the entered text as p1 for ok (null for cancel), and
   * p2, which every call here passes as null.
   */
  public interface OnPickListener {
    void onPick(DialogPick result, InputDialog dlg, Object p1, Object p2);
  }

  private LinearLayout rootView = null;
  private LinearLayout buttonLayout = null;
  private EditText inputField = null;
  private TextView okText = null;
  private TextView cancelText = null;
  private LinearLayout okLayout = null;
  private LinearLayout cancelLayout = null;
  private OnPickListener callback = null;
  private TextView titleView = null;
  private ImageView iconView = null;
  private boolean cancelable2 = true;
  private boolean closeOnClick = true;
  private TextView titleText = null;

  public InputDialog(Context context) {
    super(context, R.style.dialogs_base);

    // context and window are inherited fields. window must be set before setWidth reads it below.
    this.context = context;
    this.window = getWindow();
    if (rootView == null && this.context != null) {
      rootView = (LinearLayout) LayoutInflater.from(this.context)
          .inflate(R.layout.dialogs_input, null);
      okText = rootView.findViewById(R.id.dialogs_btn_ok);
      cancelText = rootView.findViewById(R.id.dialogs_btn_cancel);
      okLayout = rootView.findViewById(R.id.dialogs_btn_ok_layout);
      cancelLayout = rootView.findViewById(R.id.dialogs_btn_cancel_layout);
      buttonLayout = rootView.findViewById(R.id.dialogs_button_layout);
      inputField = rootView.findViewById(R.id.dialogs_switch_layout);
      titleView = rootView.findViewById(R.id.dialogs_title);
      iconView = rootView.findViewById(R.id.dialogs_ico);
      cancelLinkView = rootView.findViewById(R.id.dialogs_btn_cancel_link);
      setTitle(R.string.diao_title_string);
    }
    // Width 0 leaves the window width unchanged and only sets alpha 1 and centred gravity. The
    // content width comes from computeWidth in onCreate.
    setWidth(0);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    super.setContentView(rootView, new ViewGroup.LayoutParams(computeWidth(),
        ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  @Override
  public void cancel() {
    // Routes every cancel through dismissDialog, resetting only when the inherited cancelable flag
    // is set.
    dismissDialog(cancelable);
  }

  /**
   * Clears the input, resets when asked to, and then calls Dialog.cancel, which fires the cancel
   * listener wrapper below.
   */
  public void dismissDialog(boolean b) {
    inputField.setText("");
    if (b) reset();
    super.cancel();
  }

  public void reset() {
    // keepCallback keeps the listener across resets, so the cancel wrapper can still report a
    // cancel.
    if (!keepCallback)
      callback = null;
    setCancelable(true);
    setTitle(null);
  }

  @Override
  public void show() {
    // When neither button is visible, the button row is hidden but keeps its space. Otherwise the
    // row is shown and the visible buttons are restyled before showing.
    if (cancelable2) {
      if (okLayout != null && cancelLayout != null && buttonLayout != null) {
        if (okLayout.getVisibility() != View.VISIBLE && cancelLayout.getVisibility() != View.VISIBLE) {
          buttonLayout.setVisibility(View.INVISIBLE);
        } else {
          buttonLayout.setVisibility(View.VISIBLE);
          updateButtonBackgrounds();
        }
      } else
        buttonLayout.setVisibility(View.INVISIBLE);
    }
    try {
      // Exceptions thrown while showing are logged instead of passed to the caller.
      super.show();
    } catch (Exception e) {
      AppLogs.logException(e);
    }
  }

  void updateButtonBackgrounds() {
    // Two visible buttons get left and right rounded backgrounds plus the divider view. A single
    // visible button gets the fully rounded background, and the divider is hidden.
    if (okLayout.getVisibility() == View.VISIBLE && cancelLayout.getVisibility() == View.VISIBLE) {
      okLayout.setBackgroundResource(R.drawable.dialog_round_buttom_right_bg);
      cancelLayout.setBackgroundResource(R.drawable.dialog_round_buttom_left_bg);
      cancelLinkView.setVisibility(View.VISIBLE);
    } else {
      if (cancelLayout.getVisibility() == View.VISIBLE)
        cancelLayout.setBackgroundResource(R.drawable.dialog_round_buttom_bg);
      else if (okLayout.getVisibility() == View.VISIBLE)
        okLayout.setBackgroundResource(R.drawable.dialog_round_buttom_bg);
      cancelLinkView.setVisibility(View.GONE);
    }
  }

  @Override
  public void setTitle(CharSequence text) {
    // Ignored before inflation. A null title sets empty text.
    if (rootView != null) {
      if (text != null) {
        titleView.setText(text.toString());
      } else
        titleView.setText("");
    }
  }

  @Override
  public void setTitle(int tit) {
    if (this.rootView != null) {
      titleView.setText(UiUtils.getString(tit));
    }
  }

  private DialogInterface.OnCancelListener cancelListener = null;
  private DialogInterface.OnCancelListener internalCancelListener = null;

  void ensureCancelListener() {
    // Installs the wrapper on the base dialog only once. Later setOnCancelListener calls just
    // replace cancelListener.
    if (internalCancelListener == null) {
      internalCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // The pick callback gets DialogPick.cancel only if keepCallback is set and no button was
          // pressed since setButtons, so a cancel that follows a button press is not reported
          // twice. Otherwise the outside listener, if any, is called.
          if (keepCallback && callback != null && !pressed)
            callback.onPick(DialogPick.cancel, InputDialog.this, null, null);
          else if (cancelListener != null)
            cancelListener.onCancel(dialog);
        }
      };
      super.setOnCancelListener(internalCancelListener);
    }
  }

  @Override
  public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
    cancelListener = listener;
    ensureCancelListener();
  }

  /**
   * Set by either button click, cleared by setButtons and read by the cancel wrapper.
   */
  boolean pressed = false;

  public void setButtons(DialogType buttons, OnPickListener callback) {
    if (rootView == null)
      return;
    // Both layouts are hidden first, so each call fully replaces the previous buttons. ok_cancel
    // shows both, ok and cancel show one each, and None shows neither. The callback is stored even
    // for None.
    pressed = false;
    this.callback = callback;
    okLayout.setVisibility(View.GONE);
    cancelLayout.setVisibility(View.GONE);
    if (buttons == DialogType.None)
      return;

    switch (buttons) {
      case ok_cancel:
      case ok:
        okLayout.setVisibility(View.VISIBLE);
        okLayout.setOnClickListener(clickListener);
        break;
      default:
        break;
    }
    switch (buttons) {
      case ok_cancel:
      case cancel:
        cancelLayout.setVisibility(View.VISIBLE);
        cancelLayout.setOnClickListener(clickListener);
        break;
      default:
        break;
    }
  }

  private boolean keepCallback = false;

  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // With no callback, the click still closes the dialog by the rule below.
      if (callback != null) {
        switch (v.getId()) {
          case R.id.dialogs_btn_ok_layout:
            pressed = true;
            callback.onPick(DialogPick.ok, InputDialog.this, inputField.getText().toString(), null);
            break;
          case R.id.dialogs_btn_cancel_layout:
            pressed = true;
            callback.onPick(DialogPick.cancel, InputDialog.this, null, null);
            break;
        }
      }
      // Cancel always closes the dialog, while OK closes it only when closeOnClick is true.
      // dismissDialog(false) skips its own reset, and reset then runs only when cancelable is set.
      if (closeOnClick || v.getId() == R.id.dialogs_btn_cancel_layout) {
        dismissDialog(false);
        if (cancelable) {
          reset();
        }
      }
    }
  };

  int computeWidth() {
    // Nine tenths of the screen width: 1080 px gives 1080 - 108 = 972 px.
    return ScreenAdapter.screenWidth - (ScreenAdapter.screenWidth / 10);
  }

  public void setWidth(int width) {
    WindowManager.LayoutParams params = window.getAttributes();
    params.alpha = 1.0f;
    params.gravity = Gravity.CENTER;
    // A non-zero width overrides the window width, while 0 keeps the current value.
    if (width != 0)
      params.width = width;
    setWindowParams(params);
  }

  private ImageView cancelLinkView;
}

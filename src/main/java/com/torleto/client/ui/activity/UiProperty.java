/*
 * Hosts one of several settings-style pages inside a shared title-bar layout, choosing it by the
 * integer "m_model" intent extra. onCreate loads the layout, looks up the views, wires the back
 * button, then asks createContent for the page's root view and closes the activity if there is
 * none. The page view goes either into the scrolling container or into the plain layout, depending
 * on useScrollLayout. finish releases the receiver and notifies the callback before closing. The
 * public helpers show toasts, loading spinners and progress dialogs.
 */
package com.torleto.client.ui.activity;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.ui.system.AboutPage;
import com.torleto.client.ui.system.FeedbackPage;
import com.torleto.client.ui.userinfo.PasswordUpdateView;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.tools.UiUtils;

public class UiProperty extends ApiBaseActivity {

    //本activity用到的监听
    IntEventCallback callback = null;
    View backButton;
    /**
     * When true the page goes inside the scroll view's layout; when false onCreate hides the
     * scroll view and shows mainLayout instead.
     */
    boolean useScrollLayout=true;
    LinearLayout scrollLayout;
    /**
     * 和广播接收者有关的东西
     */
    public BroadcastReceiver receiver = null;

    /**
     * 设置不同的model对应不同的view界面
     * 1为修改密码页面，
     * 2为用户反馈页面，
     * 7为关于页面，
     * 其他值没有页面
     */
    int model = 0;

    /**
     * 与ui界面有关的东西
     */
    TextView titleText;
    ScrollView mainScroll;
    LinearLayout mainLayout;
    Button okButton;
    TextView childFloorText;

    /**
     * The id check limits this listener to the title-bar back button, so attaching it to another
     * view closes nothing.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.bar_title_action_back) {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SetActivityBackBound(null);

        setContentView(R.layout.activity_property);

        // A missing extra yields 0, which createContent maps to no page, so the activity finishes
        // at once.
        model = getIntent().getIntExtra("m_model",0);

        initViews();

        bindListeners();

        View contentView = createContent();
        // Returning right after finish keeps a null view from being added to a layout below.
        if (contentView == null) {finish();return;}

        // 这个是给主窗体赋值的那个view
        if (useScrollLayout) {scrollLayout.addView(contentView, ScreenAdapter.matchParentParams);}
        else {
            mainScroll.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            mainLayout.addView(contentView, ScreenAdapter.matchParentParams);
        }
    }

    @Override
    public void finish() {
        // Each cleanup step has its own try, so a failing unregister (for example a receiver never
        // registered) still lets the callback run with 0 and null and still reaches super.finish.
        try {if (receiver!= null) {unregisterReceiver(receiver);}}catch (Exception ignored){}
        try {if (callback != null) {callback.onIntEvent(0,null);}}catch (Exception ignored) {}
        super.finish();
    }

    /**
     * Must run before bindListeners and createContent, which dereference these fields.
     */
    void initViews() {
        backButton = findViewById(R.id.bar_title_action_back);
        scrollLayout = findViewById(R.id.property_main_scroll_layout);
        titleText = findViewById(R.id.bar_title_text);
        okButton = findViewById(R.id.bar_title_action_ok);
        mainScroll = findViewById(R.id.property_main_scroll);
        mainLayout = findViewById(R.id.property_main_layout);
        childFloorText = findViewById(R.id.property_child_floor);
    }

    void bindListeners() {
        backButton.setOnClickListener(backClickListener);
    }

    /**
     * 通过不同的值来绑定页面
     */
    View createContent() {///逻辑很简单 通过model来加载View
        // Each case sets the title and builds its page with this activity. Cases 1 and 2 also show
        // the OK button and route its clicks to the page's submit listener. Case 7 shows
        // childFloorText with empty text and leaves the OK button as the layout defines it.
        switch (model) {
            case 1://修改密码页面

                titleText.setText(R.string.setting_user_manager_update_pwd);
                PasswordUpdateView passwordView = new PasswordUpdateView(this);

                okButton.setVisibility(View.VISIBLE);
                okButton.setText(com.torleto.jtycore.R.string.dialog_ok);
                okButton.setOnClickListener(passwordView.getSubmitListener());

                return passwordView.getContainer();
            case 2://用户反馈页面


                titleText.setText(R.string.user_feedback_title);
                FeedbackPage feedbackView = new FeedbackPage(this);

                okButton.setVisibility(View.VISIBLE);
                okButton.setText(R.string.user_feedback_submit);
                okButton.setOnClickListener(feedbackView.getSubmitListener());

                return feedbackView.getContainer();
            case 7://关于界面
                childFloorText.setVisibility(View.VISIBLE);
                childFloorText.setText("");
                titleText.setText(R.string.sys_about_title);
                AboutPage aboutView = new AboutPage(this);
                useScrollLayout = true;
                return aboutView.getContainer();
            default:
                return null;
        }
    }


    ///以下是一些乱糟糟的小方法
    ///都是一些各种各样的操作ui界面的方法，包括加载弹框，警告，关闭界面等等，方便调用。

    public void close() {
        finish();
    }


    public void showMessageRes(int resId) {
        showMessage(UiUtils.getString(resId));
    }


    /**
     * Plain messages stay up for two seconds.
     */
    public void showMessage(String message) {
        showMessageWithIcon(message, 2);
    }

    /**
     * 显示一段文字 并且加入通用图标。
     * seconds显示持续时间
     */
    public void showMessageWithIcon(String message, int seconds) {

        // showProgressDialog(false) returns a builder, so text, icon and duration are chained on
        // one object before it is shown.
        showProgressDialog(false).
                setText3(message).
                setIconType(DialogsIco.General).
                showForSeconds(seconds);
    }

    /**
     * 显示加载圈或者清除加载圈。
     */
    public void showLoading(int resId, boolean hide) {

        // One builder serves both paths: hide dismisses it, and otherwise it is filled with the
        // resource text and the loading icon.
        ToastBuilder ts = showProgressDialog(false);
        if (hide) {
            ts.dismiss();
        } else {
            ts.setTextRes(resId);
            ts.setIconType(DialogsIco.LoadIng);
            ts.showForSeconds(0);
        }
    }


    /**
     * 显示加载框
     */
    public void showLoadingRes(final int resId, final boolean hideOnly) {
        // The int is boxed to an Integer, so showLoadingDialog takes its resource-id branch.
        showLoadingDialog(resId, hideOnly);
    }


    /**
     * 显示或隐藏加载框
     * message String类型的消息或者字符串资源id
     * hideOnly 设置是否要隐藏加载框
     */
    public void showLoadingDialog(Object message, final boolean hideOnly) {
        //获取加载圈
        ProgressDialog dlg = getLoadingDialog();
        if (hideOnly) {
            dlg.cancel();
        } else {
            // A String is used as the title text; anything else is unboxed as an int resource id,
            // so callers must pass a String or an Integer. Null is not a String and fails when
            // unboxed.
            if (message instanceof String) {
                dlg.setTitle(message.toString());
            }else {
                dlg.setTitle((int)message);
            }
            dlg.show();
        }
    }
}

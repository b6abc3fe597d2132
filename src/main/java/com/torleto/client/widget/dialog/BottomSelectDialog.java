/*
 * Shows a bottom-anchored list of chat options, voice and optionally video, in a RecyclerView. The
 * constructor inflates the layout and wires the close button. Callers fill the options through
 * refreshTitle or addItem, then call show(), which binds the adapter and stretches the window
 * across the bottom of the screen. A tap on a row sends that row's position to the listener
 * registered with setListener and then cancels the dialog. Options only accumulate, so every
 * refreshTitle call appends to whatever is already listed.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldedor.packet.R;
import com.torleto.client.constant.ChannelVersionGate;
import com.torleto.client.constant.UserSession;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.tools.judge.CallJudge;
import com.torleto.client.ui.adapter.dialog.DialogBottomSelectAdapter;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class BottomSelectDialog extends BaseDialog {
    private TextView titleView;
    private TextView closeButton;
    private LinearLayout contentLayout;
    private RecyclerView recyclerView;
    private Context dialogContext;
    private RelativeLayout rootView = null;
    private DialogBottomSelectAdapter adapter;
    private IntEventCallback listener;
    /**
     * Options are only ever appended here and never removed, so calling refreshTitle twice lists
     * each option twice.
     */
    private List<String> items = new ArrayList<>();
    private View divider;
    public BottomSelectDialog(Context context) {
        super(context);
        this.dialogContext = context;
        if (rootView == null) {
            rootView = (RelativeLayout) LayoutInflater.from(context).inflate(
                    R.layout.dialog_bottom_select, null);
            titleView = (TextView) rootView.findViewById(R.id.tv_dialog_title);
            divider = (View) rootView.findViewById(R.id.line);
            contentLayout = (LinearLayout) rootView.findViewById(R.id.layout_view);
            // The content column fills the dialog's width and wraps its height around the list.
            contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            closeButton = (TextView) rootView.findViewById(R.id.btn_close);
            recyclerView = rootView.findViewById(R.id.recyclerView);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(dialogContext);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(dialogContext, RecyclerView.VERTICAL);
            // With top and bottom edges switched off, dividers are drawn only between rows, never
            // above the first or below the last.
            dividerItemDecoration.setDrawTop(false);
            dividerItemDecoration.setDrawBottom(false);
            recyclerView.addItemDecoration(dividerItemDecoration);
            recyclerView.setLayoutManager(linearLayoutManager);
            bindCloseButton();
        }
    }

    public BottomSelectDialog setListener(IntEventCallback listener) {
        this.listener = listener;
        return this;
    }
    private void bindCloseButton() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.btn_close)
                    BottomSelectDialog.this.cancel();
            }
        };
        closeButton.setOnClickListener(onClickListener);
    }

    public void addItem(String item) {
        items.add(item);
    }

    private void bindAdapter() {
        // With no options, no adapter is set and the list shows nothing; otherwise a new adapter
        // over the current list replaces the old one on every show().
        if (items != null && items.size() > 0) {
            adapter = new DialogBottomSelectAdapter(dialogContext, items);
            adapter.setOnSelectListener(itemListener);
            recyclerView.setAdapter(adapter);
        }
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is the view tree inflated in the constructor, so the views bound there are
        // the ones displayed.
        super.setContentView(this.rootView);
    }

    /**
     * The adapter passes the tapped row position boxed in the object argument; the cast assumes an
     * Integer. The position goes out with code 1, and the dialog cancels even when no listener is
     * set.
     */
    IntEventCallback itemListener = new IntEventCallback() {
        public void onIntEvent(int total, Object object) {
            int pos = (int)object;
            if (listener != null) {
                listener.onIntEvent(1, pos);
            }
            BottomSelectDialog.this.cancel();
        }
    };

    public void show() {
        bindAdapter();
        // Full screen width, zero x offset and bottom gravity make the window a strip along the
        // bottom edge.
        WindowManager.LayoutParams windowParam = this.window.getAttributes();
        windowParam.width = ScreenAdapter.screenWidth;
        windowParam.alpha = 1.0f;
        windowParam.x = 0;
        windowParam.gravity = Gravity.BOTTOM;
        setWindowParams(windowParam);
        this.window.setWindowAnimations(R.style.bottomDialogAnimation);  //添加动画
        super.show();
    }

    public void cancel() {
        super.cancel();
    }


    /**
     * Title and divider are toggled together; GONE rather than INVISIBLE, so they take no space
     * when hidden.
     */
    public void updateTitleVisibility(UserDetail me, UserDetail toUser) {
        // 我方是女性、对方是男性时显示标题和分割线
        if (me.memberType == 2 && toUser.memberType == 1) {
            titleView.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the current user from ChatCache by the session id, which must be cached because
     * memberType is read without a null check. For memberType 2 the CallJudge status picks the
     * title text and the option set; otherwise only the priced options are added.
     */
    public void refreshTitle(UserDetail paterner) {
        boolean isShieldA = ChannelVersionGate.isNotShieldedA();
        // The tip applies only when ConfigStore.getWindow() returns exactly 1.
        boolean showTip = ConfigStore.getWindow() == 1 ? true : false;
        UserDetail myDetail = ChatCache.getInstance().getUser(UserSession.userId.longValue());
        updateTitleVisibility(myDetail, paterner);
        if (myDetail.memberType == 2) {
            switch (CallJudge.judgeMeSideStatus(paterner, myDetail)) {
                case ME_NEED_REAL:// 真人照片认证
                    titleView.setText(R.string.chating_women_me_no_real);
                    addOptions(paterner.chatPrice.voiceMoney, paterner.chatPrice.videoMoney, isShieldA);
                    break;
                case NEED_HEADURL_NORMAL:// 没有正常的头像
                    titleView.setText(R.string.chating_women_me_no_head);
                    addOptions(paterner.chatPrice.voiceMoney, paterner.chatPrice.videoMoney, isShieldA);
                    break;
                case ME_NEED_SYSAUTH_LEVEL:// 认证标识
                    titleView.setText(R.string.chating_women_me_sysauth);
                    addOptions(paterner.chatPrice.voiceMoney, paterner.chatPrice.videoMoney, isShieldA);
                    break;
                case ME_NEED_CREATE_ALBUM:// 创建相册
                    // The format is called with an empty argument array, so the string is used
                    // without substitutions.
                    titleView.setText(UiUtils.formatString(R.string.chating_women_me_album_num, new Object[]{}));
                    addOptions(paterner.chatPrice.voiceMoney, paterner.chatPrice.videoMoney, isShieldA);
                    break;
                // In this case the options are added without price labels.
                case TA_PAY_CALL:
                    titleView.setText(R.string.chating_ta_open_pay_service);
                    addSoundOption(isShieldA);
                    break;
                default:
                    // The title text changes only when the tip is on, the partner's memberType is
                    // 1 and their onlineFlag is not 1; otherwise it keeps whatever text it had.
                    if (showTip) {
                        if (paterner.memberType == 1 && paterner.onlineFlag != 1) {
                            titleView.setText(R.string.chating_ta_no_open_pay_service2);
                        }
                    }
                    addOptions(paterner.chatPrice.voiceMoney, paterner.chatPrice.videoMoney, isShieldA);
                    break;
            }
        } else { // 男性
            // No title text is set on this path; visibility was already decided by
            // updateTitleVisibility.
            addOptions(paterner.chatPrice.voiceMoney, paterner.chatPrice.videoMoney, isShieldA);
        }
    }

    /**
     * Voice is always added; video only when isShieldA is true.
     */
    private void addSoundOption(boolean isShieldA) {
        this.addItem(UiUtils.getString(R.string.talk_sound_chat));
        if (isShieldA) {
            this.addItem(UiUtils.getString(R.string.talk_video_chat));
        }
    }
    /**
     * The type and name parameters carry the voice and video prices. Each label is the option name
     * followed by the price string; with a voice price of 30, the voice row reads the voice label
     * plus the money text formatted with 30.
     */
    private void addOptions(int type, int name, boolean isShieldA) {
        this.addItem(UiUtils.getString(R.string.talk_sound_chat)
                + UiUtils.formatString(R.string.title_label_talk_info_money, type));
        if (isShieldA) {
            this.addItem(UiUtils.getString(R.string.talk_video_chat)
                    + UiUtils.formatString(R.string.title_label_talk_info_money, name));
        }
    }
}

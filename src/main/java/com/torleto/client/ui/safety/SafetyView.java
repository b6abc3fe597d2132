/*
 * Shows the account-security settings screen: a basic list of rows tagged 8, 1, 2, 3, 4 and a bind
 * list holding row 6 only when memberType is not 1. bindData checks permission 1, builds the lists
 * and shows any cached AuthInfo at once. It then requests fresh info through an EventDispatcher
 * and subscribes to event 168. Every AuthInfo arrival posts to handler21, whose message 0 runs
 * refreshStatus to rewrite each row's status text, colour and the overall level, while message 1
 * shows an error and finishes. Row clicks open other views by row id, gated on AuthInfo status
 * fields.
 */
package com.torleto.client.ui.safety;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.UserInfoDao;
import com.torleto.client.model.TextStyle;
import com.torleto.client.model.user.AuthInfo;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.layout.SettingListView;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;

import java.util.ArrayList;

public class SafetyView extends BaseDialogPresenter {
    private TextView hintText;
    private TextView levelText;
    private SettingListView basicSettingList;
    private SettingListView bindSettingList;

    /**
     * Null until cached or fetched info arrives. Click handlers tolerate null by passing a null
     * phone and skipping the status gates, and handler21 message 0 is posted only after this field
     * is assigned.
     */
    private AuthInfo safetyInfo = null;

    /**
     * tag is the row id given as the first TextStyle argument in initViews. Both lists share this
     * listener, and their ids do not overlap, so one switch serves both.
     */
    IntEventCallback itemListener = new IntEventCallback() {
        public void onIntEvent(int tag, Object data) {
            switch (tag) {
                case 1:
                    ViewNavigator.getInstance().startView(ViewType.VPwdUpdate, getBaseActivity(), IntentFactory.phoneIntent(safetyInfo != null ? safetyInfo.data3 : null));
                    break;
                case 2:
                    // A value15 of 0 shows a tip and opens the money-password view instead of the
                    // phone view. With null info, the phone view opens with a null phone.
                    if (safetyInfo != null && safetyInfo.value15 == 0) {
                        DialogHelper.showTipById(getBaseActivity(), R.string.safety_money_pwd_empty_phone);
                        ViewNavigator.getInstance().startView(ViewType.VMoneyPwd, getBaseActivity(), null);
                    } else {
                        ViewNavigator.getInstance().startView(ViewType.VBindPhoneShow, getBaseActivity(), IntentFactory.phoneIntent(safetyInfo != null ? safetyInfo.data3 : null));
                    }
                    break;
                case 3:
                    // A value2 of 2 is the same state refreshStatus shows as under review. A tip
                    // is shown and the identity view is not opened.
                    if (safetyInfo != null && safetyInfo.value2 == 2) {
                        DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.idcard_examineing_please_wait));
                        return;
                    }
                    ViewNavigator.getInstance().startView(ViewType.VIdentity, getBaseActivity(), null);
                    break;
                case 4:
                    ViewNavigator.getInstance().startView(ViewType.VMoneyPwd, getBaseActivity(), IntentFactory.phoneIntent(safetyInfo != null ? safetyInfo.data3 : null));
                    break;
                case 6:
                    // Alipay binding is gated in order. A value2 of 0 asks, through a confirm
                    // dialog, to open identity verification. A value2 of 2, and then a value3 of
                    // 2, each show a waiting tip. Only when none of these hold does the bind view
                    // open.
                    if (safetyInfo != null && safetyInfo.value2 == 0) {
                        PickDialog pickDialog = getConfirmDialog();
                        pickDialog.setCancelable(true);
                        pickDialog.setButtonsWithListener(DialogType.ok, new PickDialog.PickListener() {
                            public void onPick(DialogPick button, PickDialog sender, Object tag, Object userData) {
                                if (button == DialogPick.ok) {
                                    // 点击确定时，跳转到实名认证页面
                                    ViewNavigator.getInstance().startView(ViewType.VIdentity, getBaseActivity(), null);
                                }

                            }
                        });
                        pickDialog.setMessageRes(R.string.safety_alipay_no_identity);
                        pickDialog.show();
                        return;
                    } else if (safetyInfo != null && safetyInfo.value2 == 2) {
                        DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.alipay_identity_wait));
                        return;
                    }
                    else if (safetyInfo != null && safetyInfo.value3 == 2) {
                        DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.alipay_examineing_please_wait));
                        return;
                    }
                    ViewNavigator.getInstance().startView(ViewType.VBindAlipay, getBaseActivity(), null);
                    break;
                case 8:
                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                    break;
            }
        }
    };

    private EventCallback accountListener = new EventCallback() {

        public void onEvent(EventMessage event) {
            // The non-sticky branch fetches self info. With a second value, it enqueues the result
            // for the sticky branch. Otherwise, if the third value is 304 and no info is held,
            // message 1 closes the screen. A 304 with cached info keeps showing the cache.
            if (!event.sticky) {
                final EventMessage eventMessage = UserApi.fetchSelfInfo();
                if (eventMessage.getSecond() != null) {
                    event.getDispatcher().enqueue(eventMessage);
                    event.getDispatcher().sendToHandler();
                } else if (eventMessage.getThird() != null && eventMessage.getThird().equals(304)) {
                    if (safetyInfo == null)
                        handler21.sendEmptyMessage(1);
                }
            } else if (event.getFirst() != null) {
                if (event.getFirst().equals(false)) {
                    DialogHelper.showTip(getBaseActivity(), event.getSecond().toString());
                } else if (event.getFirst().equals(true)) {
                    // The success payload is cast to AuthInfo and replaces any cached copy, then
                    // message 0 redraws all rows from it.
                    AuthInfo temp = (AuthInfo) event.getSecond();
                    safetyInfo = temp;
                    handler21.sendEmptyMessage(0);
                }
            }
        }
    };

    public SafetyView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object tag) {
        // Without permission 1 the activity finishes before any layout is inflated, so nothing
        // below runs.
        if (!checkPermission(1)) {
            getBaseActivity().finish();
            return;
        }
        inflateLayout(R.layout.view_setting_user_and_safety);
        initViews();

        setupBackButton();
        // Cached info is drawn right away, and the fetch below may replace it later. This must
        // follow initViews because refreshStatus writes into both lists and levelText.
        safetyInfo = UserInfoDao.loadPlayerInfo(UserSession.userId);
        if (safetyInfo != null)
            handler21.sendEmptyMessage(0);
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(accountListener, accountListener);
        dispatcher.dispatchDeferred();
        registerEvents();
    }

    private void initViews() {
        hintText = (TextView) findView(R.id.tv_hint);
        levelText = (TextView) findView(R.id.safety_level_title);
        basicSettingList = (SettingListView) findView(R.id.ui_setting_list1);
        basicSettingList.lastLineHidden = false;
        bindSettingList = (SettingListView) findView(R.id.ui_setting_list2);
        bindSettingList.lastLineHidden = false;
        // Row ids from the TextStyle constructors are also the keys setItemContext uses in
        // refreshStatus, so an id changed here must change there and in itemListener.
        basicSettingList.itemListener = itemListener;
        bindSettingList.itemListener = itemListener;

        // Rows are added in the order 8, 1, 2, 3, 4. Ids 8 and 3 both use identity-style titles,
        // but their status comes from value11 and value2.
        ArrayList<TextStyle> titles = new ArrayList<TextStyle>(4);
        titles.add(new TextStyle(8, getResources2().getString(R.string.user_authentication_title), R.drawable.ico_set_real, false));//实名认证
        titles.add(new TextStyle(1, getResources2().getString(R.string.user_safety_pwd_update), R.drawable.ico_bind_password, false));//安全密码
        titles.add(new TextStyle(2, getResources2().getString(R.string.user_safety_bind_phone), R.drawable.ico_bind_phone, false));//绑定手机
        titles.add(new TextStyle(3, getResources2().getString(R.string.user_safety_identity), R.drawable.ico_bind_identity, false));//实名认证
        titles.add(new TextStyle(4, getResources2().getString(R.string.user_safety_money), R.drawable.ico_bind_moneypwd, false));//金币密码
        basicSettingList.setItems(titles, 1);

        ArrayList<TextStyle> titles2 = new ArrayList<TextStyle>(4);
        // The Alipay row and the hint appear only when the user's memberType (sex) is not 1. Otherwise the bind list
        // gets an empty item list.
        if (ChatCache.getInstance().loadUser(UserSession.userId, true).memberType != 1) {
            hintText.setVisibility(View.VISIBLE);
            titles2.add(new TextStyle(6, getResources2().getString(R.string.user_safety_alipay), R.drawable.ico_bind_aliauth, false));//绑定支付宝
        }
        // setItems is called even when the Alipay row was not added, so the bind list always gets
        // an item list.
        bindSettingList.setItems(titles2, 1);
    }

    private void setupBackButton() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int viewId = v.getId();
                if (viewId == R.id.bar_title_action_back)
                    getBaseActivity().finish();
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
    }

    private void refreshStatus() {
        // Row 1 shows the passwordStrength of UserSession.avatarUrl: 3 gives strong, 2 gives
        // middle, and any other result gives weak. Every level uses the pink colour.
        int strength = passwordStrength(UserSession.avatarUrl);
        if (strength == 3)
            basicSettingList.setItemContext(1, getResources2().getString(R.string.user_safety_Strength_strong));
        else if (strength == 2)
            basicSettingList.setItemContext(1, getResources2().getString(R.string.user_safety_Strength_middle));
        else
            basicSettingList.setItemContext(1, getResources2().getString(R.string.user_safety_Strength_weak));
        basicSettingList.setItemContextColor(1, getResources2().getColor(R.color.DCPinkColor));
        // Rows 2 and 4 show bound in content colour when value10 or value15 equals 1. Any other
        // value shows unbound in pink.
        if (safetyInfo.value10 == 1) {
            basicSettingList.setItemContext(2, getResources2().getString(R.string.user_safety_binding));
            basicSettingList.setItemContextColor(2, getResources2().getColor(R.color.DCTextContentColor));
        } else {
            basicSettingList.setItemContext(2, getResources2().getString(R.string.user_safety_unbinding));
            basicSettingList.setItemContextColor(2, getResources2().getColor(R.color.DCPinkColor));
        }
        // 证实名认证状
        if (safetyInfo.value2 == 1) {
            basicSettingList.setItemContext(3, getResources2().getString(R.string.user_safety_authentication));
            basicSettingList.setItemContextColor(3, getResources2().getColor(R.color.DCTextContentColor));
        } else if (safetyInfo.value2 == 2) {
            basicSettingList.setItemContext(3, getResources2().getString(R.string.user_safety_examine));
            basicSettingList.setItemContextColor(3, getResources2().getColor(R.color.DCPinkColor));
        } else {
            basicSettingList.setItemContext(3, getResources2().getString(R.string.user_safety_unauthentication));
            basicSettingList.setItemContextColor(3, getResources2().getColor(R.color.DCPinkColor));
        }
        if (safetyInfo.value15 == 1) {
            basicSettingList.setItemContext(4, getResources2().getString(R.string.user_safety_binding));
            basicSettingList.setItemContextColor(4, getResources2().getColor(R.color.DCTextContentColor));
        } else {
            basicSettingList.setItemContext(4, getResources2().getString(R.string.user_safety_unbinding));
            basicSettingList.setItemContextColor(4, getResources2().getColor(R.color.DCPinkColor));
        }
        // Bind-list rows 5, 6 and 7 follow value5, value3 and value6. A value of 1 shows bound in
        // content colour, a value3 of 2 shows under review, and other values show the
        // return-of-income text in pink.
        if (safetyInfo.value5 == 1) {
            bindSettingList.setItemContext(5, getResources2().getString(R.string.user_safety_binding));
            bindSettingList.setItemContextColor(5, getResources2().getColor(R.color.DCTextContentColor));
        } else {
            bindSettingList.setItemContext(5, getResources2().getString(R.string.user_safety_return_of_income));
            bindSettingList.setItemContextColor(5, getResources2().getColor(R.color.DCPinkColor));
        }
        //支付宝认证状态
        if (safetyInfo.value3 == 1) {// 支付宝
            bindSettingList.setItemContext(6, getResources2().getString(R.string.user_safety_binding));
            bindSettingList.setItemContextColor(6, getResources2().getColor(R.color.DCTextContentColor));
        } else if (safetyInfo.value3 == 2) {
            bindSettingList.setItemContext(6, getResources2().getString(R.string.user_safety_examine));
            bindSettingList.setItemContextColor(6, getResources2().getColor(R.color.DCPinkColor));
        } else {
            bindSettingList.setItemContext(6, getResources2().getString(R.string.user_safety_return_of_income));
            bindSettingList.setItemContextColor(6, getResources2().getColor(R.color.DCPinkColor));
        }

        if (safetyInfo.value6 == 1) {
            bindSettingList.setItemContext(7, getResources2().getString(R.string.user_safety_binding));
            bindSettingList.setItemContextColor(7, getResources2().getColor(R.color.DCTextContentColor));
        } else {
            bindSettingList.setItemContext(7, getResources2().getString(R.string.user_safety_return_of_income));
            bindSettingList.setItemContextColor(7, getResources2().getColor(R.color.DCPinkColor));
        }

        //实名认证
        if (safetyInfo.value11 == 1) {// 实名认证
            basicSettingList.setItemContext(8, getResources2().getString(R.string.user_safety_authentication));
            basicSettingList.setItemContextColor(8, getResources2().getColor(R.color.DCTextContentColor));
        } else if (safetyInfo.value11 == 2) {
            basicSettingList.setItemContext(8, getResources2().getString(R.string.user_safety_examine));
            basicSettingList.setItemContextColor(8, getResources2().getColor(R.color.DCPinkColor));
        } else {
            basicSettingList.setItemContext(8, getResources2().getString(R.string.user_safety_unauthentication));
            basicSettingList.setItemContextColor(8, getResources2().getColor(R.color.DCPinkColor));
        }
        // 安全等级修改
        updateSafetyLevel();
    }

    /**
     * 更新安全等级
     */
    private void updateSafetyLevel() {
        // Adds one point each for value10, value2 and value15 equal to 1. Three points gives
        // strong, two gives middle, and zero or one gives weak. For example, value10 = 1 and
        // value2 = 1 with value15 = 0 gives level 2, middle.
        int level = 0;
        if (safetyInfo.value10 == 1)
            level++;
        if (safetyInfo.value2 == 1)
            level++;
        if (safetyInfo.value15 == 1)
            level++;
        if (level > 2)
            levelText.setText(getResources2().getString(R.string.user_safety_level_strong));
        else if (level == 2)
            levelText.setText(getResources2().getString(R.string.user_safety_level_middle));
        else if (level < 2)
            levelText.setText(getResources2().getString(R.string.user_safety_level_weak));
    }

    /**
     * 密码强度验证
     *
     * @param password 密码
     * @return 密码强度 (1) 弱(2)中(3)强
     */
    public int passwordStrength(String password) {
        // Checks run in order and the first full-string match wins. "" and "123" match the first
        // pattern and give 1, and "abc" gives 1. "abc!" has no digits and gives 2, "12!" is digits
        // and symbols and gives 2, and "abc123" has no symbols and gives 2. "ab1!" mixes all three
        // and gives 3.
        if (password.matches("\\d*")) { // 数字
            return 1;
        }
        if (password.matches("[a-zA-Z]+")) { // 全部英文
            return 1;
        }
        if (password.matches("\\W+$")) { // 全部特殊符号
            return 1;
        }
        if (password.matches("\\D*")) { // 不含数字
            return 2;
        }
        if (password.matches("[\\d\\W]*")) { // 数字和特殊符号
            return 2;
        }
        if (password.matches("\\w*")) { // 不包含特殊符号
            return 2;
        }
        if (password.matches("[\\w\\W]*")) { // 数字,英文和特殊符号
            return 3;
        }
        return 1;
    }

    /**
     * A Handler created with no argument uses the Looper of the thread constructing SafetyView.
     * Posts from the fetch callback and from bindData therefore all run refreshStatus or the error
     * path on that thread.
     */
    private Handler handler21 = new Handler() {//safetyInfo回调函数
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    refreshStatus();
                    break;
                // Reached only when the fetch returns 304 and no info was ever loaded. The screen
                // cannot show anything, so it reports an edit error and closes.
                case 1:
                    DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.userinfo_edit_error));
                    getBaseActivity().finish();
                    break;
                default:
                    break;
            }
        }
    };

    private void registerEvents() {
        SubscriptionRegistry subscriptionRegistry = new SubscriptionRegistry();
        // Fires for id 168 only when the Intent's "nofince" extra is also 168. It reloads with
        // loadPlayerInfoFull rather than the loadPlayerInfo used in bindData, and redraws only if
        // the result is non-null.
        subscriptionRegistry.subscribe(168, new IdEventCallback() {
            public void onEvent(Integer eventId, Object arg1, Object arg2) {
                if (arg1 instanceof Intent) {
                    Intent intent = (Intent) arg1;
                    int notifyId = intent
                            .getIntExtra(
                                    "nofince",
                                    -1);
                    if (notifyId == 168) {
                        safetyInfo = UserInfoDao.loadPlayerInfoFull(UserSession.userId);
                        if (safetyInfo != null)
                            handler21.sendEmptyMessage(0);
                    }
                }
            }
        });
        super.registerListener(subscriptionRegistry);
    }
}

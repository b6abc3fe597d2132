/*
 * Shows the signed-in user's profile in two setting lists and lets the user edit it. Most rows
 * open another screen, while the emotion, appointment-status and education rows open a wheel
 * picker and save the choice directly. On bind, the lists are built with numeric row ids and the
 * picker option lists are filled. A deferred EventDispatcher then loads the profile from local
 * storage or, failing that, from UserApi, and uiHandler calls refreshUi. A pick sets
 * pendingUpdateType and an index field, which saveCallback reads to choose the request and then
 * the row to redraw. Edits made on other screens come back as bus events with id 184, whose intent
 * extra names the row to reload.
 */
package com.torleto.client.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.data.options.UserInfoOptions;
import com.torleto.client.storage.CityStore;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.TextStyle;
import com.torleto.client.model.overt.UserPersonalityTagInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.model.user.VoiceMessage;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.CircleImageView;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.client.widget.layout.SettingListView;
import com.torleto.client.widget.wheelpick.OptionPicker;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 编辑个人信息
 */

public class UserInfoEditView extends BaseUiView {
    CircleImageView avatarView;
    RelativeLayout iconLayout;
    SettingListView basicList, appointmentList;//appointmentList赴约相关信息

    ToastBuilder loadingDialog;

    /**
     * Profile shown by this view; null until loadCallback fills it, and refreshUi returns early
     * while it is null. Bus event 182 replaces it wholesale.
     */
    UserDetail userInfo = null;

    /**
     * Each picker is built anew on every click of its row, so its preselected index follows the
     * latest emotionIndex, appointmentStatusIndex or eduIndex.
     */
    private OptionPicker emotionPicker, appointmentStatusPicker, eduPicker;
    /**
     * Current selections. refreshUi seeds them from the profile and a pick overwrites them before
     * saveCallback sends them. Each one indexes the matching options list below.
     */
    private int emotionIndex = 0, appointmentStatusIndex = 0, eduIndex = 0;
    /**
     * Filled once in loadData from UserInfoOptions. refreshUi and saveCallback index into them, so
     * they must be loaded before either runs.
     */
    private List<String> emotionOptions = new ArrayList<>(), appointmentStatusOptions = new ArrayList<>(),
            eduOptions = new ArrayList<>();

    /**
     * Which picker started the running save: 5 emotion, 6 appointment status, 8 education.
     * saveCallback reads it twice, first to choose the request and then to choose the row to
     * redraw, so it must stay the same between dispatch and result.
     */
    private int pendingUpdateType = 0;

    public UserInfoEditView(BaseActivity v) {
        super(v);
    }

    @Override
    public void bindData(Object o) {
        // finish() only asks the activity to close and does not return from this method, so the
        // layout is still inflated and the load still starts.
        if (!checkPermission(1))
            getBaseActivity().finish();
        inflateLayout(R.layout.view_userinfo_edit);
        // The views must exist before the profile reaches refreshUi. loadData fills the option
        // lists before it dispatches, so they are ready before any refresh or picker reads them.
        initViews();
        loadData();
        bindClicks();
        registerPipeListener();
    }

    /**
     * Finds the views and fills both lists. The first argument of each TextStyle is the row id
     * that setItemContext and itemClickListener use later.
     */
    private void initViews() {
        iconLayout = (RelativeLayout) findView(R.id.ui_item_icon);
        avatarView = (CircleImageView) findView(R.id.item_icon);
        basicList = (SettingListView) findView(R.id.ui_userinfo_list);
        basicList.lastLineHidden = false;
        // Both lists report taps to the same itemClickListener, which tells rows apart by id
        // alone, so ids must stay unique across the two lists.
        basicList.itemListener = itemClickListener;
        appointmentList = (SettingListView) findView(R.id.ui_userinfo_list2);
        appointmentList.lastLineHidden = false;
        appointmentList.itemListener = itemClickListener;
        ArrayList<TextStyle> tt = new ArrayList<>(8);
        tt.add(new TextStyle(1, getResources2().getString(R.string.userinfo_edit_name), 0, false));
        tt.add(new TextStyle(2, getResources2().getString(R.string.userinfo_edit_usersign), 0, false));
        tt.add(new TextStyle(3, getResources2().getString(R.string.userinfo_edit_city), 0, false));
        // Id 14 sits here in the list, between city (3) and age (4), so ids need not follow list
        // order.
        tt.add(new TextStyle(14, getResources2().getString(R.string.userinfo_edit_edu), 0, false));
        tt.add(new TextStyle(4, getResources2().getString(R.string.userinfo_edit_age), 0, false));
        tt.add(new TextStyle(5, getResources2().getString(R.string.userinfo_edit_voice_signature), 0, false));
        tt.add(new TextStyle(6, getResources2().getString(R.string.userinfo_edit_hobby), 0, false));
        tt.add(new TextStyle(7, getResources2().getString(R.string.userinfo_edit_synopsis), 0, false));
        tt.add(new TextStyle(13, getResources2().getString(R.string.userinfo_edit_personality_tag), 0, false));
        tt.add(new TextStyle(8, getResources2().getString(R.string.userinfo_edit_level), 0, false));
        basicList.setItems(tt, 1);

        //appointmentList data
        ArrayList<TextStyle> ti = new ArrayList<>(2);
        // Row 9 opens another screen. Rows 10 and 11 open pickers and show values from
        // emotionOptions and appointmentStatusOptions.
        ti.add(new TextStyle(9, getResources2().getString(R.string.userinfo_edit_appointment), 0, false));
        ti.add(new TextStyle(10, getResources2().getString(R.string.userinfo_edit_emotion_status), 0, false));
        ti.add(new TextStyle(11, getResources2().getString(R.string.userinfo_edit_appointment_status), 0, false));
        appointmentList.setItems(ti, 1);
    }

    /**
     * Copies the three option lists first, because refreshUi indexes them as soon as the profile
     * arrives. The same loadCallback fills both dispatcher slots and tells the work pass from the
     * result pass by msg.sticky.
     */
    private void loadData() {
        UserInfoOptions options = new UserInfoOptions();
        emotionOptions.addAll(options.getEmotionOptions());
        appointmentStatusOptions.addAll(options.getTrystOptions());
        eduOptions.addAll(options.getEduOptions());
        // process chain
        EventDispatcher eventDispatcher = new EventDispatcher();
        eventDispatcher.setCallbacks(loadCallback, loadCallback);
        eventDispatcher.dispatchDeferred();
    }

    private void bindClicks() {
        // Only the back button and the avatar row use this listener; list rows go through
        // itemClickListener.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                    case R.id.ui_item_icon://修改头像
                        ViewNavigator.getInstance().startView(ViewType.VUserUpdateHeader, getBaseActivity(), null);
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(onClickListener);
        iconLayout.setOnClickListener(onClickListener);
    }

    /**
     * Writes every row from userInfo, falling back to the not-set text or a hint when a value is
     * missing. It also seeds emotionIndex, appointmentStatusIndex and eduIndex so the pickers open
     * on the stored choice.
     */
    private void refreshUi() {
        if (null == userInfo) {
            return;
        }

        // The avatar image is loaded from the nickname field. When that field is null, the view
        // keeps whatever image it already shows.
        if (userInfo.nickname != null)
            ImageLoaderUtil.loadWithType((Context) getBaseActivity(), 2, (ImageView) avatarView,
                    (Object) userInfo.nickname);

        if (userInfo.name != null) {
            basicList.setItemContext(1, userInfo.name);
        } else {
            basicList.setItemContext(1, "");
        }
        // Row 2 shows voice.body. A missing voice or an empty body shows the hint in pink instead,
        // and a set body switches back to the content colour.
        if (userInfo.voice != null) {
            if (StringUtils.isEmptySafe(userInfo.voice.body)) {
                basicList.setItemContext(2, getResources2().getString(R.string.userinfo_edit_no_sign_hint));
                basicList.setItemContextColor(2, UiUtils.getColor(R.color.DCPinkColor));
            } else {
                basicList.setItemContext(2, String.valueOf(userInfo.voice.body));
                basicList.setItemContextColor(2, UiUtils.getColor(R.color.DCTextContentColor));
            }
        } else {
            basicList.setItemContext(2, getResources2().getString(R.string.userinfo_edit_no_sign_hint));
            basicList.setItemContextColor(2, UiUtils.getColor(R.color.DCPinkColor));
        }
        if (null != userInfo.hometown) {
            // Row 3 joins the name CityStore returns for bonus with hometown, e.g. parent "A" and
            // hometown "B" give "AB".
            String parentCityName = CityStore.getParentCityName(userInfo.bonus);
            basicList.setItemContext(3, parentCityName + "" + userInfo.hometown);
        } else {
            basicList.setItemContext(3, getResources2().getString(R.string.userinfo_edit_not_set));
        }

        // Zero or a negative value counts as unset.
        if (userInfo.sortOrder > 0) {//sortOrder=年龄
            basicList.setItemContext(4, String.valueOf(userInfo.sortOrder));//年龄
        } else {
            basicList.setItemContext(4, getResources2().getString(R.string.userinfo_edit_not_set));
        }

        // A value11 of 1 or 3 takes priority over any recording: row 5 then shows the examine text
        // even when voice has a duration.
        if (null != userInfo.medal && (userInfo.medal.value11 == 1 || userInfo.medal.value11 == 3)) {
            basicList.setItemContext(5, getResources2().getString(R.string.user_safety_examine));
            basicList.setItemContextColor(5, UiUtils.getColor(R.color.DCTextContentColor));
        } else if (userInfo.voice != null) {
            if (userInfo.voice.duration > 0) {
                // The duration is integer-divided by 1000, e.g. 15999 shows as "15".
                basicList.setItemContext(5, userInfo.voice.duration / 1000 + "");//userInfo.voice.duration=毫秒
                basicList.setItemContextColor(5, UiUtils.getColor(R.color.DCTextContentColor));
            } else {
                basicList.setItemContext(5, getResources2().getString(R.string.userinfo_edit_no_voice_hint));
                basicList.setItemContextColor(5, UiUtils.getColor(R.color.DCPinkColor));
            }
        } else {
            basicList.setItemContext(5, getResources2().getString(R.string.userinfo_edit_no_voice_hint));
            basicList.setItemContextColor(5, UiUtils.getColor(R.color.DCPinkColor));
        }

        // Only the first parsed tag is shown. parseUserTags is called up to three times here, once
        // for each check and once for the value.
        if (null != userInfo.parseUserTags() && userInfo.parseUserTags().size() > 0) {
            basicList.setItemContext(6, String.valueOf(userInfo.parseUserTags().get(0)));
        } else {
            basicList.setItemContext(6, getResources2().getString(R.string.userinfo_edit_not_set));
        }
        // Row 7 shows avatarUrl as plain text, not as an image.
        if (!StringUtils.isEmptySafe(userInfo.avatarUrl)) {//明信片
            basicList.setItemContext(7, String.valueOf(userInfo.avatarUrl));
        } else {
            basicList.setItemContext(7, getResources2().getString(R.string.userinfo_edit_not_set));
        }

        // There is no else branch, so with a negative gender row 8 keeps its previous text.
        if (userInfo.gender >= 0) {
            basicList.setItemContext(8, String.valueOf(userInfo.gender));//等级 （星星图标）
        }

        //赴约信息
        if (userInfo.inviteCode > -1 && userInfo.inviteCode < 7) {
            // The 0..6 bounds are the indexes this row accepts; e.g. inviteCode 2 sets
            // emotionIndex to 2 and shows emotionOptions.get(2). A value out of range shows
            // not-set and leaves emotionIndex unchanged.
            emotionIndex = userInfo.inviteCode;
            appointmentList.setItemContext(10, emotionOptions.get(userInfo.inviteCode));
        } else {
            appointmentList.setItemContext(10, getResources2().getString(R.string.userinfo_edit_not_set));
        }
        // Same pattern with bounds 0..1 for appointment status, e.g. joinState 1 shows
        // appointmentStatusOptions.get(1).
        if (userInfo.joinState > -1 && userInfo.joinState < 2) {//赴约信息选项
            appointmentStatusIndex = userInfo.joinState;
            appointmentList.setItemContext(11, appointmentStatusOptions.get(userInfo.joinState));
        } else {
            appointmentList.setItemContext(11, getResources2().getString(R.string.userinfo_edit_not_set));
        }

        if (userInfo.personalityTags != null && userInfo.personalityTags.size() > 0) {
            basicList.setItemContext(13, joinPersonalityTags());
        } else {
            basicList.setItemContext(13, getResources2().getString(R.string.userinfo_edit_not_set));
        }

        // Education accepts 0..8, and the value also becomes eduIndex.
        if (userInfo.followState > -1 && userInfo.followState < 9) {//教育
            eduIndex = userInfo.followState;
            basicList.setItemContext(14, eduOptions.get(userInfo.followState));
        } else {
            basicList.setItemContext(14, getResources2().getString(R.string.userinfo_edit_not_set));
        }
    }

    /**
     * Joins the non-empty tag names with commas and trims the trailing one. For example, names
     * "a", "" and "b" build "a,b," and return "a,b". With no usable names the result is empty.
     */
    private String joinPersonalityTags() {
        String joinTags = "";
        for (UserPersonalityTagInfo tagInfo : userInfo.personalityTags) {
            if (!StringUtils.isEmptySafe(tagInfo.m_name)) {
                joinTags += tagInfo.m_name + ",";
            }
        }

        return joinTags.length() > 0 ? joinTags.substring(0, joinTags.length() - 1) : joinTags;
    }

    /**
     * Serves both dispatcher slots. The non-sticky pass tries UserProfileDao first and calls
     * UserApi only when there is no local record. The sticky pass receives the enqueued reply and
     * applies it.
     */
    private EventCallback loadCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            if (!msg.sticky) {
                userInfo = UserProfileDao.loadProfileWithMe(UserSession.userId.longValue());

                if (null != userInfo) {
                    // UI changes go through uiHandler rather than being made in this callback.
                    uiHandler.sendEmptyMessage(0);
                } else {
                    EventMessage eventMessage = UserApi.fetchUserDetail(UserSession.userId.longValue());
                    // A non-null second value is forwarded as the reply, and sendToHandler
                    // delivers it to the sticky branch below.
                    if (null != eventMessage.getSecond()) {
                        msg.getDispatcher().enqueue(eventMessage);
                        msg.getDispatcher().sendToHandler();
                    } else {
                        // With no payload, only a third value of 304 is handled, by closing the
                        // view through message 1. Other failures send no message.
                        if (eventMessage.getThird() != null && eventMessage.getThird().equals(304)) {
                            if (userInfo == null) {
                                uiHandler.sendEmptyMessage(1);
                            }
                        }
                    }
                }
            } else {
                if (msg.getFirst() != null) {
                    // A first value of false carries error text in second; true carries the
                    // UserDetail.
                    if (msg.getFirst().equals(false)) {
                        DialogHelper.showTip(getBaseActivity(), msg.getSecond().toString());
                    } else if (msg.getFirst().equals(true)) {
                        userInfo = (UserDetail) msg.getSecond();
                        uiHandler.sendEmptyMessage(0);
                    }
                }
            }
        }
    };

    /**
     * Created as a field with the no-argument constructor, so it binds to the looper of the thread
     * that builds the view. Message 0 redraws the profile, and message 1 shows the load error and
     * closes the activity.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    refreshUi();
                    break;

                case 1:
                    DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.userinfo_edit_error));
                    getBaseActivity().finish();
                    break;
            }
        }
    };

    /**
     * Both dispatcher slots point here. The non-sticky pass maps pendingUpdateType to an
     * updateMetric call, where education (8) is sent as metric 9. The sticky pass closes the
     * loading dialog and reports the outcome.
     */
    private EventCallback saveCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            if (!msg.sticky) {
                EventMessage eventMessage = null;
                switch (pendingUpdateType) {
                    case 5:
                        eventMessage = UserApi.updateMetric(5, emotionIndex);
                        break;

                    case 6:
                        eventMessage = UserApi.updateMetric(6, appointmentStatusIndex);
                        break;

                    case 8:
                        eventMessage = UserApi.updateMetric(9, eduIndex);
                        break;
                }
                // The fresh EventMessage carries only first and second; any third value of the
                // reply is not forwarded.
                msg.getDispatcher().enqueue(new EventMessage(eventMessage.getFirst(), eventMessage.getSecond()));
                msg.getDispatcher().sendToHandler();
            } else {
                // The dialog is dismissed before the result is checked, so it closes on success,
                // on failure and on a null first value alike.
                loadingDialog.dismiss();
                if (msg.getFirst() != null) {
                    if (msg.getFirst().equals(false)) {
                        DialogHelper.showTip(getBaseActivity(), msg.getSecond().toString());
                    } else if (msg.getFirst().equals(true)) {
                        DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.update_ok));
                        //Send global event.
                        Intent intent = new Intent();
                        // The extra value 180 matches no case in registerPipeListener, so this
                        // view's own subscriber leaves its rows unchanged for this broadcast.
                        intent.putExtra("nofince", 180);
                        EventBus.getDefault().postTo(184, intent);

                        // Only the edited row is redrawn, using the index the picker stored,
                        // instead of reloading the profile.
                        switch (pendingUpdateType) {
                            case 5:
                                appointmentList.setItemContext(10, emotionOptions.get(emotionIndex));
                                break;

                            case 6:
                                appointmentList.setItemContext(11, appointmentStatusOptions.get(appointmentStatusIndex));
                                break;

                            case 8:
                                //set UI value.
                                basicList.setItemContext(14, eduOptions.get(eduIndex));
                                break;
                        }
                    }
                }
            }
        }
    };

    IntEventCallback itemClickListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int what, Object arg2) {
            switch (what) {
                case 1://修改昵称名称
                    ViewNavigator.getInstance().startView(ViewType.VUserUpdateName, getBaseActivity(), null);
                    break;

                case 2://修改个性签名
                    Intent uinfoIntent;
                    // Sends type 1 with the current body, or with an empty string when voice or
                    // body is missing.
                    if (userInfo.voice != null) {
                        if (userInfo.voice.body != null) {
                            uinfoIntent = IntentFactory.userInfoTypeIntent(1, userInfo.voice.body);
                        } else {
                            uinfoIntent = IntentFactory.userInfoTypeIntent(1, "");
                        }
                    } else {
                        uinfoIntent = IntentFactory.userInfoTypeIntent(1, "");
                    }
                    ViewNavigator.getInstance().startView(ViewType.VUserUpdateUserInfo, getBaseActivity(), uinfoIntent);
                    break;

                case 3://修改个人资料城市
                    ViewNavigator.getInstance().startView(ViewType.VUserUpdateCity, getBaseActivity(), null);
                    break;

                case 4://修改年龄
                    ViewNavigator.getInstance().startView(ViewType.VUserUpdateAge, getBaseActivity(), null);
                    break;

                case 5://修改音频前往音频中心
                    ViewNavigator.getInstance().startView(ViewType.VUserUpdateSound, getBaseActivity(), null);
                    break;

                case 6://修改爱好
                    Intent uinfoIntent1;
                    // Type 2 passes the first parsed tag. An empty userTagsJson or an empty first
                    // tag sends an empty string.
                    if (!StringUtils.isEmptySafe(userInfo.userTagsJson)) {
                        if (userInfo.parseUserTags().get(0) != null && userInfo.parseUserTags().get(0).length() > 0) {
                            uinfoIntent1 = IntentFactory.userInfoTypeIntent(2, userInfo.parseUserTags().get(0));
                        } else {
                            uinfoIntent1 = IntentFactory.userInfoTypeIntent(2, "");
                        }
                    } else {
                        uinfoIntent1 = IntentFactory.userInfoTypeIntent(2, "");
                    }
                    ViewNavigator.getInstance().startView(ViewType.VUserUpdateUserInfo, getBaseActivity(), uinfoIntent1);
                    break;

                case 7://修改明信片
                    Intent uinfoIntent2;
                    // Type 3 passes avatarUrl as the starting text.
                    if (userInfo.avatarUrl != null) {
                        uinfoIntent2 = IntentFactory.userInfoTypeIntent(3, userInfo.avatarUrl);
                    } else {
                        uinfoIntent2 = IntentFactory.userInfoTypeIntent(3, "");
                    }
                    ViewNavigator.getInstance().startView(ViewType.VUserUpdateUserInfo, getBaseActivity(), uinfoIntent2);
                    break;

                case 8://等级 （五角星图标）
                    DeepLinkRouter.navigate(getContext(), ServerTag.open_userLevelInfo, null);
                    break;

                case 9://appointmentList赴约信息
                    ViewNavigator.getInstance().startView(ViewType.VUserAppointment, getBaseActivity(), null);
                    break;

                case 10:
                    // The picker is rebuilt before each show so its preselected index matches
                    // emotionIndex at this moment.
                    showEmotionPicker();
                    emotionPicker.show();
                    break;

                case 11:
                    showAppointmentStatusPicker();
                    appointmentStatusPicker.show();
                    break;

                case 13://标签信息
                    ViewNavigator.getInstance().startView(ViewType.VUserPersonalityTag, getBaseActivity(), null);
                    break;

                case 14:
                    showEduPicker();
                    eduPicker.show();
                    break;
            }
        }
    };

    //选择情感状态
    private void showEmotionPicker() {
        // Builds the picker over emotionOptions with emotionIndex preselected. A pick sets
        // pendingUpdateType before dispatch, because saveCallback reads it on both passes. It then
        // stores the choice and shows the loading dialog.
        emotionPicker = new OptionPicker.OptionPickerBuilder(getBaseActivity(), new OptionPicker.OptionPickListener() {
            @Override
            public void onOptionPicked(int options1, int option2, int options3, View v) {
                pendingUpdateType = 5;
                emotionIndex = options1;
                showLoading();
                // process chain
                EventDispatcher eventDispatcher = new EventDispatcher();
                eventDispatcher.setCallbacks(saveCallback, saveCallback);
                eventDispatcher.dispatchDeferred();
            }

        }).setCancelable(true).setDividerColor(R.color.userinfo_item_line)
                .setTextSize(21)
                .setSelectedIndex(emotionIndex)
                .setBackgroundColor(1073741824).setDecorView(null)
                .build();

        emotionPicker.setPicker(emotionOptions);
    }

    //选择赴约信息
    private void showAppointmentStatusPicker() {
        // Same flow as the emotion picker, using type 6 and appointmentStatusIndex.
        appointmentStatusPicker = new OptionPicker.OptionPickerBuilder(getBaseActivity(), new OptionPicker.OptionPickListener() {
            @Override
            public void onOptionPicked(int options1, int option2, int options3, View v) {
                pendingUpdateType = 6;
                appointmentStatusIndex = options1;
                showLoading();
                // process chain
                EventDispatcher eventDispatcher = new EventDispatcher();
                eventDispatcher.setCallbacks(saveCallback, saveCallback);
                eventDispatcher.dispatchDeferred();
            }
        }).setCancelable(true).setDividerColor(R.color.userinfo_item_line)
                .setTextSize(21)
                .setSelectedIndex(appointmentStatusIndex)
                .setBackgroundColor(1073741824).setDecorView(null)
                .build();

        appointmentStatusPicker.setPicker(appointmentStatusOptions);
    }

    //选择教育
    private void showEduPicker() {
        // Same flow using type 8 and eduIndex; saveCallback sends this choice as metric 9.
        eduPicker = new OptionPicker.OptionPickerBuilder(getBaseActivity(), new OptionPicker.OptionPickListener() {
            @Override
            public void onOptionPicked(int options1, int option2, int options3, View v) {
                pendingUpdateType = 8;
                eduIndex = options1;
                showLoading();
                // process chain
                EventDispatcher eventDispatcher = new EventDispatcher();
                eventDispatcher.setCallbacks(saveCallback, saveCallback);
                eventDispatcher.dispatchDeferred();
            }
        }).setCancelable(true).setDividerColor(R.color.userinfo_item_line)
                .setTextSize(21)
                .setSelectedIndex(eduIndex)
                .setBackgroundColor(1073741824).setDecorView(null)
                .build();

        eduPicker.setPicker(eduOptions);
    }

    /**
     * Creates the loading dialog once and reuses it for later saves; saveCallback dismisses it
     * when the result arrives.
     */
    private void showLoading() {
        if (null == loadingDialog) {
            loadingDialog = new ToastBuilder(getBaseActivity(), false);
            loadingDialog.setIconType(DialogsIco.LoadIng);
            loadingDialog.setText3(getResources2().getString(R.string.talk_loading));
        }
        loadingDialog.showForSeconds(0);
    }

    /**
     * Listens for bus id 184. The intent extra "nofince" selects which row to refresh, and most
     * cases reread the value from UserProfileDao rather than taking it from the event. Values with
     * no case leave the rows unchanged.
     */
    private void registerPipeListener() {
        SubscriptionRegistry registry = new SubscriptionRegistry();
        registry.subscribe(184, new IdEventCallback() {
            @Override
            public void onEvent(Integer arg0, Object msg, Object arg2) {

                // Payloads that are not an Intent are dropped. A missing extra reads as -1 and
                // matches no case.
                if (!(msg instanceof Intent))
                    return;

                int noticeType = ((Intent) msg).getIntExtra("nofince", -1);

                switch (noticeType) {
                    case 171://Signature
                        String textSing = UserProfileDao.loadTextByType(1);
                        // A profile without a voice object gets an empty one so that body can be
                        // stored.
                        if (userInfo.voice == null)
                            userInfo.voice = new VoiceMessage();
                        userInfo.voice.body = textSing;
                        basicList.setItemContext(2, userInfo.voice.body);
                        break;

                    case 170://刷新别名
                        String aliasField = UserProfileDao.loadNote();
                        //User has just edited name.
                        basicList.setItemContext(1, aliasField);
                        break;

                    case 168://刷新头像
                        //Update userInfo structure.
                        String nickNameText = UserProfileDao.loadRemark(UserSession.userId);
                        // Stored back into userInfo so a later refreshUi loads the same image.
                        userInfo.nickname = nickNameText;
                        ImageLoaderUtil.loadWithType((Context) getBaseActivity(), 2, (ImageView) avatarView,
                                (Object) userInfo.nickname);
                        break;

                    case 172://刷新城市
                        String cityField = UserProfileDao.loadAlias();
                        basicList.setItemContext(3, cityField);
                        break;

                    case 173://刷新年龄
                        basicList.setItemContext(4, UserProfileDao.loadGroup());
                        break;

                    case 176:
                        String previousUrl = UserProfileDao.loadTextByType(3);
                        // Also written to userInfo so that the click handler for row 7 passes the
                        // new text.
                        userInfo.avatarUrl = previousUrl;
                        basicList.setItemContext(7, previousUrl);
                        break;

                    case 174:
                        // Row 5 switches to the examine text without reading any stored value.
                        basicList.setItemContext(5, getResources2().getString(R.string.user_safety_examine));
                        basicList.setItemContextColor(5, UiUtils.getColor(R.color.DCTextContentColor));
                        break;

                    case 182://标签信息
                        // Replaces the whole userInfo with the cached profile, so every later read
                        // of a field comes from this copy.
                        userInfo = ChatCache.getInstance().loadUser(UserSession.userId.longValue(), true);
                        //刷新个性标签
                        if (userInfo.personalityTags != null && userInfo.personalityTags.size() > 0) {
                            basicList.setItemContext(13, joinPersonalityTags());
                        } else {
                            basicList.setItemContext(13, getResources2().getString(R.string.userinfo_edit_not_set));
                        }
                        break;
                    case 175://爱好
                        String userTagField = UserProfileDao.loadTextByType(2);
                        userInfo.userTagsJson = userTagField;

                        // Parsed again from the new JSON; an empty result leaves row 6 unchanged.
                        ArrayList<String> tagArray = userInfo.parseUserTags();

                        if (tagArray != null && tagArray.size() > 0)
                            basicList.setItemContext(6, tagArray.get(0));//爱好
                        break;
                }
            }
        });
        super.registerListener(registry);
    }
}

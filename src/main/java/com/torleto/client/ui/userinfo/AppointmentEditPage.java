/*
 * Shows the user's appointment profile in a list: job, height, weight, income, car info, and bust
 * for member type 2. Height, weight, income and bust are saved straight from wheel pickers. Values
 * come from UserProfileDao.loadGift, and option lists come from UserInfoOptions. Job and car rows
 * open other views, and a channel-184 subscriber reloads those two rows when an Intent with
 * "nofince" 177 arrives. Each picker records its value and sets pendingField, then starts an
 * EventDispatcher. Its callback, responseListener, reads pendingField to build the request and to
 * update the matching row after success.
 */
package com.torleto.client.ui.userinfo;

import android.content.Intent;
import android.view.View;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.data.options.UserInfoOptions;
import com.torleto.client.storage.OccupationCache;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.service.UserApi;
import com.torleto.client.model.AttachmentInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.model.TextStyle;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.client.widget.layout.SettingListView;
import com.torleto.client.widget.wheelpick.OptionPicker;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AppointmentEditPage extends BaseDialogPresenter {

    /**
     * Working copies of the profile values. A picker overwrites its field before submitting, while
     * the row text is rewritten only after a successful reply.
     */
    UserDetail userInfo = null;
    private String jobDetail = "";
    private long jobId = 0;
    private int heightCm = 0;
    /**
     * Kilograms, derived from a stored half-kilogram count and doubled again when sent.
     */
    private double weightKg = 0;
    private int incomeIndex = 0;
    private String carInfo = "";
    /**
     * bustSize 0 and a zero bustCup stand for not disclosed. The cup is the first character of the
     * chosen cup option.
     */
    private int bustSize = 0;
    private char bustCup;

    SettingListView settingList;
    ToastBuilder loadingDialog;

    private OptionPicker heightPicker;
    private OptionPicker weightPicker;
    private OptionPicker incomePicker;
    private OptionPicker bustPicker;

    private List<Integer> heightOptions = new ArrayList<>();
    private List<Double> weightOptions = new ArrayList<>();
    private List<String> incomeOptions = new ArrayList<>();
    private List<String> bustSizeOptions = new ArrayList<>();
    private List<String> bustCupOptions = new ArrayList<>();

    /**
     * Initial wheel indexes used when nothing is stored yet. Otherwise they are recomputed from
     * the stored value each time a picker is built.
     */
    private int heightStart = 110;
    private int weightStart = 50;

    /**
     * Which field the current submit is for: 1 height, 2 weight, 3 income, 7 bust. It is set by a
     * picker callback before dispatch. responseListener reads it when building the request and
     * again when refreshing the row, so it must not change between the two.
     */
    private int pendingField = 0;
    /**
     * Receives row taps keyed by TextStyle id. Rows 1 and 5 open separate views, whose changes
     * come back through the channel-184 subscriber. The other rows build a new picker on each tap,
     * so its initial selection uses the latest values, then show it.
     */
    IntEventCallback pipeListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int code, Object data) {
            switch (code) {
                case 1:
                    ViewNavigator.getInstance().startView(ViewType.VUserJob, getBaseActivity(), null);
                    break;
                case 2:
                    showHeightPicker();
                    heightPicker.show();
                    break;
                case 3:
                    showWeightPicker();
                    weightPicker.show();
                    break;
                case 4:
                    showIncomePicker();
                    incomePicker.show();
                    break;
                case 5:
                    ViewNavigator.getInstance().startView(ViewType.VUserCarInfo, getBaseActivity(), null);
                    break;
                case 6:
                    showBustPicker();
                    bustPicker.show();
                    break;
            }
        }
    };

    public AppointmentEditPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object object) {
        // finish() does not end this method, so the setup below still runs.
        if (!checkPermission(1)) {
            getBaseActivity().finish();
        }

        // Inflate before any lookup. initViews must come before loadData, which writes into
        // settingList rows.
        inflateLayout(R.layout.view_user_update_appointment);
        initViews();
        loadData();
        bindListeners();
        registerPipingListener();
    }

    private void initViews() {
        settingList = (SettingListView) findView(R.id.ui_userinfo_list);
        settingList.lastLineHidden = false;
        settingList.itemListener = pipeListener;
        ArrayList<TextStyle> items = new ArrayList<>(8);
        items.add(new TextStyle(1, getResources2().getString(R.string.userinfo_appointment_job), 0, false));
        items.add(new TextStyle(2, getResources2().getString(R.string.userinfo_appointment_height), 0, false));
        items.add(new TextStyle(3, getResources2().getString(R.string.userinfo_appointment_weight), 0, false));
        items.add(new TextStyle(4, getResources2().getString(R.string.userinfo_appointment_income), 0, false));
        items.add(new TextStyle(5, getResources2().getString(R.string.userinfo_appointment_carinfo), 0, false));
        // The bust row is only added for a woman (sex 2). loadData still sets text
        // for row 6 either way.
        if (ChatCache.getInstance().loadUser(UserSession.userId, true).memberType == 2) {
            items.add(new TextStyle(6, getResources2().getString(R.string.userinfo_appointment_bust), 0, false));
        }
        settingList.setItems(items, 1);
    }

    private void loadData() {
        userInfo = UserProfileDao.loadGift();
        // UserDetail fields map as they stand: tagJson is the job detail, flags the job id,
        // tagCount the height in cm, groupId the half-kilogram weight count, blockState the income
        // index, extraInfo the car info, rateLevel the bust size and genderCode the cup. For
        // example, groupId 121 gives 60.5 kg.
        jobDetail = userInfo.tagJson;
        jobId = userInfo.flags;
        heightCm = userInfo.tagCount;
        // weight is kept in half-kilogram units
        weightKg = userInfo.groupId / 2.0;
        incomeIndex = userInfo.blockState;
        carInfo = userInfo.extraInfo;
        bustSize = userInfo.rateLevel;
        bustCup = userInfo.genderCode;
        // These lists feed the pickers and turn stored indexes into text. incomeOptions is indexed
        // by incomeIndex, and the two bust lists by picker positions.
        UserInfoOptions options = new UserInfoOptions();
        heightOptions.addAll(options.getIntegerRangeOptions());
        weightOptions.addAll(options.getDecimalRangeOptions());
        incomeOptions.addAll(options.getRevenueOptions());
        bustSizeOptions.addAll(options.getAgeOptions());
        bustCupOptions.addAll(options.getSexCupOptions());

        // A job id above 0 is looked up in OccupationCache. If that entry has a serverId above 0,
        // the parent's title goes in front, giving "parent job detail". An id not found in the
        // cache shows as not set.
        if (jobId > 0) {
            AttachmentInfo jobInfo = OccupationCache.findById(String.valueOf(jobId));
            if (jobInfo != null) {
                String parentJobName = "";
                if (jobInfo.serverId > 0) {
                    parentJobName = OccupationCache.findById(String.valueOf(jobInfo.serverId)).title + " ";
                }
                settingList.setItemContext(1, parentJobName + jobInfo.title + " " + jobDetail);
            } else {
                settingList.setItemContext(1, getResources2().getString(R.string.userinfo_edit_not_set));
            }
        } else {
            settingList.setItemContext(1, getResources2().getString(R.string.userinfo_edit_not_set));
        }
        if (heightCm > 0) {
            settingList.setItemContext(2, heightCm + "CM");
        } else {
            settingList.setItemContext(2, getResources2().getString(R.string.userinfo_edit_not_set));
        }
        if (weightKg > 0) {
            settingList.setItemContext(3, weightKg + "KG");
        } else {
            settingList.setItemContext(3, getResources2().getString(R.string.userinfo_edit_not_set));
        }
        // Income index 0 shows the secrecy text, and any other index shows the matching option.
        if (incomeIndex > 0) {
            settingList.setItemContext(4, incomeOptions.get(incomeIndex));
        } else {
            settingList.setItemContext(4, getResources2().getString(R.string.userinfo_edit_secrecy));
        }
        if (!StringUtils.isEmptySafe(carInfo)){
            settingList.setItemContext(5, carInfo);
        } else {
            settingList.setItemContext(5, getResources2().getString(R.string.userinfo_edit_not_set));
        }
        // Bust text is "size,cup杯", with the secrecy text in place of a missing part. Size 85 with
        // cup 'B' gives "85,B杯".
        String content = "";
        if (bustSize == 0 && bustCup == '0') {
            content = getResources2().getString(R.string.userinfo_edit_secrecy);
        } else {
            if (bustSize > 0) {
                content += bustSize;
            } else {
                content += getResources2().getString(R.string.userinfo_edit_secrecy);
            }
            if (bustCup != 0) {
                content += "," + bustCup + "杯";
            } else {
                content += "," + getResources2().getString(R.string.userinfo_edit_secrecy);
            }
        }
        settingList.setItemContext(6, content);
    }

    private void bindListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                }
            }
        };
        // Only back is bound here, because each value is saved as soon as its picker choice is
        // made.
        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
    }

    private void showHeightPicker() {
        // The wheel index is heightCm - 50, so a stored 170 cm opens the picker at index 120.
        if (heightCm > 0) {
            heightStart = heightCm - 50;
        }
        heightPicker = new OptionPicker.OptionPickerBuilder(getBaseActivity(), new OptionPicker.OptionPickListener() {
            @Override
            public void onOptionSelected(int options1, int option2, int options3, View v) {
                // Picking stores the value and submits at once. Without a network the value stays
                // in heightCm, but nothing is sent and the row is unchanged.
                heightCm = heightOptions.get(options1);
                pendingField = 1;
                if (NetworkState.isNetworkReady()) {
                    showLoading();

                    EventDispatcher dispatcher = new EventDispatcher();
                    dispatcher.setCallbacks(responseListener, responseListener);
                    dispatcher.dispatchDeferred();
                } else {
                    UiUtils.showNetworkSettingsDialog(getBaseActivity());
                }
            }
        }).setCyclic(true).setDividerColor(R.color.userinfo_item_line).setTextSize(21).setSelectedIndex(heightStart).setLabels(getResources2().getString(R.string.userinfo_appointment_weight_cm), getResources2().getString(R.string.userinfo_appointment_weight_cm), getResources2().getString(R.string.userinfo_appointment_weight_cm)).setTextColor(1073741824).setDismissListener(null).build();
        heightPicker.setPickerData(heightOptions);
    }

    private void showWeightPicker() {
        if (weightKg > 0) {
            // The index is twice the kilograms minus 50, so 60.5 kg opens at 121 - 50 = 71.
            weightStart = (int)(weightKg * 2.0 - 50.0);
        }
        weightPicker = new OptionPicker.OptionPickerBuilder(getBaseActivity(), new OptionPicker.OptionPickListener() {
            @Override
            public void onOptionSelected(int options1, int option2, int options3, View v) {
                weightKg = weightOptions.get(options1);
                pendingField = 2;
                if (NetworkState.isNetworkReady()) {
                    showLoading();

                    EventDispatcher dispatcher = new EventDispatcher();
                    dispatcher.setCallbacks(responseListener, responseListener);
                    dispatcher.dispatchDeferred();
                } else {
                    UiUtils.showNetworkSettingsDialog(getBaseActivity());
                }
            }
        }).setCyclic(true).setDividerColor(R.color.userinfo_item_line).setTextSize(21).setSelectedIndex(weightStart).setLabels(getResources2().getString(R.string.userinfo_appointment_weight_kg), getResources2().getString(R.string.userinfo_appointment_weight_kg), getResources2().getString(R.string.userinfo_appointment_weight_kg)).setTextColor(1073741824).setDismissListener(null).build();

        weightPicker.setPickerData(weightOptions);
    }

    private void showIncomePicker() {
        incomePicker = new OptionPicker.OptionPickerBuilder(getBaseActivity(), new OptionPicker.OptionPickListener() {
            @Override
            public void onOptionSelected(int options1, int option2, int options3, View v) {
                // The picker position itself becomes incomeIndex and is sent as is. The picker
                // opens at the current incomeIndex.
                incomeIndex = options1;
                pendingField = 3;
                if (NetworkState.isNetworkReady()) {
                    showLoading();

                    EventDispatcher dispatcher = new EventDispatcher();
                    dispatcher.setCallbacks(responseListener, responseListener);
                    dispatcher.dispatchDeferred();
                } else {
                    UiUtils.showNetworkSettingsDialog(getBaseActivity());
                }
            }
        }).setCyclic(true).setDividerColor(R.color.userinfo_item_line).setTextSize(21).setSelectedIndex(incomeIndex).setTextColor(1073741824).setDismissListener(null).build();

        incomePicker.setPickerData(incomeOptions);
    }

    private void showBustPicker() {
        // Two columns, sizes and cups, built with selection (0, 0) rather than the current values.
        bustPicker = new OptionPicker.OptionPickerBuilder(getBaseActivity(), new OptionPicker.OptionPickListener() {
            @Override
            public void onOptionSelected(int options1, int option2, int options3, View v) {
                // the first entry of each column means "not disclosed"
                if (options1 == 0) {
                    bustSize = 0;
                } else {
                    // Any size entry past position 0 must be numeric text for parseInt.
                    bustSize = Integer.parseInt(bustSizeOptions.get(options1));
                }
                if (option2 == 0) {
                    bustCup = 0;
                } else {
                    bustCup = bustCupOptions.get(option2).charAt(0);
                }
                pendingField = 7;
                if (NetworkState.isNetworkReady()) {
                    showLoading();

                    EventDispatcher dispatcher = new EventDispatcher();
                    dispatcher.setCallbacks(responseListener, responseListener);
                    dispatcher.dispatchDeferred();
                } else {
                    UiUtils.showNetworkSettingsDialog(getBaseActivity());
                }
            }
        }).setCyclic(true).setDividerColor(R.color.userinfo_item_line).setTextSize(21).setSelectedOptions(0, 0).setTextColor(1073741824).setDismissListener(null).build();

        bustPicker.setPickerData(bustSizeOptions, bustCupOptions, null);
    }

    private EventCallback responseListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            // Builds the request for pendingField: height and income go as their values, weight as
            // twice the kilograms, and bust through setGender with size and cup.
            if (!msg.sticky) {
                EventMessage request = null;
                switch (pendingField){
                    case 1:
                        request = UserApi.updateMetric(1, heightCm);
                        break;
                    case 2:
                        request = UserApi.updateMetric(2, (int)(weightKg * 2));
                        break;
                    case 3:
                        request = UserApi.updateMetric(3, incomeIndex);
                        break;
                    case 7:
                        request = UserApi.setGender(bustSize, bustCup);
                        break;
                }
                msg.getDispatcher().enqueue(request);

                msg.getDispatcher().sendToHandler();
            } else {
                // Sticky call carries the reply. getFirst false shows getSecond as the error tip.
                // true shows success, posts extra 177 on channel 184 and rewrites only the row for
                // pendingField.
                loadingDialog.dismiss();
                if (msg.getFirst() != null) {
                    if (msg.getFirst().equals(false)) {
                        DialogHelper.showTip(getBaseActivity(), msg.getSecond().toString());
                    } else if (msg.getFirst().equals(true)) {
                        DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.update_ok));
                        Intent intent = new Intent();
                        // This notice also reaches this page's own channel-184 subscriber, which
                        // then reloads the job and car rows from UserProfileDao.
                        intent.putExtra("nofince", 177);
                        EventBus.getDefault().postTo(184, intent);
                        switch (pendingField){
                            case 1:
                                settingList.setItemContext(2, heightCm + getResources2().getString(R.string.userinfo_appointment_weight_cm));
                                break;
                            case 2:
                                settingList.setItemContext(3, weightKg + getResources2().getString(R.string.userinfo_appointment_weight_kg));
                                break;
                            case 3:
                                settingList.setItemContext(4, incomeOptions.get(incomeIndex));
                                break;
                            case 7:
                                String content = "";
                                // Formats the bust text from the values just sent, using the
                                // secrecy text for a part left undisclosed.
                                if (bustSize == 0 && bustCup == (char)0) {
                                    content = getResources2().getString(R.string.userinfo_edit_secrecy);
                                } else {
                                    if (bustSize > 0) {
                                        content += bustSize;
                                    } else {
                                        content += getResources2().getString(R.string.userinfo_edit_secrecy);
                                    }
                                    if (bustCup != 0) {
                                        content += "," + bustCup + "杯";
                                    } else {
                                        content += "," + getResources2().getString(R.string.userinfo_edit_secrecy);
                                    }
                                }
                                settingList.setItemContext(6, content);
                                break;
                        }
                    }
                }
            }
        }
    };

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ToastBuilder(getBaseActivity(), false);
            loadingDialog.setIconType(DialogsIco.LoadIng);
            loadingDialog.setText3(getResources2().getString(R.string.talk_loading));
        }
        loadingDialog.showForSeconds(0);
    }

    /**
     * Acts only on an Intent whose "nofince" extra is 177. It reloads the profile so job and car
     * info edited in other views show here. With no job id, the job row shows tagJson directly.
     * Only carInfo among the working fields is refreshed. The registry is handed to
     * registerListener.
     */
    private void registerPipingListener() {
        SubscriptionRegistry registry = new SubscriptionRegistry();
        registry.subscribe(184, new IdEventCallback() {
            @Override
            public void onEvent(Integer key, Object object1, Object object2) {
                if (object1 instanceof Intent) {
                    if (((Intent) object1).getIntExtra("nofince", -1)  == 177) {
                        userInfo = UserProfileDao.loadGift();
                        if (userInfo.flags > 0) {
                            AttachmentInfo jobInfo = OccupationCache.findById(String.valueOf(userInfo.flags));
                            if (jobInfo != null) {
                                String parentJobName = "";
                                if (jobInfo.serverId > 0) {
                                    parentJobName = OccupationCache.findById(String.valueOf(jobInfo.serverId)).title + " ";
                                }
                                settingList.setItemContext(1, parentJobName + jobInfo.title + " " + userInfo.tagJson);
                            } else {
                                settingList.setItemContext(1, getResources2().getString(R.string.userinfo_edit_not_set));
                            }
                        } else {
                            settingList.setItemContext(1, userInfo.tagJson);
                        }
                        if (!StringUtils.isEmptySafe(userInfo.extraInfo)){
                            carInfo = userInfo.extraInfo;
                            settingList.setItemContext(5, userInfo.extraInfo);
                        } else {
                            settingList.setItemContext(5, getResources2().getString(R.string.userinfo_edit_not_set));
                        }
                    }
                }
            }
        });
        registerListener(registry);
    }

    @Override
    public void destroy() {
        // Dismisses a loading dialog still on screen from a pending submit before the base
        // teardown runs.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        super.destroy();

    }
}

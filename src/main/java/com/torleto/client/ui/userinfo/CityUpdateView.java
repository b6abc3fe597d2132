/*
 * Shows a one-row settings list where the user picks a city and then submits it to the server.
 * bindData builds the layout, fills the row from the stored alias or a hint, and wires the row and
 * the title-bar buttons. Tapping the row opens CitySelect for a result under request code 181, and
 * onActivityResult keeps the chosen id, name and id path in fields that the next open and the
 * submit read. Submitting with a nonzero cityId runs cityEventListener through an EventDispatcher:
 * the non-sticky call queues the request, and the sticky call hides the loading toast and then
 * either shows the error or notifies bus channels and closes.
 */
package com.torleto.client.ui.userinfo;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.storage.CityStore;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.TextStyle;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.ui.activity.util.CitySelect;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.client.widget.layout.SettingListView;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.StringUtils;

import java.util.ArrayList;

public class CityUpdateView extends BaseDialogPresenter {

    SettingListView cityList;
    private TextView cityView;
    private String cityName;
    /**
     * Zero means no city was picked on this screen, and submitCity then only closes with the
     * success tip.
     */
    private long cityId;
    /**
     * Id path from the last successful pick, passed back to CitySelect on the next open; null
     * until then.
     */
    private ArrayList<String> cityIdPath = null;
    /**
     * Built lazily by showLoading and reused; dismissed on the sticky result and in destroy.
     */
    ToastBuilder loadingDialog;
    public CityUpdateView(BaseActivity activity) {
        super(activity);
        this.cityId = 0;
    }

    @Override
    public void bindData(Object o) {
        // Check code 1 gates the screen; on failure the host activity is asked to finish.
        if (!checkPermission(1)) {
            getBaseActivity().finish();
        }
        inflateLayout(R.layout.view_user_update_cityorage);
        initView();
        loadCityName();
        bindClickListeners();
    }

    private void initView() {
        cityView = (TextView) findView(R.id.bar_title_text);
        cityView.setText(getResources2().getString(R.string.userinfo_edit_city));
        cityList = (SettingListView) findView(R.id.ui_update_list);
        cityList.lastLineHidden = false;
        cityList.itemListener = itemListener;
        ArrayList<TextStyle> items = new ArrayList<>(1);
        // Row key 1 is the only row, and both itemListener and setItemContext address it by that
        // key.
        items.add(new TextStyle(1, getResources2().getString(R.string.userinfo_edit_city),0, false));
        cityList.setItems(items, 1);
    }

    private void loadCityName() {
        // The local shadows the field, so the field cityName stays unset until a new pick; a null
        // or empty alias shows the hint instead.
        String cityName = UserProfileDao.loadAlias();
        if (!StringUtils.isEmptySafe(cityName)) {
            cityList.setItemContext(1,cityName);
        }else {
            cityList.setItemContext(1,getResources2().getString(R.string.userinfo_edit_city_hint));
        }
    }

    IntEventCallback itemListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int code, Object param) {
            // Any tap on row key 1 opens the city picker.
            if (code == 1) {
                openCitySelect();
            }
        }
    };

    private void bindClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                    case R.id.bar_title_action_ok:
                        // Without a network no request is attempted and only the default prompt is
                        // shown.
                        if (com.torleto.platform.account.NetworkState.isNetworkReady()) {
                            submitCity();
                        } else {
                            com.torleto.client.tools.UiUtils.showNetworkPromptDefault(getBaseActivity());
                        }
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        findView(R.id.bar_title_action_ok).setOnClickListener(clickListener);
    }

    /**
     * 打开选择城市
     */
    private void openCitySelect() {
        Intent intent = new Intent();
        // The first open sends no id path; later opens pass back the last pick.
        if (cityIdPath != null) {
            intent.putStringArrayListExtra("idPath", cityIdPath);
        }
        intent.putExtra("path", 2);
        // Request code 181 must match the check in onActivityResult for the pick to be read.
        ViewNavigator.getInstance().startClassForResult(CitySelect.class, getBaseActivity(), intent, 181);
    }

    private void submitCity() {
        // An unchanged city closes the screen with the success tip and sends nothing.
        if (cityId != 0) {
            showLoading();
            EventDispatcher dispatcher = new EventDispatcher();
            // The listener is set for both callbacks: its non-sticky call queues the request and
            // hands it to the handler, and its sticky call carries the result.
            dispatcher.setCallbacks(cityEventListener, cityEventListener);
            dispatcher.dispatchDeferred();
        } else {
            DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.update_ok));
            getBaseActivity().finish();
        }
    }
    private EventCallback cityEventListener=new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            if (!event.sticky){
                // Builds the update message from the picked id and name.
                EventMessage eventMessage=UserApi.setLikeState(cityId, cityName);
                event.getDispatcher().enqueue(eventMessage);
                event.getDispatcher().sendToHandler();
            }else {
                loadingDialog.dismiss();
                // The first value is the success flag and the second the error text; a null flag
                // leaves the screen open with only the toast dismissed.
                if (event.getFirst() != null) {
                    if (event.getFirst().equals(false)) {
                        DialogHelper.showTip(getBaseActivity(), event.getSecond().toString());
                    } else if (event.getFirst().equals(true)) {
                        // On success three channels are notified before the tip and finish;
                        // UserCardUpdateView subscribes to channel 184 and switches on the same
                        // nofince extra.
                        Intent intent = new Intent();
                        intent.putExtra("nofince", 172);
                        EventBus.getDefault().postTo(184, intent);

                        Intent intent1 = new Intent();
                        intent1.putExtra("nofince", 170);
                        EventBus.getDefault().postTo(189, intent1);

                        Intent intent2 = new Intent();
                        intent2.putExtra("nofince", 172);
                        EventBus.getDefault().postTo(172, intent2);
                        DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.update_ok));

                        getBaseActivity().finish();
                    }
                }
            }

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK; other results go to the base class, while an OK result with
        // another request code is dropped.
        if (resultCode == -1) {
            if (requestCode == 181) {
                if (data != null) {
                    cityId = data.getLongExtra("id", 0);
                    // Keeps the second part of the city extra split on "-", e.g. "A-B" gives "B".
                    cityName = data.getStringExtra("city").split("-")[1];
                    if (cityName != null && cityId > 0) {
                        // The row shows the parent name from CityStore plus the picked name, and
                        // the id path is saved only when both checks pass.
                        String parentName = CityStore.getParentCityName(cityId);
                        cityList.setItemContext(1,parentName + " " +cityName );
                        cityIdPath = data.getStringArrayListExtra("idPath");
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ToastBuilder(getBaseActivity(),false);
            loadingDialog.setIconType(DialogsIco.LoadIng);
            loadingDialog.setText3(getResources2().getString(R.string.talk_loading));
        }
        // Shown with 0 seconds and closed explicitly on the result or in destroy.
        loadingDialog.showForSeconds(0);
    }

    @Override
    public void destroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.destroy();

    }
}

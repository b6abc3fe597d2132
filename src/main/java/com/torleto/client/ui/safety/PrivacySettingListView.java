/*
 * Shows a list of four privacy entries and, when one is tapped, opens the VUserPrivacy view with
 * the entry's id as the intent type. bindData inflates the layout, fills the list and wires the
 * back button, in that order, because both of the later steps look up views in the inflated
 * layout.
 */
package com.torleto.client.ui.safety;

import android.view.View;

import com.raldedor.packet.R;
import com.torleto.client.model.TextStyle;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.layout.SettingListView;
import com.torleto.platform.events.IntEventCallback;

import java.util.ArrayList;

/**
 * 隐私设置
 */
public class PrivacySettingListView extends BaseUiView {
    SettingListView settingList;

    /**
     * Cases 1 to 4 match the ids given to the four TextStyle items in initList, and each id goes
     * unchanged to typeOnlyIntent; any other event type does nothing.
     */
    IntEventCallback itemListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int eventType, Object eventDate) {
            switch (eventType) {
                case 1:
                    ViewNavigator.getInstance().startView(ViewType.VUserPrivacy, getBaseActivity(), IntentFactory.typeOnlyIntent(1));
                    break;
                case 2:
                    ViewNavigator.getInstance().startView(ViewType.VUserPrivacy, getBaseActivity(), IntentFactory.typeOnlyIntent(2));
                    break;
                case 3:
                    ViewNavigator.getInstance().startView(ViewType.VUserPrivacy, getBaseActivity(), IntentFactory.typeOnlyIntent(3));
                    break;
                case 4:
                    ViewNavigator.getInstance().startView(ViewType.VUserPrivacy, getBaseActivity(), IntentFactory.typeOnlyIntent(4));
                    break;
            }
        }
    };

    public PrivacySettingListView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object data) {
        // A failed checkPermission(1) asks the hosting activity to finish.
        if (!this.checkPermission(1)) {
            getBaseActivity().finish();
        }

        inflateLayout(R.layout.view_setting_privacy_list);

        initList();
        bindBackButton();
    }

    private void initList() {
        settingList = (SettingListView) findView(R.id.ui_setting_privacy_list);
        settingList.lastLineHidden = false;
        settingList.itemListener = itemListener;
        ArrayList<TextStyle> items = new ArrayList<>(3);
        // The first TextStyle argument is the id that itemListener switches on; the other
        // arguments are the same for every item.
        items.add(new TextStyle(1, getResources2().getString(R.string.privacy_blacklist), 0, false));  // 黑名单
        items.add(new TextStyle(2, getResources2().getString(R.string.privacy_ta_nolook_me_dynamic), 0, false));  // 不准Ta看我的动态
        items.add(new TextStyle(3, getResources2().getString(R.string.privacy_nolook_ta_dynamic), 0, false));  // 不看Ta的动态
        items.add(new TextStyle(4, getResources2().getString(R.string.privacy_no_disturb), 0, false));  //免打扰
        settingList.setItems(items, 1);
    }

    private void bindBackButton() {
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.bar_title_action_back) {
                    getBaseActivity().finish();
                }
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(backListener);
    }
}

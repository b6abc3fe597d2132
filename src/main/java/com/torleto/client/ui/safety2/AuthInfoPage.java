/*
 * Shows the current user's real-name verification status and a commit button that opens the photo
 * submission view. bindData checks permission, inflates the layout, fills the status text from the
 * cached profile's memberType and the cached AuthInfo, and starts a server fetch through an
 * EventDispatcher only when no AuthInfo is cached. Results reach the views through uiHandler. A
 * subscription on event id 191 sets value11 to 2 when an Intent with nofince 170 arrives, so the
 * button switches to the examining state without a reload.
 */
package com.torleto.client.ui.safety2;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.storage.UserInfoDao;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.user.AuthInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;

import java.net.HttpURLConnection;

/**
 * 用户实名认证首页
 */
public class AuthInfoPage extends BaseUiView {
    private TextView statusText, detailText;
    private TextView commitButton;
    RelativeLayout idCardLayout, facePhotoLayout;

    /**
     * Either the stored record or the fetched one. updateCommitButton reads its value11, and while
     * it is null the button is left as laid out.
     */
    private AuthInfo authInfo;

    /**
     * Passed as both dispatcher callbacks in requestAuthInfo. The non-sticky branch does the
     * network fetch, and the sticky branch reads first as the success flag and second as the
     * AuthInfo or the error text.
     */
    private EventCallback authListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            // 在子线程
            if (!event.sticky) {
                EventMessage message = UserApi.fetchSelfInfo();
                // A non-null second value means data came back, so the message is queued on the
                // same dispatcher and sent to its handler for the sticky branch.
                if (message.getSecond() != null) {
                    event.getDispatcher().enqueue(message);
                    event.getDispatcher().sendToHandler();
                } else if (message.getThird() != null && message.getThird().equals(HttpURLConnection.HTTP_NOT_MODIFIED)) {
                    if(authInfo == null) {
                        uiHandler.sendEmptyMessage(1);
                    }
                }
            } else {
                if (event.getFirst() != null) {
                    if (event.getFirst().equals(false)) {
                        DialogHelper.showTip(getBaseActivity(), event.getSecond().toString());
                    } else if (event.getFirst().equals(true)) {
                        // The record is stored before message 0 is sent, because
                        // updateCommitButton reads the field and not the message.
                        authInfo = (AuthInfo) event.getSecond();
                        uiHandler.sendEmptyMessage(0);
                    }
                }
            }
        }
    };


    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 re-evaluates the commit button. Message 1 shows the edit error tip and
            // finishes the activity.
            switch (msg.what) {
                case 0:
                    updateCommitButton();
                    break;

                case 1:
                    DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.userinfo_edit_error));
                    getBaseActivity().finish();
                    break;
            }
        }
    };

    public AuthInfoPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object obj) {
        // Without permission 1 the activity closes before the layout is inflated, so none of the
        // view fields are set.
        if (!checkPermission(1)) {
            getBaseActivity().finish();
            return;
        }

        inflateLayout(R.layout.view_user_authentication);

        // Views must be found first, because loadAuthStatus and setClickListeners both write to
        // them.
        findViews();
        loadAuthStatus();
        setClickListeners();

        registerPipeEvents();
    }

    private void findViews() {
        statusText = (TextView) findView(R.id.user_authentication_line_1_1);
        detailText = (TextView) findView(R.id.user_authentication_line_3_2);

        idCardLayout = (RelativeLayout) findView(R.id.layout_item_4);
        facePhotoLayout = (RelativeLayout) findView(R.id.layout_item_5);

        commitButton = (TextView) findView(R.id.commit);
    }

    private void loadAuthStatus() {
        UserDetail userDetail = UserProfileDao.loadProfileOptional(UserSession.userId, true);
        // Only when nothing is stored locally does requestAuthInfo start a fetch. The fetch sets
        // authInfo later and refreshes the button through message 0.
        authInfo = UserInfoDao.loadPlayerInfo(UserSession.userId);
        if (authInfo == null) {
            requestAuthInfo();
        }

        // memberType 2 shows the line_1_1_0 and line_3_2_1 texts and the ID card row. The face
        // photo row also shows only when ConfigStore.getWindow() returns 1. Any other memberType
        // hides both rows.
        if (userDetail.memberType == 2) {
            statusText.setText(getResources2().getString(R.string.user_authentication_line_1_1_0));
            detailText.setText(getResources2().getString(R.string.user_authentication_line_3_2_1));

            idCardLayout.setVisibility(View.VISIBLE);
            if (ConfigStore.getWindow() == 1) {
                facePhotoLayout.setVisibility(View.VISIBLE);
            } else {
                facePhotoLayout.setVisibility(View.GONE);
            }
        } else {
            statusText.setText(getResources2().getString(R.string.user_authentication_line_1_1_1));
            detailText.setText(getResources2().getString(R.string.user_authentication_line_3_2_2));
            idCardLayout.setVisibility(View.GONE);
            facePhotoLayout.setVisibility(View.GONE);
        }
        // This runs with whatever is cached, and it returns early when nothing is.
        updateCommitButton();
    }

    private void setClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;

                    case R.id.commit:
                        ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthenticationPhoto, getBaseActivity(), null);
                        break;
                }
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        commitButton.setOnClickListener(clickListener);
    }

    private void updateCommitButton() {
        if (authInfo == null || authInfo == null) {
            return;
        }

        // The value11 mapping is: 0 makes the button visible, 1 hides it, and 2 makes it visible
        // but disabled with the examining text. Other values leave it unchanged. Nothing here
        // re-enables the button after state 2.
        if (authInfo.value11 == 0) {
            commitButton.setVisibility(View.VISIBLE);
        } else if (authInfo.value11 == 1) {
            commitButton.setVisibility(View.GONE);
        } else if (authInfo.value11 == 2) {
            commitButton.setVisibility(View.VISIBLE);
            commitButton.setEnabled(false);
            commitButton.setText(R.string.user_safety_examine);
        }
    }

    private void requestAuthInfo() {
        // A fresh dispatcher is used for each request. authListener fills both callback slots, so
        // one object handles the fetch stage and the result stage.
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(authListener, authListener);
        dispatcher.dispatchDeferred();
    }

    /**
     * 接收实名认证状态变更通知
     */
    private void registerPipeEvents() {
        SubscriptionRegistry registry = new SubscriptionRegistry();
        // AuthPhotoPage's success handler posts to id 191 with an Intent whose nofince extra is
        // 170.
        registry.subscribe(191, new IdEventCallback() {
            @Override
            public void onEvent(Integer notID, Object obj, Object obj2) {
                if (obj instanceof Intent) {
                    Intent i = (Intent) obj;
                    int nofinceActivity = i.getIntExtra("nofince", -1);
                    // The update applies only to an existing record. If authInfo is still null,
                    // the notification is dropped and the button keeps its state.
                    if (nofinceActivity == 170 && authInfo != null) {
                        authInfo.value11 = 2;
                        updateCommitButton();
                    }
                }
            }
        });
        super.registerListener(registry);
    }
}

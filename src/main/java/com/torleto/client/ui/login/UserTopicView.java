/*
 * Lists the topics of the user whose id arrives in the intent extra "content", and lets the owner
 * create new ones. bindData reads that id and closes the activity when it is 0, or when the owner
 * fails checkPermission(1). It then sets up the views and starts a deferred load of page 0 through
 * DataLoader. The result reaches onTopicsLoaded, which either fills the list or shows the
 * empty-data guide with an owner or visitor message. A tap opens an approved topic, and a long
 * press opens a menu with one entry.
 */
package com.torleto.client.ui.login;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.raldedor.packet.R;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.DialogButton;
import com.torleto.client.model.item.ItemSet;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.service.DataLoader;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.CoterieTopicListView;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.dialog.ListSelectDialog;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class UserTopicView extends BaseDialogPresenter {
    LinearLayout visibilityLayout;
    CoterieTopicListView topicListView;
    EmptyDataDuideUser emptyView;
    Button okButton;
    /**
     * A value of 0 means no id was passed, and bindData then closes the screen.
     */
    long userId=0;

    public UserTopicView(BaseActivity v)
    {
        super(v);
    }

    @Override
    public void bindData(Object o) {
        userId = getBaseActivity().getIntent().getLongExtra("content",0);

        // The permission check applies only when the user is viewing their own topics.
        if(userId == UserSession.userId && !checkPermission(1)){
            getBaseActivity().finish();//Invalid Action.
        }

        inflateLayout(R.layout.view_user_topic);
        // finish() does not stop this method, so initViews and the load still run for id 0.
        if(userId==0)
            getBaseActivity().finish();//Invalid Action.

        initViews();
        initListeners();
        loadTopics();
    }

    private void initViews(){
        visibilityLayout = (LinearLayout) findView(R.id.view_btn_visibility);
        // Visitors do not see the create-topic area.
        if(UserSession.userId!=userId)
            visibilityLayout.setVisibility(View.GONE);
        topicListView = (CoterieTopicListView) findView(R.id.view_label_topic_listview);
        emptyView = (EmptyDataDuideUser) findView(R.id.view_user_list_duide);
        // Links the guide to the list view it stands in for when the list is empty.
        emptyView.setLinkedView(topicListView);
        okButton = (Button) findView(R.id.dialogs_btn_ok);
    }

    private void initListeners(){
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;

                    case R.id.dialogs_btn_ok:
                        // cTopicLevel defaults to -1, which skips the check. Otherwise it is
                        // compared with the gender field of the cached own profile: level 5
                        // against 3 shows the tip and stops, while 3 against 5 opens VCreateTopic.
                        int topicLevel = UserTipsPrefs.getInt("cTopicLevel", -1);
                        if (topicLevel != -1 && topicLevel > ChatCache.getInstance().loadUser(UserSession.userId.longValue(), true).gender){
                            DialogHelper.showTip(getBaseActivity(), UiUtils.formatString(R.string.topic_create_level_not_reached, topicLevel));
                            return;
                        }
                        ViewNavigator.getInstance().startView(ViewType.VCreateTopic, getBaseActivity(), null);
                        break;
                }
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(listener);
        okButton.setOnClickListener(listener);

        topicListView.setOnClickListener(new IntEventCallback() {
            @Override
            public void onIntEvent(int what, Object arg2) {
                // Only event 1 with a TopicInfo payload is handled. A topic with status 0 shows
                // the not-open tip instead of navigating.
                if (what == 1 && arg2 instanceof TopicInfo) {
                    TopicInfo topicInfo = (TopicInfo) arg2;
                    if (topicInfo.status == 0) {
                        DialogHelper.showTip(getBaseActivity(), getBaseActivity().getResources().getString(R.string.coterie_topic_examine_no_open));
                    } else {
                        Intent intent = IntentFactory.topicWithInfoIntent(topicInfo);
                        DeepLinkRouter.navigate(getBaseActivity(), ServerTag.ui_coteric_topic, intent);
                    }
                }
            }
        });

        topicListView.setOnLongClickListener(new IntEventCallback() {
            @Override
            public void onIntEvent(int what, Object topicInfo) {
                // The payload is cast without a type check, so the list must pass a TopicInfo
                // here.
                showTopicMenu((TopicInfo) topicInfo);
            }
        });
    }

    void loadTopics(){
        // Clears the guide before loading so an earlier empty state does not remain on screen.
        emptyView.clear();
        // process chain
        EventDispatcher eventDispatcher = new EventDispatcher();
        // The first callback receives the reply. The second builds the request, calls DataLoader
        // and hands the reply to the dispatcher.
        eventDispatcher.setCallbacks(new EventCallback() {
                                         @Override
                                         public void onEvent(EventMessage msg) {
                                             onTopicsLoaded(msg);
                                         }
                                     },
                new EventCallback() {
                    @Override
                    public void onEvent(EventMessage msg) {
                        PageParamInfo pageParam = new PageParamInfo();
                        pageParam.page = 0;
                        pageParam.id = userId;    //Set the userId of the Page that is currently being viewed.
                        EventMessage eventMessage = DataLoader.loadSummary(pageParam);

                        msg.getDispatcher().enqueue(eventMessage);
                        msg.getDispatcher().sendToHandler();
                    }});

        eventDispatcher.dispatchDeferred();
    }

    void onTopicsLoaded(EventMessage message){

        // A true first value with a non-empty ItemSet fills the list and hides the guide. Anything
        // else, such as a false result or an empty set, falls through to the empty state.
        if((boolean)message.getFirst()){
            ItemSet set = (ItemSet)message.getSecond();
            if(set.size()>0){
                topicListView.setTopics(set.items);
                emptyView.setVisibility(View.GONE);
                return;
            }
        }

        //no data items.
        emptyView.setPadded();
        emptyView.setDuideType(2, false);

        //Check user's uID.
        if(userId == UserSession.userId)
            emptyView.setMessage(R.string.user_topic_list_empty_me);
        else
            emptyView.setMessage(R.string.user_topic_list_empty_ta);
    }

    /**
     * Offers a single delete entry. The topic is stored as the dialog tag so the operate callback
     * can read it back.
     */
    private void showTopicMenu(final TopicInfo topicInfo){
        ArrayList<DialogButton> buttonArray = new ArrayList<>(2);
        buttonArray.add(new DialogButton(1, R.string.menu_del));
        ListSelectDialog dialog = new ListSelectDialog(getBaseActivity());
        dialog.setCanceledOnTouchOutside(true);

        dialog.setTag(topicInfo);
        dialog.setItemsWithOption(buttonArray, true);
        dialog.setOperateListener(new ListSelectDialog.OnOperateListener() {
            @Override
            public void onOperate(int option, ListSelectDialog dialog, Object tag, Object data) {

                TopicInfo topic = (TopicInfo) dialog.getTag();
            }
        });

        dialog.show();
    }
}

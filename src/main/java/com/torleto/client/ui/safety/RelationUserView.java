package com.torleto.client.ui.safety;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.raldedor.packet.R;
import com.torleto.client.model.param.FollowStatusParamInfo;
import com.torleto.client.model.user.FollowState;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;

/**
 * 与某个用户的关系设置: 拉黑、不看Ta的动态、不让Ta看我的动态、隐身、免打扰
 */
public class RelationUserView extends BaseUiView {

    private String userId;
    private Switch blackSwitch;
    private Switch dynamicSwitch;
    private Switch dynamicMeSwitch;
    private Switch invisibleSwitch;
    private Switch disturbSwitch;

    public RelationUserView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object data) {
        if (!this.checkPermission(1)) {
            getBaseActivity().finish();
        }

        inflateLayout(R.layout.view_relation_user);

        // The profile opens this page with the user id as the "content" text.
        userId = getBaseActivity().getIntent().getStringExtra("content");
        blackSwitch = (Switch) findView(R.id.relation_switch_black);
        dynamicSwitch = (Switch) findView(R.id.relation_switch_dynamic);
        dynamicMeSwitch = (Switch) findView(R.id.relation_switch_dynamic_me);
        invisibleSwitch = (Switch) findView(R.id.relation_switch_invisible);
        disturbSwitch = (Switch) findView(R.id.relation_switch_disturb);

        findView(R.id.bar_title_action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().finish();
            }
        });

        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(relationListener, relationListener);
        dispatcher.dispatchDeferred();
    }

    /**
     * The non-sticky pass fetches the user's profile with its relation; the sticky pass shows it
     * and only then attaches the switch listener, so showing it sends nothing.
     */
    private EventCallback relationListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            if (!event.sticky) {
                event.getDispatcher().enqueue(UserApi.fetchUserInfo(Long.parseLong(userId), true));
                event.getDispatcher().sendToHandler();
            } else if (Boolean.TRUE.equals(event.getFirst())) {
                FollowState relation = ((UserDetail) event.getSecond()).relation;
                if (relation != null) {
                    blackSwitch.setChecked(relation.flag3);
                    dynamicSwitch.setChecked(relation.flag5);
                    dynamicMeSwitch.setChecked(relation.flag6);
                    invisibleSwitch.setChecked(relation.flag4);
                    disturbSwitch.setChecked(relation.flag9);
                }
                for (Switch s : new Switch[]{blackSwitch, dynamicSwitch, dynamicMeSwitch, invisibleSwitch, disturbSwitch}) {
                    s.setOnCheckedChangeListener(switchListener);
                }
            } else if (event.getSecond() != null) {
                DialogHelper.showTip(getBaseActivity(), event.getSecond().toString());
            }
        }
    };

    /**
     * Sends the switch's relation to the server; when it fails the tip shows and the switch turns
     * back without sending again.
     */
    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
            final FollowStatusParamInfo param = new FollowStatusParamInfo();
            if (button == blackSwitch) {
                param.markBlack();
            } else if (button == dynamicSwitch) {
                param.markDynamic();
            } else if (button == dynamicMeSwitch) {
                param.markDynamicMe();
            } else if (button == invisibleSwitch) {
                param.markInvisible();
            } else {
                param.markDisturb();
            }
            param.selected = isChecked;
            EventDispatcher dispatcher = new EventDispatcher();
            EventCallback callback = new EventCallback() {
                @Override
                public void onEvent(EventMessage event) {
                    if (!event.sticky) {
                        event.getDispatcher().enqueue(UserApi.updateRelationByTag(userId, param));
                        event.getDispatcher().sendToHandler();
                    } else if (!Boolean.TRUE.equals(event.getFirst())) {
                        DialogHelper.showTip(getBaseActivity(), String.valueOf(event.getSecond()));
                        button.setOnCheckedChangeListener(null);
                        button.setChecked(!isChecked);
                        button.setOnCheckedChangeListener(switchListener);
                    }
                }
            };
            dispatcher.setCallbacks(callback, callback);
            dispatcher.dispatchDeferred();
        }
    };
}

/*
 * Lets the user enter an invitation code and submit it. On a commit tap, the input is trimmed, the
 * button is disabled and a deferred dispatch starts. The same callback handles both passes of that
 * dispatch: the non-sticky pass sends the code through ConfigService.syncTime and queues the
 * result on the dispatcher. The sticky pass reads that result, turns the button back on, and
 * either shows the returned text or confirms, posts to the EventBus and closes the screen.
 */
package com.torleto.client.ui.userinfo;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.service.ConfigService;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.StringUtils;

/**
 * 更新用户邀请码
 */
public class InvitationCodeEditFragment extends BaseUiView {

    private EditText inviteCodeInput;
    private TextView commitButton;

    /**
     * Holds the trimmed text. The click handler sets it before dispatchDeferred, and the
     * callback's request pass reads it, so it must be assigned first.
     */
    private String inviteCode;

    public InvitationCodeEditFragment(BaseActivity context) {
        super(context);
    }

    @Override
    public void bindData(Object params) {

        if (!checkPermission(1)) {
            getBaseActivity().finish();
        }

        inflateLayout(R.layout.view_user_update_invitation_code);

        bindViews();

        bindClicks();
    }

    private void bindViews() {
        inviteCodeInput = (EditText) findView(R.id.et_content);
        commitButton = (TextView) findView(R.id.commit);
    }

    private void bindClicks() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;

                    case R.id.commit:
                        // Disabled before any work so a second tap can't send the same code again.
                        // Each path below turns it back on: at once for blank input, or when the
                        // result arrives.
                        commitButton.setEnabled(false);
                        inviteCode = inviteCodeInput.getText().toString().trim();
                        // Blank or whitespace-only input sends nothing; for example, "   " trims
                        // to "" and only re-enables the button.
                        if (!StringUtils.isEmptySafe(inviteCode)) {
                            EventDispatcher dispatcher = new EventDispatcher();
                            dispatcher.setCallbacks(inviteCallback, inviteCallback);
                            dispatcher.dispatchDeferred();
                        } else {
                            commitButton.setEnabled(true);
                        }
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(listener);
        commitButton.setOnClickListener(listener);
    }

    private EventCallback inviteCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage message) {
            if (!message.sticky) {
                EventMessage result = ConfigService.syncTime(inviteCode, true);
                message.getDispatcher().enqueue(result);
                message.getDispatcher().sendToHandler();
            } else {
                commitButton.setEnabled(true);
                // getFirst is the success flag, and on false getSecond carries the text to show. A
                // null flag leaves only the re-enabled button.
                if (message.getFirst() != null) {
                    if (message.getFirst().equals(false)) {
                        DialogHelper.showTip(getContext(), message.getSecond().toString());
                    } else if (message.getFirst().equals(true)) {
                        DialogHelper.showTipById(getContext(), R.string.share_binding_invitation_code_ok);
                        Intent intent3 = new Intent();
                        intent3.putExtra("nofince", 173);
                        // Posts the intent carrying nofince 173 to EventBus target 175. The 1000
                        // ms delayed finish keeps the confirmation tip visible before the activity
                        // closes.
                        EventBus.getDefault().postTo(175, intent3);
                        getBaseActivity().finishDelayed(1000L);
                    }
                }
            }
        }
    };
}

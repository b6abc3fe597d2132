/*
 * Collects a feedback body and at least one of two contact fields, then submits them in a deferred
 * event, using the submitting flag to ignore repeat taps. getSubmitListener exposes the click
 * handler for a host to attach. Validation runs first; the non-sticky pass sends the request, and
 * the sticky pass closes the loading prompt, shows the outcome, clears the form on success and
 * resets the flag.
 */
package com.torleto.client.ui.system;

import android.view.View;
import android.widget.EditText;

import com.raldedor.packet.R;
import com.torleto.client.api.ApiRequests;
import com.torleto.client.api.ApiResponse;
import com.torleto.client.ui.activity.UiProperty;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.StringUtils;

public class FeedbackPage extends BaseUiView {
    private EditText contactEdit;
    private EditText qqEdit;
    private EditText bodyEdit;
    UiProperty uiProperty;

    public FeedbackPage(UiProperty property) {
        super(property);
        uiProperty = property;
        inflateLayout(R.layout.show_sys_feedback);
        initViews();
    }

    @Override
    public void bindData(Object param) {
    }

    @Override
    public void destroy() {
    }

    private void initViews() {
        contactEdit = (EditText) findView(R.id.user_feedback_contact);
        qqEdit = (EditText) findView(R.id.user_feedback_qq);
        bodyEdit = (EditText) findView(R.id.user_feedback_body);
    }

    /***********************
     ui events
     ***************/
    Object submitting = false;
    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // The body is required; focus moves to it so the user can type straight away.
            if (StringUtils.isEmptySafe(bodyEdit.getText().toString())) {
                uiProperty.showMessageRes(R.string.user_feedback_body_error);
                bodyEdit.requestFocus();
                return;
            }
            // At least one contact field must be non-blank after trimming. For example, "  " in
            // both fields fails.
            if (qqEdit.getText().toString().trim().length() <= 0 && contactEdit.getText().toString().trim().length() <= 0) {
                uiProperty.showMessageRes(R.string.user_feedback_contact_empty);
                qqEdit.requestFocus();
                return;
            }
            // The flag is checked and set inside one block, so a tap that arrives while a
            // submission is pending returns early; the sticky pass sets it back to false.
            synchronized (submitting) {
                if ((Boolean) submitting) {
                    return;
                }
                submitting = true;
            }

            uiProperty.showLoadingRes(R.string.user_feedback_submit_ing, false);
            EventDispatcher dispatcher = new EventDispatcher();
            dispatcher.setCallbacks(submitCallback, submitCallback);
            dispatcher.dispatchDeferred();

        }
    };

    public View.OnClickListener getSubmitListener() {
        return submitListener;
    }

    /********************
     action
     *******************/
    private EventCallback submitCallback = new EventCallback() {
        public void onEvent(EventMessage event) {
            if (!event.sticky) {
                // first starts as false and becomes true only on success. second always carries
                // the text to show, and on success that is the server's message.
                EventMessage msg = new EventMessage(false);
                ApiResponse res = ApiRequests.sendFeedback(qqEdit.getText().toString(), contactEdit.getText().toString(), bodyEdit.getText().toString());
                if (res.enabled) {
                    if (res.isSuccess()) {
                        msg.setFirst(true);                     //isSuccess  true:success false:failure
                        msg.setSecond(res.getErrorMessage());
                    } else {
                        msg.setSecond(res.getErrorMessage());
                    }
                } else {
                    msg.setSecond(res.jsonText);
                }
                event.getDispatcher().enqueue(msg);
                event.getDispatcher().sendToHandler();
            } else {
                // Closes the loading prompt opened in submitListener, then resets submitting at
                // the end so the user can submit again.
                uiProperty.showLoadingRes(0, true);
                // On success the contact and body fields are cleared (the qq field is left as is),
                // the message is shown, and the page closes after 2000 ms.
                if (event.getFirst().equals(true) && event.getSecond() != null) {
                    contactEdit.setText("");
                    bodyEdit.setText("");
                    uiProperty.showMessage((String) event.getSecond());
                    uiProperty.finishDelayed(2000L);
                } else if (event.getFirst() != null && event.getSecond() != null) {  //failed
                    uiProperty.showMessage((String) event.getSecond());
                }

                //submitting
                submitting = false;
            }
        }
    };
}

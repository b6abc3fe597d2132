/*
 * Shows a dialog where the user types text for a given user id. Submitting text of at least seven
 * characters sends a privilege-granted chat message to that user and closes the dialog. When the
 * friend state is not 2, it also requests a photo, passing the remark given through setRemark
 * rather than the typed text. The constructor finds the views and binds listeners, onCreate sets
 * the width to four fifths of the screen, and an outside tap cancels the dialog.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.storage.FriendService;
import com.torleto.client.platform.im.ChatSystemMessages;
import com.torleto.client.tools.ChatActions;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;

public class PrivilegeDialog extends BaseDialog{
    private RelativeLayout root = null;

    private ImageView closeButton;
    private EditText contentInput;
    private TextView confirmButton;
    private long userId = 0;
    private String remark = "";
    private Context context;

    /**
     * Views are looked up only when context is non-null. bindListeners then attaches click
     * handlers to them, so a null context leaves nothing to bind.
     */
    public PrivilegeDialog(Context context, long uid) {
        super(context);

        this.userId = uid;
        this.context = context;

        if (root == null && context != null) {
            root = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_priviliege, null);
            closeButton = (ImageView) root.findViewById(R.id.btn_close);
            contentInput = (EditText) root.findViewById(R.id.et_content);
            confirmButton = (TextView) root.findViewById(R.id.tv_btn);
        }

        bindListeners();
    }

    private void bindListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_close:
                        PrivilegeDialog.this.cancel();
                        break;
                    case R.id.tv_btn: {//提交
                        submitRemark();
                    }
                    break;
                }
            }
        };

        closeButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
    }

    /**
     * Does nothing when userId is zero or negative. Text of seven or more characters after
     * trimWhitespace is sent and the dialog closes. Shorter or empty text shows a tip and keeps
     * the dialog open; for example, "abcdef" has six characters and is rejected.
     */
    private void submitRemark() {
        if (this.userId > 0) {
            String content = Validator.trimWhitespace(this.contentInput.getText().toString());
            if (!StringUtils.isEmptySafe(content) && content.length() >= 7) {
                ChatSystemMessages.sendPrivilegeGranted(this.userId, content);

                if(FriendService.getFriendState(this.userId) != 2) {
                    //没有在好友中，尝试去要图片
                    ChatActions.requestPhoto(remark, this.userId);
                }
                cancel();
            } else {
                DialogHelper.showTipById(context, R.string.input_content_empty);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(root, new ViewGroup.LayoutParams(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Integer arithmetic: for a 1080 px screen, 1080 - 216 gives 864 px.
     */
    int getDialogWidth() {
        return ScreenAdapter.screenWidth - ScreenAdapter.screenWidth / 5;
    }

    @Override
    public void show() {
        setCanceledOnTouchOutside(true);
        super.show();
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    /**
     * Used only for the photo request in submitRemark; if this is never called, the request gets
     * an empty string.
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }
}

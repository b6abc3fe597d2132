/*
 * Runs the nickname step of registration. All setup happens in the constructor, so bindData has
 * nothing to do. When the group has no groupModel yet, one is parsed from the intent's "obj" JSON
 * extra; a nickname already present there is shown and locked. The privacy text is rendered with
 * emoji images and link tags, and tapping it opens the agreement. The next button validates the
 * trimmed nickname, stores it in groupModel and moves the group to step 1.
 */
package com.torleto.client.ui.login;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.param.LoginParam;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.SensitiveWordChecker;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.LinkTagHandler;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.face.FaceImageGetter;
import com.torleto.client.tools.face.FaceType;
import com.torleto.client.ui.activity.UiRegisiterGroup;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.SuperActivity;

/**
 * 注册 昵称界面
 */
public class RegisterNicknameView extends BaseDialogPresenter {

    private EditText nicknameInput;
    private TextView privacyText;
    private TextView nextButton;

    /**
     * Passed to FaceHelper so that tags in the agreement text become clickable links.
     */
    private LinkTagHandler linkTagHandler = null;
    FaceImageGetter imageGetter = null;

    public RegisterNicknameView(UiRegisiterGroup group) {
        // Layout, data and clicks are set up once, when the object is built, not on each bindData.
        super(group);
        initViews();
        initData();
        bindClicks();
    }

    @Override
    public BaseActivity getBaseActivity() {
        return getGroup();
    }

    @Override
    public SuperActivity getActivity() {
        return getGroup();
    }

    public UiRegisiterGroup getGroup() { return (UiRegisiterGroup)super.getBaseActivity(); }

    private void initViews() {
        inflateLayout(R.layout.view_user_register_nickname);

        nicknameInput = (EditText) findView(R.id.et_nickname);
        nextButton = (TextView) findView(R.id.tv_next);
        privacyText = (TextView) findView(R.id.tv_reg_private);
    }

    private void initData() {
        // The model is only parsed when the group has none. If the "obj" extra is empty,
        // groupModel stays null.
        if (getGroup().groupModel == null) {
            if (!StringUtils.isEmptySafe(getIntent2().getStringExtra("obj"))) {
                getGroup().groupModel = JsonUtils.parseObject(getIntent2().getStringExtra("obj"), LoginParam.class);
                if (!StringUtils.isEmptySafe(getGroup().groupModel.nickname)) {
                    nicknameInput.setText(getGroup().groupModel.nickname);
                    // The input is locked, but validateInput still runs on the preset nickname
                    // when next is pressed.
                    nicknameInput.setEnabled(false);  // 昵称不可输入
                }
            }
        }

        /** 注册协议条款模块*/
        linkTagHandler = new LinkTagHandler(getContext());
        // The reg_private string goes through FaceHelper, which applies face images from
        // getFaceConfig and link tags from linkTagHandler.
        FaceHelper.setFaceTextByGroup(null, privacyText, UiUtils.getString(R.string.reg_private), getFaceConfig(FaceType.DefaultFace), linkTagHandler);
    }

    private void bindClicks() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.tv_next) {
                    if (validateInput()) {
                        submitNickname();  // 下一步
                    }
                } else if (id == R.id.tv_reg_private) { // 隐私协议
                    DeepLinkRouter.navigate(getGroup(), ServerTag.open_agreement, null);
                }
            }
        };

        nextButton.setOnClickListener(clickListener);
        privacyText.setOnClickListener(clickListener);
    }

    /**
     * Checks run in this order on the whitespace-trimmed text: empty, looks like a mobile number,
     * UiUtils.toBoolean (answered with the "name is number" tip), shorter than two characters,
     * contains a sensitive word. Each failure shows a tip, refocuses the input and returns false.
     * For example, "a" passes the first three checks and fails on length.
     */
    boolean validateInput() {
        String nickname = Validator.trimWhitespace(nicknameInput.getText().toString());
        if (!StringUtils.isEmptySafe(nickname)) {
            if (Validator.isMobilePhone(nickname)) {
                DialogHelper.showTipById(getGroup(), R.string.userinfo_name_is_phone);
                nicknameInput.requestFocus();
                return false;
            } else if (UiUtils.toBoolean(nickname)) {
                DialogHelper.showTipById(getGroup(), R.string.userinfo_name_is_num);
                nicknameInput.requestFocus();
                return false;
            } else if (nickname.length() < 2) {
                DialogHelper.showTipById(getGroup(), R.string.userinfo_name_greater_than_two);
                nicknameInput.requestFocus();
                return false;
            } else if (SensitiveWordChecker.containsSensitive(nickname)) {
                DialogHelper.showTip(getGroup(), UiUtils.getString(R.string.name_content_sensitive_tips));
                nicknameInput.requestFocus();
                return false;
            } else {
                // The trimmed value is written back so that submitNickname, which reads the field,
                // stores it without surrounding whitespace.
                nicknameInput.setText(nickname);
                return true;
            }
        } else {
            DialogHelper.showTipById(getGroup(), R.string.user_register_input_nick_name_tip);
            nicknameInput.requestFocus();
            return false;
        }

    }

    private void submitNickname() {
        // Assumes groupModel is non-null by this point.
        getGroup().groupModel.nickname = nicknameInput.getText().toString();
        getGroup().goToStep(1);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    FaceImageGetter getFaceConfig(FaceType faceType) {
        // One getter is shared by every call, and its large size is reset to 25 by 25 on each
        // call.
        if(imageGetter == null) {
            imageGetter = new FaceImageGetter(false);
        }
        imageGetter.setLargeSize(25, 25);
        return imageGetter;
    }

    /**
     * Left empty because the constructor has already done all setup.
     */
    @Override
    public void bindData(Object dataObj) {}

}

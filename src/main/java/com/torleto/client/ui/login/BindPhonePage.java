/*
 * Runs the phone-and-password step of a registration flow hosted by UiRegisiterGroup. bindData
 * inflates the layout, finds the views, prefills them from the intent and the group's shared
 * groupModel, then wires the listeners, and that order matters because each later step uses the
 * views found earlier. The clear icons and the password visibility toggle only change the fields
 * on screen. Pressing next runs checkInput, and only when every check passes does submitBind write
 * the phone and password into groupModel and move the group to step 3.
 */
package com.torleto.client.ui.login;

import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.ui.activity.UiRegisiterGroup;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.SuperActivity;

public class BindPhonePage extends BaseDialogPresenter {

    private ImageView phoneClearIcon;   // 删除手机号图标
    private ImageView pwdClearIcon;     // 删除密码图标
    private TextView nextButton;      // 下一步按钮
    private EditText pwdEdit;        // 密码输入框
    public EditText phoneEdit;         // 手机号输入框
    private ImageView pwdToggleIcon;    // 是否显示明文密码图标
    /**
     * Records which input type the toggle last applied; it starts false, so the first tap switches
     * the field to visible text.
     */
    private boolean pwdVisible = false;  // 密码是否为明文,默认不可见
    public static String emptyText = "";

    /**
     * Both accessors return the hosting UiRegisiterGroup, so base-class code that asks for the
     * activity gets the registration group.
     */
    @Override
    public BaseActivity getBaseActivity() {
        return getGroup();
    }

    @Override
    public SuperActivity getActivity() {
        return getGroup();
    }

    public BindPhonePage(UiRegisiterGroup activity) {
        super(activity);
    }

    @Override
    public void bindData(Object params) {
        inflateLayout(R.layout.view_user_regisiter_bind_phone);
        initViews();
        initData();
        initListeners();
    }

    /**
     * This calls super.getBaseActivity rather than this.getBaseActivity, because the override
     * calls getGroup and going through it would recurse without end. The cast relies on the page
     * being built with a UiRegisiterGroup, which the constructor requires.
     */
    public UiRegisiterGroup getGroup() {
        return (UiRegisiterGroup) super.getBaseActivity();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        nextButton = (TextView) findView(R.id.tv_next);
        phoneEdit = (EditText) findView(R.id.et_phone);
        pwdEdit = (EditText) findView(R.id.et_phone_pwd);

        pwdClearIcon = (ImageView) findView(R.id.view_pwd_del);
        phoneClearIcon = (ImageView) findView(R.id.view_phone_del);
        pwdToggleIcon = (ImageView) findView(R.id.iv_open_pwd);

    }

    private void initData() {
        // Prefill runs only when the group already has a model. Each extra is copied into the
        // model and the field only when it is non-empty, so a missing "pwd" extra leaves any
        // password already in the model untouched and the field as inflated.
        if (getGroup().groupModel != null) {
            if (!StringUtils.isEmptySafe(getIntent2().getStringExtra("content"))) {
                getGroup().groupModel.phone = getIntent2().getStringExtra("content");
                phoneEdit.setText(getGroup().groupModel.phone);
            }
            if (!StringUtils.isEmptySafe(getIntent2().getStringExtra("pwd"))) {
                getGroup().groupModel.password = getIntent2().getStringExtra("pwd");
                pwdEdit.setText(getGroup().groupModel.password);
            }
        }
    }


    // 初始化监听器
    private void initListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.view_pwd_del:
                        pwdEdit.setText("");
                        pwdClearIcon.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.view_phone_del:
                        phoneEdit.setText("");
                        phoneClearIcon.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.iv_open_pwd:
                        if (pwdVisible) {
                            pwdVisible = false;
                            pwdToggleIcon.setImageResource(R.drawable.ico_look_input);
                            // Hiding restores a text class with the password variation. Changing
                            // the input type can move the cursor, so it is put back at the end of
                            // the current text and further typing appends.
                            pwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            Editable editable = pwdEdit.getText();
                            Selection.setSelection(editable, editable.length());
                        } else {
                            // 显示密码明文
                            pwdVisible = true;
                            pwdToggleIcon.setImageResource(R.drawable.ico_look_input_s);
                            // Showing sets only the visible-password variation, and the cursor is
                            // then moved to the end in the same way.
                            pwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            Editable editable = pwdEdit.getText();
                            Selection.setSelection(editable, editable.length());
                        }
                        break;
                    case R.id.tv_next:
                        if (checkInput()) {
                            submitBind();
                        }
                        break;
                }
            }
        };
        pwdClearIcon.setOnClickListener(clickListener);
        phoneClearIcon.setOnClickListener(clickListener);
        pwdToggleIcon.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);

        // 密码输入框监听
        pwdEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg0) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // The clear icon follows the raw text. It is visible for any non-empty content,
            // including text of only spaces, and hidden once the field is emptied by typing or by
            // the clear icon.
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s != null && !"".equals(s.toString())) {
                    pwdClearIcon.setVisibility(View.VISIBLE);
                } else {
                    pwdClearIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        // 手机号输入框监听
        phoneEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg0) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s != null && !"".equals(s.toString())) {
                    phoneClearIcon.setVisibility(View.VISIBLE);
                } else {
                    phoneClearIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        // 密码输入框焦点监听
        pwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // On focus the icon is shown only when the trimmed text is non-empty. A field holding
            // "  " shows no icon on focus, even though typing those spaces showed it. Losing focus
            // always hides the icon.
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    String phoneDel = pwdEdit.getText().toString().trim();
                    if (!"".equals(phoneDel)) {
                        pwdClearIcon.setVisibility(View.VISIBLE);
                    } else {
                        pwdClearIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    pwdClearIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        // 手机号输入框焦点监听
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    String phoneDel = phoneEdit.getText().toString().trim();
                    if (!"".equals(phoneDel)) {
                        phoneClearIcon.setVisibility(View.VISIBLE);
                    } else {
                        phoneClearIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    phoneClearIcon.setVisibility(View.INVISIBLE);
                }
            }
        });


    }

    /**
     * The checks run in a fixed order and stop at the first failure, which shows a tip and moves
     * focus to that field. The order is empty phone, empty password, phone format, then two
     * password rules. The emptiness checks read the raw text, while the format and password rules
     * read the trimmed text.
     */
    public boolean checkInput() {
        if (StringUtils.isEmptySafe(phoneEdit.getText().toString())) { //手机号为空
            DialogHelper.showTipById(getGroup(), R.string.user_reg_input_username_tip);
            phoneEdit.requestFocus();
            return false;
        }
        if (StringUtils.isEmptySafe(pwdEdit.getText().toString())) { //密码为空
            DialogHelper.showTipById(getGroup(), R.string.user_reg_input_pwd_tip);
            pwdEdit.requestFocus();
            return false;
        }
        if (!Validator.isMobilePhone(phoneEdit.getText().toString().trim())) { //手机号格式错误
            DialogHelper.showTipById(getGroup(), R.string.user_login_username_error);
            phoneEdit.requestFocus();
            return false;
        }
        // The password is rejected when UiUtils.toBoolean returns true for its trimmed text, and
        // the user_reg_input_pwd_is_num tip is shown.
        if (UiUtils.toBoolean((Object) pwdEdit.getText().toString().trim())) {
            DialogHelper.showTipById(getGroup(), R.string.user_reg_input_pwd_is_num);
            pwdEdit.requestFocus();
            return false;
        }
        // A failed Validator.isStrongPassword reuses the same tip that an empty password shows.
        if (!Validator.isStrongPassword(pwdEdit.getText().toString().trim())) { //密码非强密码
            DialogHelper.showTipById(getGroup(), R.string.user_reg_input_pwd_tip);
            pwdEdit.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Callers run this only after checkInput has passed. Those checks looked at trimmed text, but
     * the raw field text, with any surrounding spaces, is what goes into groupModel before the
     * group is asked to switch to step 3.
     */
    private void submitBind() {
        getGroup().groupModel.phone = phoneEdit.getText().toString();
        getGroup().groupModel.password = pwdEdit.getText().toString();
        getGroup().goToStep(3);
    }

}

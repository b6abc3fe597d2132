package com.torleto.client.ui.activity;

import com.torleto.client.uiBase.activity.EntityActivity;

/**
 * Title:忘记密码
 */
public class UiForgetPwd extends EntityActivity {
}

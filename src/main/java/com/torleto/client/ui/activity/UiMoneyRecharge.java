package com.torleto.client.ui.activity;

import com.torleto.client.uiBase.activity.EntityActivity;

/**
 * Title:余额充值
 */
public class UiMoneyRecharge extends EntityActivity {
}

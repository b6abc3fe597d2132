package com.torleto.client.ui.activity;

import com.torleto.client.uiBase.activity.EntityActivity;

/**
 * Title:VIP充值
 */
public class UiMemberRecharge extends EntityActivity {
}

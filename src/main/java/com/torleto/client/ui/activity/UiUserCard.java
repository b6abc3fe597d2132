package com.torleto.client.ui.activity;

import com.torleto.client.uiBase.activity.EntityActivity;

/**
 * 名片页面
 */
public class UiUserCard extends EntityActivity {
}

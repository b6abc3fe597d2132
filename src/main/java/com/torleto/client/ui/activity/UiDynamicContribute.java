package com.torleto.client.ui.activity;

import com.torleto.client.uiBase.activity.EntityActivity;

/**
 * 发布动态
 */
public class UiDynamicContribute extends EntityActivity{

}

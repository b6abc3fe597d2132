package com.torleto.client.ui.activity;

import com.torleto.client.uiBase.activity.EntityActivity;

/**
 * Title:资料-子项
 */
public class UiDataItemDetailInfo extends EntityActivity {

}

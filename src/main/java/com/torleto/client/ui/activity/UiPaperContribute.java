package com.torleto.client.ui.activity;

import com.torleto.client.uiBase.activity.EntityActivity;

/**
 * Title:创建报纸
 */
public class UiPaperContribute extends EntityActivity {
}

package com.torleto.client.ui.activity;

import com.torleto.client.uiBase.activity.EntityActivity;

/**
 * Title:更多圈子
 */
public class UiMoreCoterie extends EntityActivity {
}

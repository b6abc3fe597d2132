package com.torleto.client.ui.activity;

import com.torleto.client.uiBase.activity.EntityActivity;

/**
 * Title:图册大图展示
 */
public class UiGallery extends EntityActivity {

}

package com.torleto.client.ui.activity;

import com.torleto.client.uiBase.activity.EntityActivity;

/**
 * 发布帖子
 */
public class UiCoterieContribute extends EntityActivity {
}

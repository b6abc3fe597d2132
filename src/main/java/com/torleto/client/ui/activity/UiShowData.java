/*
 * Declares an activity whose whole behaviour is inherited from EntityActivity.
 */
package com.torleto.client.ui.activity;

import com.torleto.client.uiBase.activity.EntityActivity;

public class UiShowData extends EntityActivity {
}

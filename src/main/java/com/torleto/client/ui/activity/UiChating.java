/*
 * Uses EntityActivity unchanged; this class declares no fields or methods.
 */
package com.torleto.client.ui.activity;

import com.torleto.client.uiBase.activity.EntityActivity;

public class UiChating extends EntityActivity {

}

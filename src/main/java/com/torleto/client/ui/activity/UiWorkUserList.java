/*
 * Declares an EntityActivity subclass that adds no behaviour of its own.
 */
package com.torleto.client.ui.activity;

import com.torleto.client.uiBase.activity.EntityActivity;

public class UiWorkUserList extends EntityActivity {
}

/*
 * Declares an activity that adds nothing to EntityActivity.
 */
package com.torleto.client.ui.activity.util;

import com.torleto.client.uiBase.activity.EntityActivity;

public class ContactSelect extends EntityActivity {
	
}

/*
 * Sends the app to the device home screen and routes home-tree selections to a UI switch event.
 * goToHome launches the home activity in one of two ways depending on the platform level, then
 * runs the app bootstrap. homeListener turns an event whose second value is a TreeNode into an
 * Intent posted on the shared EventBus.
 */
package com.torleto.client.tools;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;

import com.torleto.client.data.AppBootstrap;
import com.torleto.client.model.TreeNode;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;

/**
 * 主页导航相关的
 */
public class HomeNavigator {
    public static void goToHome() {
        try {
            // Above API 25 a plain home-category intent is started; at 25 and below the resolved
            // home activity is launched by its explicit component name.
            if (Build.VERSION.SDK_INT > 25) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                PlatformContext.getApplication().startActivity(intent);
            } else {
                Intent mHomeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
                ActivityInfo ai = PlatformContext.getApplication().getPackageManager().resolveActivity(mHomeIntent, 0).activityInfo;

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName(ai.packageName, ai.name);
                intent.setComponent(cn);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PlatformContext.getApplication().startActivity(intent);
            }
        } catch (Exception e) {

        }

        // Placed after the try, so bootstrap runs even when starting the home activity threw.
        AppBootstrap.initialize();
    }

    static EventCallback homeListener = new EventCallback() {

        @Override
        public void onEvent(EventMessage msg) {
            if (msg != null) {
                // The message's second value must be a TreeNode for this cast and the id read
                // below.
                TreeNode treeNode = (TreeNode)(msg.getSecond());
                Intent intent = new Intent();
                intent.putExtra("nofince", 168);
                // Only ids 1000 and 1001 post anything, with ui_tag 1 or 2; any other id posts no
                // event.
                switch (treeNode.id) {
                    case 1000:
                        intent.putExtra("ui_tag", 1);
                        EventBus.getDefault().postTo(169, intent);
                        break;

                    case 1001:
                        intent.putExtra("ui_tag", 2);
                        EventBus.getDefault().postTo(169, intent);
                        break;
                }
            }
        }
    };

}

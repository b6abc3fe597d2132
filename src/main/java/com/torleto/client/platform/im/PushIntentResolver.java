/*
 * Builds the Intent to open when a push notification is tapped. Commands 200000 and 200001 give
 * null. Every other command opens the AChating view for the push's user id and carries over the
 * extras from the incoming intent.
 */
package com.torleto.client.platform.im;

import android.content.Context;
import android.content.Intent;

import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;

public class PushIntentResolver {
    public static Intent resolveIntent(Context context, PushMessageInfo info, Intent intent){
        Intent ret = null;

        switch (info.cmd){
            case 200000:
            case 200001:
                break;
            default:
                // A push with no positive user id has no chat to open, so the method returns null.
                if(info.userId > 0){
                    ret = IntentFactory.uidWithEmptyNameIntent(info.userId);
                    if(intent != null){
                        ret.putExtras(intent);
                    }

                    ret = ViewNavigator.getInstance().createViewIntent(ViewType.AChating, context, ret);
                }else{
                    ret = null;
                }
        }

        return ret;
    }

}

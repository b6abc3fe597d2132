package com.torleto.client.vip;

import com.raldedor.packet.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.tools.UiUtils;

/**
 * The app's own accounts 70 to 74: 70 the assistant, 71 system notices, 72 praises, 73 the say-hello chats.
 * They have no profile; their name and picture come from the app.
 */
public class SystemUserHelper {

    public static boolean isSystemUser(long uid) {
        return uid >= 70L && uid <= 74L;
    }

    /** A real user, whose profile can be opened. */
    public static boolean isNormalUser(long uid) {
        return !isSystemUser(uid);
    }

    public static String getSystemUserName(long uid) {
        switch ((int) uid) {
            case 71:
                return UiUtils.getString(R.string.system_user_notice);
            case 72:
                return UiUtils.getString(R.string.system_user_praise);
            case 73:
                return UiUtils.getString(R.string.system_user_sayhello);
            default:
                return UiUtils.getString(R.string.system_user_misui);
        }
    }

    /** The drawable id of the account's picture, as the app's navigator maps it. */
    public static int getSystemUserAvatar(long uid) {
        int resId = PlatformContext.getInstance().callback.getItemType((int) uid);
        return resId != 0 ? resId : R.drawable.bg_user_misu_header;
    }
}

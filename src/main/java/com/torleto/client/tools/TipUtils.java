/*
 * Builds prompts as BaseParam objects whose name is a localized string and whose hint or kind is a
 * key for the caller. getProfileTip checks the cached user detail and stored auth info in a fixed
 * order and returns the first item that applies. getRealNameTip checks a verification status, and
 * getSoulMatchTip builds the same fixed prompt on every call. A null result means no prompt
 * applies.
 */
package com.torleto.client.tools;

import com.raldedor.packet.R;
import com.torleto.client.model.BaseParam;
import com.torleto.client.model.user.AuthInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.storage.UserInfoDao;
import com.torleto.client.vip.ChatCache;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

public class TipUtils {

    /**
     * 个人资料
     */
    public static BaseParam getProfileTip(long uid) {
        //apply user info
        UserDetail detail = ChatCache.getInstance().loadUser(uid, true);
        // Auth info is loaded even when detail is null. A null authInfo simply skips the
        // verification step below.
        AuthInfo authInfo = UserInfoDao.loadPlayerInfoFull(uid);
        if (detail == null) {
        } else {
            boolean isMan = false;
            // Only memberType 1 selects the man strings; any other value selects the women
            // strings.
            if (detail.memberType == 1) {
                isMan = true;
            }
            // Checks run in order: an empty nickname asks for a header edit; otherwise an empty
            // hometown or birthday asks for the user card; otherwise an auth value2 other than 1
            // or 2 asks for verification.
            if (!StringUtils.isEmptySafe(detail.nickname)) {
                // Only an empty string counts as missing here; a null hometown or birthday does
                // not trigger this prompt.
                if ("".equals(detail.hometown) || "".equals(detail.birthday)) {
                    BaseParam param = new BaseParam();
                    param.hint = "open_userCard";
                    if (isMan) {
                        param.name = UiUtils.getString(R.string.authentication_user_data_man);
                    } else {
                        param.name = UiUtils.getString(R.string.authentication_user_data_women);
                    }
                    return param;
                }
                if (authInfo != null && (authInfo.value2 != 1) && (authInfo.value2 != 2)) {
                    BaseParam param = new BaseParam();
                    param.hint = "open_auth_real";

                    if (isMan) {
                        param.name = UiUtils.getString(R.string.authentication_user_id_man);
                    } else {
                        param.name = UiUtils.getString(R.string.authentication_user_id_women);
                    }
                    return param;
                }
            } else {
                BaseParam param = new BaseParam();
                param.hint = "open_edit_header";

                if (isMan) {
                    param.name = UiUtils.getString(R.string.authentication_user_header_man);
                } else {
                    param.name = UiUtils.getString(R.string.authentication_user_header_women);
                }
                return param;
            }
        }
        return null;
    }

    /**
     * 真人身份认证参数
     */
    public static BaseParam getRealNameTip(long uid) {
        UserDetail detail = ChatCache.getInstance().loadUser(uid, true);
        // A null detail, or a verifyStatus of 1 or 2, returns null. Any other status gives a kind
        // 2 prompt with no hint.
        if (detail == null) {
        } else if (detail.verifyStatus != 1 && detail.verifyStatus != 2) {
            BaseParam param = new BaseParam();
            param.name = UiUtils.getString(R.string.authentication_others_real_status);
            param.kind = 2;
            return param;
        }
        return null;
    }

    /**
     * 灵魂匹配 参数
     */
    public static BaseParam getSoulMatchTip() {
        // A new object is built on every call, so a caller may modify it without affecting the
        // next one.
        BaseParam param = new BaseParam();
        param.name = UiUtils.getString(R.string.soul_match_tips_hint);
        param.kind = 1;
        return param;
    }
}

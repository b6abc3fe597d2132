/*
 * Decides whether CallSettings allow an action by checking that its flag reaches a required level
 * while mode is positive. Most checks go through resolveGuard, which substitutes the current
 * session's settings when null is passed, so null means "check the current user". Most int results
 * share one code: -1 when no settings are found, 0 when allowed, otherwise the flag level that was
 * required. getSeatState, getMicState and getDefaultState never return -1. isActiveGuard and
 * isMaxGuard read only the settings they are given.
 */
package com.torleto.client.vip;

import com.torleto.client.constant.UserSession;
import com.torleto.client.model.user.CallSettings;
import com.torleto.client.storage.UserProfileDao;

public class GuardPermission {

    // Falls back to the current user's settings when none are passed in
    private static CallSettings resolveGuard(CallSettings callSettings, boolean flag) {
        // Every caller in this class passes false for the flag argument.
        return (callSettings == null) ? UserSession.getUserSettings(flag) : callSettings;
    }

    /**
     * Returns false when no settings exist. For example, flag 2 with mode 1 passes for level 2 but
     * not for level 3.
     */
    public static boolean isGuardAtLeast(CallSettings callSettings, int level) {
        CallSettings config = resolveGuard(callSettings, false);
        return config != null && config.flag >= level && config.mode > 0;
    }

    /**
     * Picks the idx threshold from the current user's stored level. At level 2, idx up to 10 is
     * allowed and a higher idx needs flag 2 with positive mode, else 2. At any other level, flag
     * must be at least 1 (else 1, with mode unchecked), idx up to 5 is allowed, and a higher idx
     * needs flag 2 with positive mode. For example, flag 1 and idx 7 give 2.
     */
    public static int getChatPermission(CallSettings callSettings, int idx) {
        CallSettings config = resolveGuard(callSettings, false);
        if (config == null) {
            return -1;
        } else if (UserProfileDao.loadLevel(UserSession.userId) == 2) {
            if (idx > 10) {
                return (config.flag >= 2 && config.mode > 0) ? 0 : 2;
            } else {
                return 0;
            }
        } else {
            if (config.flag >= 1) {
                if (idx > 5) {
                    return (config.flag >= 2 && config.mode > 0) ? 0 : 2;
                } else {
                    return 0;
                }
            } else {
                return 1;
            }
        }
    }

    /**
     * Flag 1 with mode 0 still returns 1, because mode must be positive.
     */
    public static int getEntryState(CallSettings callSettings) {
        CallSettings config = resolveGuard(callSettings, false);
        if (config == null) {
            return -1;
        } else {
            return (config.flag >= 1 && config.mode > 0) ? 0 : 1;
        }
    }

    /**
     * Missing settings return 2, the same as an insufficient flag.
     */
    public static int getSeatState(CallSettings callSettings) {
        CallSettings config = resolveGuard(callSettings, false);
        return (config != null && config.flag >= 2 && config.mode > 0) ? 0 : 2;
    }

    /**
     * Same rule and null handling as getSeatState.
     */
    public static int getMicState(CallSettings callSettings) {
        CallSettings config = resolveGuard(callSettings, false);
        return (config != null && config.flag >= 2 && config.mode > 0) ? 0 : 2;
    }

    /**
     * The general form of the fixed-level checks. For example, level 3 with flag 2 returns 3, and
     * flag 3 with mode 1 returns 0.
     */
    public static int getLevelGate(CallSettings callSettings, int level) {
        CallSettings config = resolveGuard(callSettings, false);
        if (config == null) {
            return -1;
        } else {
            return (config.flag >= level && config.mode > 0) ? 0 : level;
        }
    }

    /**
     * Equivalent to getLevelGate with level 1.
     */
    public static int getGiftState(CallSettings callSettings) {
        CallSettings config = resolveGuard(callSettings, false);
        if (config == null) {
            return -1;
        } else {
            return (config.flag >= 1 && config.mode > 0) ? 0 : 1;
        }
    }

    /**
     * Equivalent to getLevelGate with level 2.
     */
    public static int getSpeakState(CallSettings callSettings) {
        CallSettings config = resolveGuard(callSettings, false);
        if (config == null) {
            return -1;
        } else {
            return (config.flag >= 2 && config.mode > 0) ? 0 : 2;
        }
    }

    /**
     * Equivalent to getLevelGate with level 1.
     */
    public static int getKickState(CallSettings callSettings) {
        CallSettings config = resolveGuard(callSettings, false);
        if (config == null) {
            return -1;
        } else {
            return (config.flag >= 1 && config.mode > 0) ? 0 : 1;
        }
    }

    /**
     * Equivalent to getLevelGate with level 2.
     */
    public static int getBanState(CallSettings callSettings) {
        CallSettings config = resolveGuard(callSettings, false);
        if (config == null) {
            return -1;
        } else {
            return (config.flag >= 2 && config.mode > 0) ? 0 : 2;
        }
    }

    /**
     * Equivalent to getLevelGate with level 1.
     */
    public static int getMuteState(CallSettings callSettings) {
        CallSettings config = resolveGuard(callSettings, false);
        if (config == null) {
            return -1;
        } else {
            return (config.flag >= 1 && config.mode > 0) ? 0 : 1;
        }
    }

    /**
     * Equivalent to getLevelGate with level 2.
     */
    public static int getBlockState(CallSettings callSettings) {
        CallSettings config = resolveGuard(callSettings, false);
        if (config == null) {
            return -1;
        } else {
            return (config.flag >= 2 && config.mode > 0) ? 0 : 2;
        }
    }

    /**
     * Equivalent to getLevelGate with level 3.
     */
    public static int getPremiumState(CallSettings callSettings) {
        CallSettings config = resolveGuard(callSettings, false);
        if (config == null) {
            return -1;
        } else {
            return (config.flag >= 3 && config.mode > 0) ? 0 : 3;
        }
    }

    /**
     * There is no session fallback, so null gives false. Mode must be exactly 1, so mode 2 fails
     * here even though the gate methods accept it.
     */
    public static boolean isActiveGuard(CallSettings callSettings) {
        return callSettings != null && callSettings.flag > 0 && callSettings.mode == 1;
    }

    /**
     * Flag must equal 3 exactly and mode must be exactly 1, so flag 4 fails.
     */
    public static boolean isMaxGuard(CallSettings callSettings) {
        return callSettings != null && callSettings.flag == 3 && callSettings.mode == 1;
    }

    /**
     * Missing settings return 1, indistinguishable from flag 0.
     */
    public static int getDefaultState(CallSettings callSettings) {
        CallSettings config = resolveGuard(callSettings, false);
        return (config != null && config.flag >= 1 && config.mode > 0) ? 0 : 1;
    }
}

package com.raldedor.packet;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.api.ClientSession;

import java.util.concurrent.atomic.AtomicInteger;

import backend.AccountEndpoints;
import backend.Backend;

/**
 * Users for tests: a user that exists on the backend stand-in, and one that is also signed in on
 * the phone the way the app's own password login leaves it (the login runs through
 * ClientSession/UserApi against the backend and stores the user), so that a following
 * AppDriver.launch() opens the main tabs as that user.
 * The user is the backend's record: uid, phone, pwd, nickName, sex, ...
 */
public final class Accounts {

    public static final String PASSWORD = "secret123";
    private static final AtomicInteger next = new AtomicInteger();

    private Accounts() {
    }

    /** A signed-in user (a man named "Tester"). */
    public static JSONObject signedIn() {
        return signedIn(1, "Tester");
    }

    /** A signed-in user of the given sex (1 man, 2 woman) and nickname. */
    public static JSONObject signedIn(int sex, String nickname) {
        JSONObject user = registered(sex, nickname);
        AppDriver.freshProcess();
        if (!ClientSession.getInstance().login(user.getString("phone"), PASSWORD, true, false, false, false, false)) {
            throw new IllegalStateException("the app's login failed for " + user);
        }
        return user;
    }

    /** A user registered on the backend stand-in, not signed in on the phone. */
    public static JSONObject registered(int sex, String nickname) {
        AppDriver.preparePhone();
        Backend b = Backend.get();
        String phone;
        do {
            phone = String.format("139%08d", next.incrementAndGet());
        } while (b.userByField("phone", phone) != null);
        return AccountEndpoints.createUser(b, phone, PASSWORD, nickname, sex);
    }
}

/*
 * Part of the backend stand-in (see Backend): register, log in, SMS and image codes, reset the password, log out.
 *
 * A user is a JSONObject in Backend.users under the app's own keys: uid, phone, pwd, nickName,
 * headerUrl, sex, birthday, areaId, regStep (1 until the profile is filled in), authToken (the
 * background-login credential the app keeps in place of the password), imToken, and one
 * "third_<method>" key per WeChat/QQ identity. SMS codes are "sent" by keeping them per phone
 * (smsCode(phone) reads the last one); image codes per key (imageCode(key)).
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class AccountEndpoints implements Backend.Module {

    /** Code 52 on checkUserReg: the phone is registered (the app's ApiResponse.isRelogin). */
    static final int REGISTERED = 52;
    /** The phone belongs to an account already (the app's VerificationCodeSender and register read 100002). */
    static final int PHONE_TAKEN = 100002;

    static final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    static final Map<String, String> imageCodes = new ConcurrentHashMap<>();
    private static final Random random = new Random();
    /** The lowest level the server lets create a topic (a login's "cTopicLevel"); 0 unless set. */
    public static volatile int topicLevel = 0;

    @Override
    public void register(Backend b) {
        b.on("/apps/user/checkUserReg.php", req -> {
            if (b.userByField("phone", req.param("phone")) != null) {
                throw new Backend.Fail(REGISTERED, "registered");
            }
            return null;
        });
        b.on("/apps/core/getValidateCode.php", req -> sendSms(b, req));
        b.on("/apps/core/getImageIdentifyCode.php", req -> imageCode(req));
        b.on("/apps/user/login.php", req -> login(b, req));
        b.on("/apps/user/register.php", req -> register(b, req, false));
        b.on("/apps/user/fastReg.php", req -> register(b, req, true));
        b.on("/apps/user/setFashRegInfo.php", req -> {
            JSONObject u = b.requireUser(req);
            if (req.intParam("step", 1) == 1) {
                return uploadTicket(b);
            } else {
                String nickName = req.param("nickName", "");
                if (nickName.isEmpty()) {
                    throw new Backend.Fail(100010, "nickname is empty");
                }
                u.put("nickName", nickName);
                u.put("sex", req.intParam("sex", 0));
                u.put("birthday", req.param("birthday", ""));
                u.put("areaId", req.param("areaId", "0"));
                u.put("headerUrl", req.param("headerUrl", ""));
                u.put("regStep", 0);
            }
            return null;
        });
        b.on("/apps/user/thirdPartyLogin.php", req -> thirdPartyLogin(b, req));
        b.on(UPLOAD, req -> upload(b, req));
        b.on("/apps/user/setBind.php", req -> {
            JSONObject u = b.requireUser(req);
            String phone = req.decodedUser("bindValue");
            checkSms(phone, req.param("code"));
            JSONObject other = b.userByField("phone", phone);
            if (other != null && other != u) {
                throw new Backend.Fail(PHONE_TAKEN, "the phone is bound to another account");
            }
            u.put("phone", phone);
            u.put("pwd", req.decodedUser("pwd"));
            smsCodes.remove(phone);
            return null;
        });
        b.on("/apps/user/forgetPwd.php", req -> {
            String phone = req.param("phone");
            JSONObject u = b.userByField("phone", phone);
            if (u == null) {
                throw new Backend.Fail(100003, "the phone is not registered");
            }
            checkSms(phone, req.param("code"));
            u.put("pwd", req.decoded("pwd"));
            smsCodes.remove(phone);
            return null;
        });
    }

    /** Where uploads go (the "server" of an upload ticket); each file is then served at its own url. */
    static final String UPLOAD = "/apps/core/upStream.php";
    static final Map<String, Long> uploadTokens = new ConcurrentHashMap<>();

    /** An upload ticket as the app's parser reads it: id, server (the upload url), token, maxTime. */
    public static JSONObject uploadTicket(Backend b) {
        JSONObject r = new JSONObject();
        long id = b.ids.incrementAndGet();
        String token = Long.toHexString(random.nextLong());
        uploadTokens.put(token, id);
        r.put("id", id);
        r.put("server", "https://" + b.host() + UPLOAD);
        r.put("token", token);
        r.put("maxTime", 7200);
        return r;
    }

    private static Object upload(Backend b, Req req) throws Backend.Fail {
        b.requireUser(req);
        byte[] data = req.files.get("upFile");
        // a ticket stays good for its maxTime, for each file of the job (the ID card sends two)
        if (!uploadTokens.containsKey(req.param("token", "")) || data == null || data.length == 0) {
            throw new Backend.Fail(100012, "the upload was refused");
        }
        long fileId = b.ids.incrementAndGet();
        String path = "/files/" + fileId;
        b.on(path, r -> data);
        JSONObject r = new JSONObject();
        r.put("fileId", fileId);
        r.put("url", "https://" + b.host() + path);
        r.put("fileName", String.valueOf(fileId));
        return r;
    }

    @Override
    public void reset() {
        uploadTokens.clear();
        smsCodes.clear();
        imageCodes.clear();
        topicLevel = 0;
    }

    /* ---- for tests: what a user would read on the phone ---- */

    /** The last SMS code "sent" to the phone, or null. */
    public static String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The code the last image for the key shows, or null. */
    public static String imageCode(String key) {
        return imageCodes.get(key);
    }

    /** A registered user with a filled-in profile, as the registration leaves it. */
    public static JSONObject createUser(Backend b, String phone, String pwd, String nickName, int sex) {
        JSONObject u = newUser(b);
        u.put("phone", phone);
        u.put("pwd", pwd);
        u.put("nickName", nickName);
        u.put("sex", sex);
        u.put("birthday", "1995-06-15");
        u.put("regStep", 0);
        return u;
    }

    /* ---- endpoints ---- */

    private static JSONObject newUser(Backend b) {
        JSONObject u = new JSONObject();
        long uid = b.ids.incrementAndGet();
        u.put("uid", uid);
        u.put("nickName", "");
        u.put("headerUrl", "");
        u.put("sex", 0);
        u.put("regStep", 1);
        u.put("authToken", Long.toHexString(random.nextLong()) + uid);
        u.put("imToken", "im" + Long.toHexString(random.nextLong()));
        u.put("regAt", System.currentTimeMillis() / 1000);
        b.users.put(uid, u);
        return u;
    }

    private static Object sendSms(Backend b, Req req) throws Backend.Fail {
        String phone = req.param("phone", "");
        String model = req.param("model", "");
        if (!phone.matches("1[3-9]\\d{9}")) {
            throw new Backend.Fail(100004, "wrong phone number");
        }
        boolean registered = b.userByField("phone", phone) != null;
        if ("reg".equals(model) && registered) {
            throw new Backend.Fail(PHONE_TAKEN, "the phone is already registered");
        }
        if ("forget".equals(model) && !registered) {
            throw new Backend.Fail(100003, "the phone is not registered");
        }
        if (java.util.List.of("forget", "bind", "uppwd", "accountpwd").contains(model)) {
            // the forget page's picture is kept under the phone, the other pages' under the model
            String image = imageCodes.get("forget".equals(model) ? phone : model);   // kept until a new picture is asked for
            if (image == null || !image.equalsIgnoreCase(req.param("code", ""))) {
                throw new Backend.Fail(100006, "wrong image code");
            }
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(phone, code);
        return null;
    }

    private static void checkSms(String phone, String code) throws Backend.Fail {
        String sent = phone == null ? null : smsCodes.get(phone);
        if (sent == null || !sent.equals(code)) {
            throw new Backend.Fail(100007, "wrong verification code");
        }
    }

    /** A PNG showing the code, one dark digit a cell on a light ground; the code is kept under the key. */
    private static Object imageCode(Req req) throws Exception {
        String code = String.format("%04d", random.nextInt(10000));
        imageCodes.put(req.param("key", req.param("model", "")), code);
        BufferedImage img = new BufferedImage(Math.max(1, req.intParam("width", 80)), Math.max(1, req.intParam("height", 30)), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(0xDDE6F0));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new java.awt.Color(0x1A2B3C));
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, Math.max(8, img.getHeight() * 7 / 10)));
        java.awt.FontMetrics metrics = g.getFontMetrics();
        int cell = img.getWidth() / code.length();
        for (int i = 0; i < code.length(); i++) {
            String digit = code.substring(i, i + 1);
            g.drawString(digit, cell * i + (cell - metrics.stringWidth(digit)) / 2, (img.getHeight() - metrics.getHeight()) / 2 + metrics.getAscent());
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Object login(Backend b, Req req) throws Backend.Fail {
        String name = req.param("name", "");
        String pwd = req.decoded("pwd");
        JSONObject u = b.userByField("phone", name);
        if (u == null) {
            throw new Backend.Fail(100003, "the account does not exist");
        }
        // a background login may send the authToken the app keeps in place of the password
        boolean ok = pwd != null && "true".equals(req.param("bgAuth")) && pwd.equals(u.getString("authToken"));
        if (!ok && "code".equals(req.param("cmdModel"))) {
            ok = pwd != null && pwd.equals(smsCodes.get(name));
            if (ok) {
                smsCodes.remove(name);
            }
        } else if (!ok) {
            ok = pwd != null && pwd.equals(u.getString("pwd"));
        }
        if (!ok) {
            throw new Backend.Fail(100001, "wrong account or password");
        }
        // what the server has for the user at a login: a promotion (discount) and a system tip (infotips)
        for (String notice : new String[]{"discount", "infotips"}) {
            if (u.get(notice) != null) {
                req.putRoot(notice, u.get(notice));
            }
        }
        return session(b, u);
    }

    /** What a login answers: the user's id, a new session and the IM token (encoded with the session). */
    static JSONObject session(Backend b, JSONObject u) {
        long uid = u.getLongValue("uid");
        // a user that a test put in the store directly gets its credentials at its first login
        u.putIfAbsent("imToken", "im" + uid);
        u.putIfAbsent("authToken", Long.toHexString(random.nextLong()) + uid);
        String token = b.newSession(uid);
        JSONObject r = new JSONObject();
        r.put("uid", uid);
        r.put("token", token);
        r.put("imToken", Req.encode(u.getString("imToken"), sha1Hex(token)));
        r.put("regStep", u.getIntValue("regStep"));
        r.put("cTopicLevel", topicLevel);
        r.put("authToken", u.getString("authToken"));
        return r;
    }

    private static Object register(Backend b, Req req, boolean fast) throws Backend.Fail {
        String phone = req.param("phone", "");
        String pwd = req.decoded("pwd");
        if (b.userByField("phone", phone) != null) {
            throw new Backend.Fail(PHONE_TAKEN, "the phone is already registered");
        }
        checkSms(phone, req.param("code"));
        if (pwd == null || pwd.length() < 6) {
            throw new Backend.Fail(100011, "the password is too short");
        }
        if (!fast && req.param("nickName", "").isEmpty()) {
            throw new Backend.Fail(100010, "nickname is empty");
        }
        smsCodes.remove(phone);
        JSONObject u = newUser(b);
        u.put("phone", phone);
        u.put("pwd", pwd);
        if (!fast) {
            u.put("nickName", req.param("nickName"));
            u.put("sex", req.intParam("sex", 0));
            u.put("birthday", req.param("birthday", ""));
            u.put("areaId", req.param("areaId", "0"));
            u.put("regStep", 0);
        }
        JSONObject third = req.param("thirdAuth") == null ? null : JSON.parseObject(req.param("thirdAuth"));
        if (third != null && third.getString("openId") != null) {
            u.put("third_" + third.getString("mothod"), third.getString("openId"));
        }
        req.putRoot("headerUrl", u.getString("headerUrl"));
        req.putRoot("rt", 0);
        return session(b, u);
    }

    private static Object thirdPartyLogin(Backend b, Req req) throws Backend.Fail {
        String method = req.param("mothod", "");
        String openId = req.decoded("openId");
        if (openId == null || openId.isEmpty()) {
            throw new Backend.Fail(100008, "no third-party identity");
        }
        JSONObject u = b.userByField("third_" + method, openId);
        if (u == null) {
            JSONObject r = new JSONObject();
            r.put("uid", 0);
            r.put("openId", openId);
            r.put("unionId", req.decoded("unionId"));
            return r;
        }
        JSONObject r = session(b, u);
        r.put("bindPhone", u.getString("phone"));
        JSONObject thirdResult = new JSONObject();
        thirdResult.put("openId", openId);
        thirdResult.put("nickName", u.getString("nickName"));
        thirdResult.put("headerUrl", u.getString("headerUrl"));
        thirdResult.put("sex", u.getIntValue("sex"));
        r.put("thirdResult", thirdResult);
        return r;
    }

    static String sha1Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

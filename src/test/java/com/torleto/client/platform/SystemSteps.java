package com.torleto.client.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torleto.client.platform.device.DeviceInfo;
import com.torleto.client.task.usage.OnlineDurationManager;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.tools.filter.AltWordFilter;
import com.torleto.platform.tools.filter.WordFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import backend.Backend;

/** What the background-jobs tests do on the phone: wait for quiet, find a dialog, catch another app's screen. */
public final class SystemSteps {

    private SystemSteps() {
    }

    /**
     * Waits until the backend saw no new request for a second: the tasks a sign-in queued before a
     * new start are done (a new process would not run them).
     */
    public static void settle() {
        Backend b = Backend.get();
        for (int quiet = 0, last = -1, i = 0; quiet < 5 && i < 100; i++) {
            int n;
            synchronized (b.requests) {
                n = b.requests.size();
            }
            quiet = n == last ? quiet + 1 : 0;
            last = n;
            sleep(200);
        }
    }

    /**
     * What a new process of the app has beside AppDriver.freshProcess: no screen started yet, no
     * platform manager, no online-time tracker, no device ids or filter words read (static state an earlier test in this JVM left).
     */
    public static void newProcess() {
        try {
            Field started = ActivityTracker.class.getDeclaredField("startedCount");
            started.setAccessible(true);
            started.setInt(null, 0);
            Field tracker = OnlineDurationManager.class.getDeclaredField("instance");
            tracker.setAccessible(true);
            tracker.set(null, null);
            for (Class<?> filter : new Class<?>[]{WordFilter.class, AltWordFilter.class}) {
                Field words = filter.getDeclaredField("instance");
                words.setAccessible(true);
                words.set(null, null);
            }
            for (String name : new String[]{"deviceId", "simSerial", "uniqueId"}) {
                Field id = DeviceInfo.class.getDeclaredField(name);
                id.setAccessible(true);
                id.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        PlatformContext.onlineDuration = null;
        PlatformManager.release();
    }

    /** WeChat's own signing certificate, which the WeChat SDK checks on the installed app. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302"
            + "383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355"
            + "040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564"
            + "313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f"
            + "706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a17"
            + "0d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f"
            + "6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f"
            + "6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e742047"
            + "75616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e06035504"
            + "03130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb13"
            + "23670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859"
            + "e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c37355"
            + "0ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c"
            + "8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad"
            + "341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93e"
            + "ce5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    /** WeChat is installed on the phone (as signed by its maker, which the served SDK checks). */
    public static void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature(WECHAT_CERT)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /** A showing dialog (over any of the app's screens) with the text. */
    public static Dialog showing(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && hasText(d.getWindow().getDecorView(), text)) {
                return d;
            }
        }
        return null;
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The next screen the app opens in another app (AppDriver passes those by), within ms. */
    public static Intent nextOutside(Predicate<Intent> which, long ms) {
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        for (long t = 0; t < ms; t += 50) {
            for (int task = 0; task < 500 && !main.isIdle(); task++) {
                main.runOneTask();   // a bounded number: a view relayouting for ever can't hold the test
            }
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (which.test(i)) {
                    return i;
                }
            }
            sleep(50);
        }
        return null;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

package com.torleto.client.ui.community;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import backend.CommunityEndpoints;

/** The community part's test helpers: a signed-in user, its pages, pictures on the device, finding and clicking views. */
public final class Community {

    private Community() {
    }

    public static CommunityEndpoints server() {
        return CommunityEndpoints.get();
    }

    /** A user signed in on the phone (through the app's login, see Accounts): its uid. */
    public static long signIn(String nickname) {
        AppDriver.preparePhone();   // before a bind that background work of an earlier test makes
        quiet();
        server().reset();
        long uid = Accounts.signedIn(1, nickname).getLongValue("uid");
        quiet();    // the login's own background work, before the next start clears the memory
        return uid;
    }

    /** A user signed in on the phone whose backend record first gets these fields ("goldBean", 500, ...): its uid. */
    public static long signIn(String nickname, Object... fields) {
        AppDriver.preparePhone();
        quiet();
        server().reset();
        com.alibaba.fastjson.JSONObject user = Accounts.registered(1, nickname);
        backend.SocialEndpoints.signedIn(user.getLongValue("uid"), java.time.LocalDate.now());   // the fields hold the day's reward
        for (int i = 0; i < fields.length; i += 2) {
            user.put((String) fields[i], fields[i + 1]);
        }
        AppDriver.freshProcess();
        if (!com.torleto.client.api.ClientSession.getInstance().login(user.getString("phone"), Accounts.PASSWORD, true, false, false, false, false)) {
            throw new IllegalStateException("the app's login failed for " + user);
        }
        quiet();
        return user.getLongValue("uid");
    }

    /**
     * Waits until the background work an earlier test left running has stopped calling the backend
     * (a late call with no session makes the app log in again).
     */
    static void quiet() {
        java.util.List<String> seen = backend.Backend.get().requests;
        for (int i = 0, n = -1; i < 20 && n != seen.size(); i++) {
            n = seen.size();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Another user on the backend (the author of what a test seeds). */
    public static long user(String nickname) {
        return Accounts.registered(2, nickname).getLongValue("uid");
    }

    /** The app started, then the screen of the view type opened the way the app opens it. */
    public static AppDriver open(ViewType type, Intent extras) {
        keyboard();
        AppDriver app = AppDriver.launch();
        app.run(500);
        app.start(ViewNavigator.getInstance().createViewIntent(type, app.top(), extras), -1);
        app.run(1500);
        return app;
    }

    /**
     * The phone's soft keyboard, as a phone shows it: while it is up, the visible part of the
     * screen loses the keyboard's height (the comment bar keeps asking for the keyboard until it
     * sees that). Robolectric's visible frame is the display's size, so the display shrinks.
     */
    public static void keyboard() {
        android.view.Display display = org.robolectric.shadows.ShadowDisplay.getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        int height = size.y;
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        org.robolectric.Shadows.shadowOf(imm).setSoftInputVisibilityHandler(shown -> {
            org.robolectric.Shadows.shadowOf(display).setHeight(shown ? height * 3 / 5 : height);
        });
    }

    /** The app started as the signed-in user, on its community tab. */
    public static AppDriver communityTab() {
        keyboard();
        AppDriver app = AppDriver.launch();
        if (app.waitFor(com.torleto.client.ui.MainTabUI.class, 5000) == null
                || !app.waitUntil(() -> app.top().findViewById(com.raldedor.packet.R.id.widgettview_tabbuttombar_1) != null, 10000)) {
            throw new AssertionError("no main tabs: " + app.top() + "\n" + app.screen());
        }
        click(app.top(), com.raldedor.packet.R.id.widgettview_tabbuttombar_1);
        app.run(1500);
        return app;
    }

    /** On the community tab: goes to its page 0 recommended, 1 dynamics, 2 topics (a swipe to it; Robolectric draws no frames for the tab's animated scroll). */
    public static void communityPage(AppDriver app, int index) {
        ((androidx.viewpager.widget.ViewPager) app.top().findViewById(com.raldedor.packet.R.id.paper_sub_viewpager)).setCurrentItem(index, false);
        app.run(1500);
    }

    /** On the community tab's page in sight: goes to its own tab of that index (a swipe to it). */
    public static void subPage(AppDriver app, int index) {
        ViewGroup page = shown(app.top(), com.raldedor.packet.R.id.paper_sub_viewpager);
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i).getLeft() == page.getScrollX()) {
                ((androidx.viewpager.widget.ViewPager) shown(page.getChildAt(i), com.raldedor.packet.R.id.paper_sub_viewpager)).setCurrentItem(index, false);
            }
        }
        app.run(1500);
    }

    /** The rows a list shows (a RecyclerView's children that are items, not its footer). */
    public static java.util.List<View> rows(ViewGroup list, int idInRow) {
        java.util.List<View> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(idInRow) != null) {
                out.add(list.getChildAt(i));
            }
        }
        return out;
    }

    /** The community tab's first row that shows this text, opened (the dynamic's or post's detail). */
    public static Activity openRow(AppDriver app, String text) {
        Activity main = app.top();
        View row = withText(main.getWindow().getDecorView(), text);
        if (row == null) {
            throw new AssertionError("no row \"" + text + "\" on\n" + app.screen());
        }
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        app.waitUntil(() -> app.top() != main, 3000);
        app.run(1500);
        return app.top();
    }

    /** The showing view of that id inside the page of the community tab the user sees. */
    public static <T extends View> T shown(Activity a, int id) {
        return shown(a.getWindow().getDecorView(), id);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T shown(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() == id) {
            return (T) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                if (v instanceof androidx.viewpager.widget.ViewPager && child.getLeft() != v.getScrollX()) {
                    continue;   // a page out of sight
                }
                T found = shown(child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** On the community tab: the publish button, then the menu item with that text; the page it opens. */
    public static Activity publish(AppDriver app, int menuText) {
        Activity main = app.top();
        click(main, com.raldedor.packet.R.id.iv_publish_btn);
        app.run(300);
        clickText(app, main.getString(menuText));
        app.waitUntil(() -> app.top() != main, 3000);
        app.run(1000);
        return app.top();
    }

    /** JPEG pictures in the device's DCIM folder, listed in its media store (newest first). */
    public static void picturesOnDevice(int count) throws Exception {
        picturesOnDevice(count, 40, 30);
    }

    /** The same, each picture (about) width x height pixels. */
    public static void picturesOnDevice(int count, int width, int height) throws Exception {
        DeviceMedia.rows = null;
        picturesIn("DCIM", count, width, height);
    }

    /** The same in another folder of the device, added to the pictures already there (older than them). */
    public static void picturesIn(String folder, int count, int width, int height) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), folder);
        dir.mkdirs();
        MatrixCursor rows = DeviceMedia.rows != null ? DeviceMedia.rows : new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_ADDED});
        for (int i = 0, older = rows.getCount(); i < count; i++) {
            File f = new File(dir, "IMG_" + i + ".jpg");
            Bitmap bmp = Bitmap.createBitmap(width + i, height, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.rgb(40 * i % 255, 120, 200));
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            rows.addRow(new Object[]{f.getAbsolutePath(), f.getName(), f.length(), width + i, height, "image/jpeg", 1000 - older - i});
        }
        DeviceMedia.rows = rows;
        // each test has a new content resolver: register the media store again
        Robolectric.buildContentProvider(DeviceMedia.class).create(MediaStore.AUTHORITY);
    }

    /** The device's media store: the rows a test put there. */
    public static class DeviceMedia extends ContentProvider {
        static MatrixCursor rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (rows != null) {
                rows.moveToPosition(-1);
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The texts of the tips (toasts) the app showed, newest last, or "" when none. */
    public static String tip() {
        StringBuilder sb = new StringBuilder();
        for (android.widget.Toast t : org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (t.getView() != null) {
                texts(t.getView(), sb);
            }
        }
        return sb.append(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).toString();
    }

    static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** What the phone's microphone gave for the clip the recorder view made (Robolectric's recorder writes none). */
    public static void recordedSound(View recorder) throws Exception {
        java.lang.reflect.Field f = recorder.getClass().getDeclaredField("audioPath");
        f.setAccessible(true);
        try (FileOutputStream out = new FileOutputStream((String) f.get(recorder))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x02, 0x1F, (byte) 0xFC});
        }
    }

    /** In the open picture picker: ticks the pictures at these places of the grid, then confirms. */
    public static void pickPictures(AppDriver app, int... cells) {
        androidx.recyclerview.widget.RecyclerView grid = app.top().findViewById(com.raldedor.packet.R.id.recycler);
        for (int cell : cells) {
            ((ViewGroup) grid.getChildAt(cell)).getChildAt(1).performClick();
        }
        click(app.top(), com.raldedor.packet.R.id.bar_title_action_ok);
        app.run(500);
    }

    /** The first view of a class under root. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T firstOf(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static <T extends View> T view(Activity a, int id) {
        return a.findViewById(id);
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + a.getResources().getResourceEntryName(id) + " on " + a);
        }
        v.performClick();
    }

    /**
     * A user list's next page (the server's path) fails once when the list is scrolled to its end: the
     * footer offers a retry, and a tap on it brings the page.
     */
    public static void aFailedNextPageLoadsAgainFromTheFooter(AppDriver app, androidx.recyclerview.widget.RecyclerView list, String path) {
        org.junit.Assert.assertTrue(app.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 20, 5000));
        backend.Backend.Handler users = backend.Backend.get().route(path);
        boolean[] failed = {false};
        backend.Backend.get().on(path, req -> {
            if (!failed[0] && req.decodedLong("offset", 0) > 0) {
                failed[0] = true;
                throw new backend.Backend.Fail(500, "server busy");
            }
            return users.handle(req);
        });
        try {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            org.junit.Assert.assertTrue(app.waitUntil(() -> failed[0], 5000));
            app.run(1000);
            View footer = withText(list, "Load failed, tap to retry");
            org.junit.Assert.assertTrue(app.texts(), footer != null);
            footer.performClick();
            org.junit.Assert.assertTrue(app.texts(), app.waitUntil(() -> list.getAdapter().getItemCount() > 25, 5000));
        } finally {
            backend.Backend.get().on(path, users);
        }
    }

    /** The first showing view whose text is the given one. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    public static void clickText(AppDriver app, String text) {
        View root = AppDriver.dialog() != null ? AppDriver.dialog().getWindow().getDecorView() : app.top().getWindow().getDecorView();
        View v = withText(root, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on\n" + app.screen());
        }
        // a row of a list is picked through its list; anything else by its first clickable view
        for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
            if (p.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) p.getParent();
                int position = list.getPositionForView(p);
                list.performItemClick(p, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }
}

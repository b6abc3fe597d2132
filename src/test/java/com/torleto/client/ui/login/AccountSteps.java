/*
 * Static helpers that the account tests use to drive Robolectric activities and dialogs: they type
 * into inputs and tap buttons by id, tap views by their shown text, fake a gallery picture and
 * read the latest toast. Lookups by text go through one depth-first search, find, which both
 * tapInDialog and tapText use. lastTip walks a toast's custom view with the same pattern in
 * collect. galleryHolds writes a real PNG and registers a content provider under the media store
 * authority, so every media query the app makes returns that one row. Each helper fails the
 * running test through a JUnit assertion instead of returning an error.
 */
package com.torleto.client.ui.login;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raldedor.packet.AppDriver;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the account tests do on the phone's screens: type, tap, read the tips the app shows. */
public final class AccountSteps {

    /**
     * No instances are made; every member is static.
     */
    private AccountSteps() {
    }

    /** Launches the app with no user stored and waits for the register/login screen. */
    public static UiNewRegisiterGroup openLoginScreen(AppDriver app) {
        UiNewRegisiterGroup group = app.waitFor(UiNewRegisiterGroup.class, 15000);
        // The assertion message is app.screen(), so a failed wait reports what the driver shows at
        // that moment.
        assertNotNull(app.screen(), group);
        // A fixed settling delay after the screen appears and before the caller types into it; it
        // is not a condition.
        app.run(1200);
        return group;
    }

    /**
     * The id must resolve to a shown EditText, and a missing, hidden or non-text view fails the
     * test with the id and the activity in the message. setText replaces any text already there.
     */
    public static void type(Activity a, int id, String text) {
        View v = a.findViewById(id);
        assertTrue("no input " + id + " on " + a, v instanceof EditText && v.isShown());
        ((EditText) v).setText(text);
    }

    /**
     * Same check as type, but any shown view qualifies; performClick runs the view's click
     * listener directly on the test thread.
     */
    public static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("no button " + id + " on " + a, v != null && v.isShown());
        v.performClick();
    }

    /** Taps the view of the showing dialog that shows the text (the newest such dialog). */
    public static void tapInDialog(String text) {
        // Later matches overwrite earlier ones, so when several showing dialogs contain the text,
        // the last one in ShadowDialog's list is chosen.
        Dialog d = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // isShowing drops entries that are no longer on screen.
            if (shown.isShowing() && find(shown.getWindow().getDecorView(), text) != null) {
                d = shown;
            }
        }
        assertNotNull("no dialog shows \"" + text + "\"", d);
        // tapText searches the chosen dialog's decor view again, so the click reaches the same
        // first match that find returned here.
        tapText(d.getWindow().getDecorView(), text);
    }

    /** Taps what shows the text on the screen (the view, or the row around it that takes the tap). */
    public static void tapText(View root, String text) {
        View v = find(root, text);
        assertNotNull("no \"" + text + "\" on the screen", v);
        // Climbs from a label to the nearest ancestor with a click listener, for example from a
        // TextView inside a clickable row. If no ancestor has one, the loop stops at the topmost
        // View and clicks that, which has no listener to run.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /**
     * Pre-order depth-first search that returns the first TextView, Button and EditText included
     * as subclasses, whose text equals the argument exactly. contentEquals compares against any
     * CharSequence, such as a Spannable. Visibility is never checked, so hidden views match too.
     * Returns null when nothing matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The phone's gallery holds one picture of the size (a PNG file the media store lists). */
    public static File galleryHolds(int width, int height) throws Exception {
        // A fixed file name in the app's external files directory, so a second call in the same
        // test overwrites the first picture.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "photo.png");
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Every pixel gets one opaque colour, so the image is not transparent.
        bmp.eraseColor(Color.rgb(90, 140, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the encoder ignores the quality value 100.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A one-row cursor over the media store image columns; DATA holds the absolute path of the
        // file just written.
        MatrixCursor row = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_ADDED});
        // file.length() is read after the stream has closed, so SIZE is the final PNG size.
        // DATE_ADDED is in seconds, hence the division by 1000.
        row.addRow(new Object[]{file.getAbsolutePath(), file.getName(), file.length(), width, height, "image/png", System.currentTimeMillis() / 1000});
        // Only query does real work: insert returns null, and delete and update report zero rows.
        ContentProvider media = new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                // The same MatrixCursor is handed out on every query, so it is rewound first in
                // case an earlier reader left it at its end. The URI, projection, selection and
                // sort arguments are ignored.
                row.moveToPosition(-1);
                return row;
            }

            @Override
            public String getType(Uri uri) {
                return "image/png";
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
        };
        // Registers the provider for MediaStore.AUTHORITY in Robolectric's content resolver, so
        // any query under that authority returns this row whatever its URI.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        return file;
    }

    /** The text of the last tip (toast) the app showed, or "". */
    public static String lastTip() {
        // Only the most recent toast counts; an earlier tip is no longer reported once another
        // toast has been shown.
        Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return "";
        }
        // A toast with a custom view has its text gathered from every TextView inside it and
        // joined in tree order with no separator, so the result may carry stray whitespace that
        // callers trim.
        if (t.getView() != null) {
            StringBuilder sb = new StringBuilder();
            collect(t.getView(), sb);
            return sb.toString();
        }
        // Otherwise the toast's plain text is used, and null becomes "" so callers can use
        // contains or equals directly.
        String s = ShadowToast.getTextOfLatestToast();
        return s == null ? "" : s;
    }

    /**
     * Same pre-order walk as find, but it never stops early and appends the text of every
     * TextView, hidden ones included.
     */
    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}

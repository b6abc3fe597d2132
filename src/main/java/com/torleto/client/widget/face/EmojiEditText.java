/*
 * Provides an EditText that shows face codes as image spans but counts its length limit in plain
 * face-code characters instead of displayed characters. Insertions from faces, the clipboard or
 * another field rebuild the whole content: the text is edited in a copy, turned into HTML,
 * converted back into spans by FaceHelper, and set again. Before each rebuild the plain length is
 * checked against maxLength, and the real LengthFilter is narrowed to filterLength, the capacity
 * left in displayed characters. An internal TextWatcher widens that capacity again after deletions
 * and forwards events to the single user watcher. Copy and cut put the plain form on the
 * clipboard, and paste goes through the same rebuild.
 */
package com.torleto.client.widget.face;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Selection;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.face.FaceImageGetter;
import com.torleto.client.tools.face.FaceType;
import com.torleto.platform.libs.AndroidAttributes;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.lang.reflect.Field;

public class EmojiEditText extends AppCompatEditText {
    private Context context;

    private boolean defaultMaxLength = false;
    /**
     * maxLength is the limit in plain face-code characters, and filterLength is the capacity given
     * to the installed LengthFilter in displayed characters; both are -1 when no limit is known.
     */
    private int maxLength = -1, filterLength = -1;
    /**
     * Plain-text length recorded by the last successful insertion and lowered by
     * restoreDeletedText; getCurrentLength uses it only while it is positive.
     */
    private int cachedLength = 0;
    FaceImageGetter faceGetter = null;
    TextWatcher userTextWatcher = null;
    String baseFace = null;
    /**
     * A null or empty message suppresses the tip, since every place that shows it checks
     * TextUtils.isEmpty first.
     */
    String maxLengthMessage = null;

    /**
     * Set by beforeTextChanged for a pure deletion and cleared in afterTextChanged, with
     * deletedText holding the removed spans so their plain length can be given back.
     */
    boolean deleting = false;
    boolean pasting = false;
    boolean reservedFlag = false;
    CharSequence deletedText = null;
    CharSequence pendingText = null;
    int savedStart = -1, savedEnd = -1;

    public EmojiEditText(Context context) {
        super(context);
        this.context = context;
        initFromAttributes(null);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initFromAttributes(attrs);
    }

    public EmojiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initFromAttributes(attrs);
    }

    /**
     * The key for the first default face is passed to FaceHelper.toSpanned on every rebuild; false
     * passes null instead.
     */
    public void setDefaultBaseFace(boolean set) {
        if (set) {
            baseFace = FaceHelper.getFaceKey(FaceType.DefaultFace, 0);
        } else {
            baseFace = null;
        }
    }

    /**
     * Field initializers run only after the super constructor returns, so the limit is derived
     * here: a positive maxLength attribute is replaced by the value read from the installed
     * LengthFilter, which is -1 if no such filter is found.
     */
    private void initFromAttributes(AttributeSet attrs) {
        if (attrs != null) {
            AndroidAttributes attributes = new AndroidAttributes(context, attrs);
            maxLength = attributes.getIntAttribute("maxLength", -1);
        }
        if (maxLength > 0) {
            maxLength = getReflexMaxLength();
        }
        filterLength = maxLength;
        installListeners();
    }

    /**
     * A resource id of zero or less stores an empty message, which disables the tip.
     */
    public void setMaxLengthHit(int resId) {
        if (resId > 0) {
            maxLengthMessage = UiUtils.getString(resId);
        } else {
            maxLengthMessage = "";
        }
    }

    public void setMaxLengthHit(String hit) {
        maxLengthMessage = hit;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Returns cachedLength only when plain-length accounting is active and the cache is positive;
     * otherwise it falls back to the displayed length, so an empty field or one with no limit
     * reports getText().length().
     */
    public int getCurrentLength() {
        if (defaultMaxLength || maxLength <= 0 || cachedLength <= 0) {
            return getText().length();
        } else {
            return cachedLength;
        }
    }

    /**
     * When true, the limit applies to displayed characters: insertions stop only once the
     * selection end reaches maxLength, and the filter is never narrowed.
     */
    public void setDefaultMaxLength(boolean def) {
        this.defaultMaxLength = def;
    }

    public void setMaxLength(int maxLength) {
        applyMaxLength(maxLength, false);
    }

    /**
     * Without restore, both limits take the new value and a fresh filter is installed. With
     * restore, maxLength is kept and filterLength is capped at it; with maxLength 100, a request
     * of 120 gives a filter of 100 and a request of 72 gives 72. super.setFilters is called so
     * that the override below does not overwrite maxLength with the filter capacity.
     */
    private void applyMaxLength(int maxLength, boolean restore) {
        if (!restore) {
            this.maxLength = maxLength;
            filterLength = maxLength;
            super.setFilters(new InputFilter[]{createLengthFilter(maxLength)});
        } else {
            if (maxLength > this.maxLength) {
                filterLength = this.maxLength;
            } else {
                filterLength = maxLength;
            }
            super.setFilters(new InputFilter[]{createLengthFilter(filterLength)});
        }
    }

    /**
     * The anonymous filter reads the outer maxLength and filterLength fields when it filters, so
     * later changes take effect without reinstalling it. It shows the tip when the combined source
     * and destination lengths reach either limit and the message is non-empty, then still defers
     * to LengthFilter truncation at the constructed length.
     */
    private InputFilter.LengthFilter createLengthFilter(int length) {
        return new InputFilter.LengthFilter(length) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (maxLength <= 0) {
                    return super.filter(source, start, end, dest, dstart, dend);
                }
                if ((source.length() + dest.length() >= filterLength || source.length() + dest.length() >= maxLength) && !TextUtils.isEmpty(maxLengthMessage)) {
                    DialogHelper.showTip(context, maxLengthMessage);
                }
                return super.filter(source, start, end, dest, dstart, dend);
            }
        };
    }

    /**
     * On API 21 and later, getMax is readable, so maxLength takes the max of the first
     * LengthFilter. This branch returns true even when none is found, which leaves maxLength
     * unchanged. Older versions return false so that the caller falls back to reflection.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean updateMaxLengthFromFilters(InputFilter[] filters) {
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP) {
            if (filters != null) {
                for (InputFilter f : filters) {
                    if ((f instanceof InputFilter.LengthFilter)) {
                        maxLength = ((InputFilter.LengthFilter) f).getMax();
                        return true;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the private mMax field of each filter whose class is exactly InputFilter.LengthFilter,
     * so subclasses such as the one from createLengthFilter are skipped. The last match wins. A
     * reflection failure is logged, and the value found so far is returned, or -1 if none was
     * found.
     */
    private int getReflexMaxLength() {
        int maxLength = -1;
        try {
            InputFilter[] values = getFilters();
            for (InputFilter filter : values) {
                Class<?> clazz = filter.getClass();
                if (clazz.getName().equals("android.text.InputFilter$LengthFilter")) {
                    Field[] fields = clazz.getDeclaredFields();
                    for (Field field : fields) {
                        if (field.getName().equals("mMax")) {
                            field.setAccessible(true);
                            maxLength = (Integer) field.get(filter);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return maxLength;
    }

    /**
     * Filters set from outside pass through here and update maxLength, but filterLength stays as
     * it was.
     */
    @Override
    public void setFilters(InputFilter[] filters) {
        super.setFilters(filters);
        if (!updateMaxLengthFromFilters(filters)) {
            maxLength = getReflexMaxLength();
        }
    }

    public void setFaceImageGetter(FaceImageGetter getter) {
        this.faceGetter = getter;
    }

    /**
     * Creates a default FaceImageGetter on first use unless one was set.
     */
    private FaceImageGetter getGetter() {
        if (faceGetter == null) faceGetter = new FaceImageGetter();
        return faceGetter;
    }

    public void refreshFaces() {
        FaceHelper.deleteLastChar(this);
    }

    /**
     * Each character of the removed text is measured on its own through FaceHelper.toPlainText. A
     * one-char plain form that isValidChar accepts counts 1, and an empty plain form counts 1.
     * Otherwise the plain form's length counts, so a span whose plain form is six chars gives back
     * 6. The total is taken off cachedLength and added to the filter capacity, which
     * applyMaxLength caps at maxLength.
     */
    private void restoreDeletedText(CharSequence deletedText) {
        if (maxLength > 0 && deletedText != null) {
            int deletedLength = 0;
            int i = 0, j = 1;
            while (i < deletedText.length()) {
                SpannableString string = new SpannableString(deletedText.subSequence(i, j));
                String plainText = FaceHelper.toPlainText(string);
                if (!plainText.equals("")) {
                    if (plainText.length()==1 && isValidChar(plainText.charAt(0))) {
                        deletedLength++;
                    } else {
                        deletedLength += plainText.length();
                    }
                } else {
                    deletedLength++;
                }
                // i takes the old j and j advances, so each window covers exactly one char.
                i = j++;
            }
            cachedLength -= deletedLength;
            applyMaxLength(filterLength + deletedLength, true);
        }
    }

    /**
     * Appends the plain text of another field at the end. The check uses >=, so the combined plain
     * length must stay below maxLength: with maxLength 10, 6 existing plus 4 inserted chars are
     * rejected with the tip.
     */
    public void insertFromEditText(EditText editText) {
        if (editText != null) {
            Editable editable = getText();
            SpannableStringBuilder swap = new SpannableStringBuilder(editable);
            String insertText = FaceHelper.toPlainText(editText.getText());
            int toMaxLength = maxLength;
            if (!defaultMaxLength && maxLength > 0) {
                String realText = FaceHelper.toPlainText(getText());
                if (realText.length() + insertText.length() >= maxLength) {
                    if (!TextUtils.isEmpty(maxLengthMessage)) {
                        DialogHelper.showTip(context, maxLengthMessage);
                    }
                    return;
                }
                cachedLength = realText.length() + insertText.length();
                // The remaining plain budget is added to the current displayed length; with
                // maxLength 100, 30 plain chars shown as 12 displayed chars, and 10 inserted, the
                // capacity is 12 + 60 = 72.
                toMaxLength = editable.length() + (maxLength - realText.length() - insertText.length());
            }
            swap.append(insertText);
            String html = (Build.VERSION.SDK_INT >= 24 ? Html.toHtml(swap) : Html.toHtml(swap)).replace("\n", "");
            Spanned head = FaceHelper.toSpanned(baseFace, html, true, getGetter(), null, null);
            SpannableStringBuilder builder = new SpannableStringBuilder(head);
            // Html.toHtml wraps content in paragraph markup, so the converted text can end in line
            // breaks; they are trimmed before the text is set.
            StringUtils.trimTrailing(builder, '\n');
            // The narrowed filter is installed before setText so that the rebuilt text is already
            // subject to it.
            if (!defaultMaxLength && maxLength > 0) {
                applyMaxLength(toMaxLength, true);
            }
            setText(builder);
        }
    }

    /**
     * Replaces the selection with the plain form of the given text and rebuilds it through the
     * same HTML and FaceHelper path as insertFromEditText; a negative selection is treated as
     * position 0.
     */
    private void pasteText(CharSequence text) {
        if (text != null) {
            String insertText = FaceHelper.toPlainText(new SpannableStringBuilder(text));   // raw text
            Editable editable = getText();
            SpannableStringBuilder swap = new SpannableStringBuilder(editable);
            int start = getSelectionStart();
            int end = getSelectionEnd();
            if (start < 0) {
                start = 0;
            }
            if (end < 0) {
                end = 0;
            }
            int toMaxLength = maxLength;
            if (defaultMaxLength) {
                // In displayed-length mode only the selection end is checked, so a paste at or
                // past maxLength is dropped without the tip.
                if (maxLength > 0 && end>= maxLength) {
                    return;
                }
            } else if (maxLength > 0) {
                String realText = FaceHelper.toPlainText(getText());
                if (realText.length() + insertText.length() >= maxLength) {
                    if (!TextUtils.isEmpty(maxLengthMessage)) {
                        DialogHelper.showTip(context, maxLengthMessage);
                    }
                    return;
                }
                cachedLength = realText.length() + insertText.length();
                toMaxLength = editable.length() + (maxLength - realText.length() - insertText.length());
            }
            swap.replace(start, end, insertText);
            String html = (Build.VERSION.SDK_INT >= 24 ? Html.toHtml(swap) : Html.toHtml(swap)).replace("\n", "");
            Spanned head = FaceHelper.toSpanned(baseFace, html, true, getGetter(), null, null);
            SpannableStringBuilder builder = new SpannableStringBuilder(head);
            StringUtils.trimTrailing(builder, '\n');
            if (!defaultMaxLength && maxLength > 0) {
                applyMaxLength(toMaxLength, true);
            }
            setText(builder);
            // The cursor goes after the inserted text, counted in plain characters, and is left
            // alone if that index would exceed the rebuilt length.
            if (start + insertText.length() <= getText().length()) {
                setSelection(start + insertText.length());
            }
        }
    }

    /** Removes the face (or character) before the cursor. */
    public void deleteFace() {
        FaceHelper.deleteLastChar(this);
    }

    /**
     * Inserts the wrapped code for a face at the selection, with the same limit checks and rebuild
     * as pasteText; the limit counts the code's plain length.
     */
    public void insertFace(FaceType type, String title) {
        Editable editable = getText();
        SpannableStringBuilder swap = new SpannableStringBuilder(editable);
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start < 0) {
            start = 0;
        }
        if (end < 0) {
            end = 0;
        }
        String insertText = FaceHelper.wrapFaceCode(type, title);
        int toMaxLength = maxLength;
        if (defaultMaxLength) {
            if (maxLength > 0 && end>= maxLength) {
                return;
            }
        } else if (maxLength > 0) {
            String realText = FaceHelper.toPlainText(getText());
            if (realText.length() + insertText.length() >= maxLength) {
                if (!TextUtils.isEmpty(maxLengthMessage)) {
                    DialogHelper.showTip(context, maxLengthMessage);
                }
                return;
            }
            cachedLength = realText.length() + insertText.length();
            toMaxLength = editable.length() + (maxLength - realText.length() - insertText.length());
        }
        swap.replace(start, end, insertText);
        String html = (Build.VERSION.SDK_INT >= 24 ? Html.toHtml(swap) : Html.toHtml(swap)).replace("\n", "");
        Spanned head = FaceHelper.toSpanned(baseFace, html, true, getGetter(), null, null);
        SpannableStringBuilder builder = new SpannableStringBuilder(head);
        StringUtils.trimTrailing(builder, '\n');
        if (!defaultMaxLength && maxLength > 0) {
            applyMaxLength(toMaxLength, true);
        }
        setText(builder);
        // The cursor is placed one past the insertion start, only when the start lies within the
        // rebuilt text.
        if (start < getText().length()) {
            setSelection(start + 1);
        }
    }

    /**
     * Only one external watcher is kept: a second call replaces the first, and removal clears it
     * whatever watcher is passed; the internal watcher from installListeners forwards to it.
     */
    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        userTextWatcher = watcher;
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        userTextWatcher = null;
    }

    /**
     * Returning false from onCreateActionMode aborts the selection action mode; cut, copy and
     * paste ids are still handled in onTextContextMenuItem.
     */
    private void installListeners() {
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });

        super.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Only pure removals count as deleting, so a replacement with after greater than 0
                // does not. The removed range is copied now because it is gone once the change is
                // applied.
                deleting = count > 0 && after == 0;
                if (deleting) {
                    pasting = false;
                    deletedText = getText().subSequence(start, start + count);
                }
                if (userTextWatcher != null) userTextWatcher.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (userTextWatcher != null) userTextWatcher.onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Capacity is given back after the change, so the wider filter applies to later
                // edits; the flags are then reset for the next change.
                if (deleting && (deletedText != null)) {
                    restoreDeletedText(deletedText);
                }
                deleting = false;
                deletedText = null;
                pasting = false;
                if (userTextWatcher != null) userTextWatcher.afterTextChanged(s);
                getCurrentLength();
            }
        });
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Without focus the whole text is the range; with focus the selection bounds are ordered
        // and clamped at zero.
        int min = 0, max = getText().length();
        if (isFocused()) {
            int selStart = getSelectionStart();
            int selEnd = getSelectionEnd();
            min = Math.max(0, Math.min(selStart, selEnd));
            max = Math.max(0, Math.max(selStart, selEnd));
        }
        // The selected text is taken before super runs, since cut removes it.
        CharSequence selected = (min >= 0 && max > 0) ? getEditableText().subSequence(min, max) : null;
        // Super runs for every id except paste, whose clipboard text is inserted by pasteText;
        // for copy and cut, the plain form is put on the clipboard. Only these three ids return
        // true.
        if (id != android.R.id.paste) {
            super.onTextContextMenuItem(id);
        }
        switch (id) {
            case android.R.id.paste:
                // Null or empty clipboard text is ignored, but the paste id is still reported as
                // handled.
                CharSequence raw = StringUtils.getClipboardText();
                if (raw != null && !"".equals(raw)) {
                    pasting = true;
                    pasteText(raw);
                }
                return true;
            case android.R.id.cut:
            case android.R.id.copy:
                if (min >= 0 && max > 0) {
                    try {
                        CharSequence seq = selected;
                        SpannableStringBuilder builder = new SpannableStringBuilder(seq);
                        StringUtils.copyToClipboard(FaceHelper.toPlainText(builder));
                    } catch (Exception e) {
                        AppLogs.logException(e);
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * Returns FaceHelper's plain form of the whole content, the same form that the length checks
     * and the clipboard copy use.
     */
    public String getFaceText() {
        return FaceHelper.toPlainText(getText());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        // A negative selection start or end means there is no cursor, so the cursor is moved to
        // the end before the event is dispatched.
        if (start < 0 || end < 0) {
            Selection.setSelection(getText(), getText().length());
        } else {
            if (start != end && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Refresh span
                Editable editable = getText();
                setText(null);
                setText(editable);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // true for NUL, tab, line breaks and non-surrogate chars from space upward
    private boolean isValidChar(char c) {
        return (c == 0x0) ||
                (c == 0x9) ||
                (c == 0xA) ||
                (c == 0xD) ||
                ((c >= 0x20) && (c <= 0xD7FF)) ||
                ((c >= 0xE000) && (c <= 0xFFFD)) ||
                ((c >= 0x10000) && (c <= 0x10FFFF));
    }

}

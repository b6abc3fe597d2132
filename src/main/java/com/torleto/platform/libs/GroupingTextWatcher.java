/*
 * Reformats an EditText's text as it is typed: every "-" is stripped, one is reinserted after each
 * groupSize characters, and the cursor is kept next to the edited character. The watcher must be
 * registered on the same EditText given to the constructor, because onTextChanged detaches itself
 * from that field, writes the result back, then reattaches. Subclasses get the edited value
 * through onValueChanged before the write, and onFormatComplete after the cursor is placed.
 */
package com.torleto.platform.libs;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.torleto.platform.tools.AppLogs;

/**
 * 动态给字符串插入分隔符
 */
public abstract class GroupingTextWatcher implements FormatWatcher {
    View placeholderView = null;//文本非空时显示的控件
    EditText editText = null;//编辑控件
    View suffixView = null;
    public boolean enabled = false;
    public int separatorCount = 0;
    /**
     * Group length read on every change; 4 turns "12345678" into "1234-5678".
     */
    public int groupSize = 4;//用分隔符分隔的长度

    public GroupingTextWatcher(EditText editText, View placeholderView) {
        this.editText = editText;
        this.placeholderView = placeholderView;
    }

    /**
     * 文本非空时显示的控件
     */
    public View getPlaceholderView() {
        return placeholderView;
    }

    public void setSuffixView(View suffixView) {
        this.suffixView = suffixView;
    }

    public View getSuffixView() {
        return suffixView;
    }

    /**
     * 格式化之前回调，value为本次修改后(未插入分隔符)的文本
     */
    public abstract void onValueChanged(GroupingTextWatcher event, String value);

    /**
     * 当文本框格式化完成,给其设置了新文本之后
     */
    public abstract void onFormatComplete(GroupingTextWatcher event);

    /**
     * Value passed to onValueChanged on the previous call, before regrouping; read for the
     * deletion check and the cursor shift.
     */
    private String lastText = "";

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start,
                              int before, int count) {
        String value = charSequence.toString();//获取修改后的值。
        int editTextSelectionStart = editText.getSelectionStart();
        //注意先删除回调(因为下面要setText，如不删除就遭到其死循环)；函数结束时记得添加回来
        editText.removeTextChangedListener(this);
        if (before > 0) {//如果是删除操作：当是删除了"-"分隔符，就把这个分隔的左边的字符一并删除。
            try {
                if (start + 1 <= lastText.length() && "-".equals(lastText.substring(start, start + 1))) {
                    if (lastText.length() - 1 > start) {
                        // With start 0 this substring throws; the catch below logs it and value
                        // stays as typed.
                        value = value.substring(0, start - 1) + value.substring(start);
                    } else {
                        value = lastText + value.substring(start);
                    }
                    editTextSelectionStart--;//虽然只删除了"-"一个字符，但同时多删了分隔符左边的一个字符
                    if (value.length() > 0 && value.startsWith("-", value.length() - 1)) {
                        value = value.substring(0, value.length() - 1);
                    }
                }
            } catch (Exception e) {
                AppLogs.logException(e);
            }
        }
        onValueChanged(this, value);
        this.lastText = value;
        // Dashes already in value are stripped before regrouping, so separators never double up.
        value = StringUtils.insertSeparatorEvery(value.replace("-", ""), groupSize, "-");
        editText.setText(value);//将格式化后的字符串set到文本框

        // before 个旧字符被 count 个新字符替换
        if (before <= 0 && count > 0) {//如果本次是新增字符
            // With groupSize 4, typing "5" after "1234" gives value "12345" and cursor 5. The
            // field becomes "1234-5" (length 6 > 5), so the cursor moves to 6, past the new dash.
            if (lastText.length() < editText.length()) {//如果格式化过程进行了分隔符插入处理，就把新位置定位在新增字符后面(跳过分隔符)
                editTextSelectionStart++;
            }
        }
        if (editTextSelectionStart > editText.length())
            editTextSelectionStart = editText.length();//如果上面操作后，光标跑到后面去了，就把它拉回来
        editText.setSelection(editTextSelectionStart);//重新对光标定位
        //格式化完成回调
        onFormatComplete(this);
        // Reattached only after onFormatComplete, so text that callback sets is not regrouped.
        editText.addTextChangedListener(this);
        View placeholderView = getPlaceholderView();
        if (placeholderView != null) {
            placeholderView.setVisibility(editText.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

}

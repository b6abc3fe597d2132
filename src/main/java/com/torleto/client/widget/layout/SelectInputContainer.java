/*
 * Lays out an inline phone-number EditText and item chip views in rows that wrap at the container
 * width. Typing a space or newline, or entering a valid 11-digit mobile number, turns the text
 * into an Item reported to listener as event 1; removals are reported as event 2 and other edits
 * as event 3. The first tap on a chip selects it and a second tap removes it, and backspace on an
 * empty input does the same to the child before the last. When a ScrollView and a line limit are
 * bound, measuring also resizes that ScrollView so it grows up to maxLine rows and then scrolls.
 */
package com.torleto.client.widget.layout;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.Item;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.tools.UiUtils;

import java.util.Collection;
import java.util.HashMap;

// 滑动+换行，限制固定输入框高度
// 支持手输号码格式

public class SelectInputContainer extends ViewGroup {
    public Context context;
    // 列行数
    // 最小高度使用时自己管理
    int maxLine = 0;
    /**
     * Floor for the estimated height, taken from getSuggestedMinimumHeight the first time it is
     * needed.
     */
    int suggestedMinHeight = 0;
    String hintText = "";
    int itemHeight = ScreenAdapter.dpToPxInt(32);
    int itemSpacing = ScreenAdapter.dpToPxInt(4);
    // 有滚动容器时
    ScrollView scrollView = null;
    ViewGroup.LayoutParams itemLayoutParams = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        itemHeight);
    public EditText inputEdit = null;
    /**
     * Chips keyed by an Integer that is also the chip view's tag; isSelected compares a key with
     * the selected item's hashCode.
     */
    HashMap<Integer, Item> items = new HashMap<Integer, Item>();
    private LayoutInflater inflater;

    Item selectedItem = null;

    public IntEventCallback listener = null;
    /**
     * Run through post, so it executes after the current event has finished.
     */
    Runnable scrollToBottom = new Runnable() {
        @Override
        public void run() {
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }
    };
    Runnable relayoutScroll = new Runnable() {
        @Override
        public void run() {
            scrollView.requestLayout();
        }
    };
    OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            View itemView = (View) v.getTag();
            toggleItem(itemView);
        }
    };
    OnClickListener containerClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            focusInput();
        }
    };

    public void setScroll(ScrollView scroll) {
        bindScroll(scroll, 0);
    }

    /**
     * Binding a ScrollView enables the height management in layoutChildren; lines of 0, which
     * setScroll passes, leaves the ScrollView's height alone.
     */
    public void bindScroll(ScrollView scroll, int lines) {
        scrollView = scroll;
        maxLine = lines;
        scrollView.setMinimumHeight(ScreenAdapter.dpToPxInt(36));
        if (suggestedMinHeight <= 0) {
            suggestedMinHeight = getSuggestedMinimumHeight();
        }
    }

    public void setMaxLine(int count) {
        maxLine = count;
    }

    public Collection<Item> getInfoItemList() {
        return items.values();
    }

    public int getListSize() {
        return items.size();
    }

    public SelectInputContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initInput();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                focusInput();
            }
        });
    }

    /**
     * Posts a scroll to the bottom before focusing, then asks the input method manager to show the
     * soft keyboard for the field.
     */
    void focusInput() {
        if (inputEdit != null) {
            if (scrollView != null) {
                scrollView.post(scrollToBottom);
            }
            inputEdit.requestFocus();
            InputMethodManager inputManager =
                (InputMethodManager) PlatformContext.getApplication().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(inputEdit, 0);
        }
    }

    /**
     * Fires event 2 even when nothing was stored under the key, and passes null in that case.
     */
    void removeItem(Object uin) {
        Item item = items.remove(uin);
        if (isSelected(uin)) {
            selectedItem = null;
        }
        if (listener != null) {
            listener.onIntEvent(2, item);
        }
        updateHint();
    }

    @Override
    public void removeAllViews() {
        removeViews(0, getChildCount() - 1);
        // Clears the map and the selection state as well as the views, then restores the hint
        // because the list is now empty.
        items.clear();
        clearSelection();
        selectedItem = null;
        updateHint();
    }

    void clearSelection() {
        if (selectedItem != null) {
            selectedItem.checked = false;
        }
    }

    boolean isSelected(Object uin) {
        return selectedItem != null && uin.equals(selectedItem.hashCode());
    }

    /**
     * Two-step delete. An unchecked chip becomes the single selection, shown with a visible delete
     * mark, a highlighted background and white text. Tapping a chip that is already checked
     * removes it from the map and from the layout.
     */
    void toggleItem(View item) {
        if (item == null) {
            return;
        } else {
            Item iitem = items.get(item.getTag());
            if (iitem == null) {
                return;
            } else {
                if (!iitem.checked) {
                    clearSelection();
                    selectedItem = iitem;
                    iitem.checked = true;
                    item.findViewById(R.id.container_input_del).setVisibility(View.VISIBLE);
                    item.setBackgroundResource(R.drawable.widget_contial_item_s);
                    TextView text = (TextView) item.findViewById(R.id.container_input_text);
                    text.setTextColor(UiUtils.getColor(R.color.white));
                } else {
                    removeItem(item.getTag());
                    removeView(item);
                }
            }
        }
    }

    public void setEditTextHintText(String text) {
        hintText = text;
        updateHint();
    }

    /**
     * The hint shows only while no chips exist.
     */
    void updateHint() {
        if (items != null && items.size() > 0) {
            inputEdit.setHint("");
        } else {
            inputEdit.setHint(hintText);
        }
    }

    void initInput() {
        inputEdit = new EditText(context);
        inputEdit.setBackgroundResource(0);
        inputEdit.setMaxLines(1);
        // Phone keyboard with an 11-character cap, which matches the 11-digit check in
        // onTextChanged.
        inputEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        InputFilter[] fs = new InputFilter[]{new InputFilter.LengthFilter(11)};
        inputEdit.setFilters(fs);
        inputEdit.setTextSize(15);
        inputEdit.setHintTextColor(UiUtils.getColor(com.torleto.jtycore.R.color.light_gray));
        inputEdit.setCursorVisible(true);
        addView(inputEdit);

        inputEdit.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Backspace in an empty field, with chips present, acts on the child just before
                // the last: the first press selects that chip and the second removes it. Returning
                // false lets the key event reach the EditText as usual.
                if (KeyEvent.KEYCODE_DEL == keyCode && event.getAction() == KeyEvent.ACTION_DOWN &&
                    items.size() > 0 &&
                    inputEdit.getEditableText().length() <= 0) {
                    View itemView = getChildAt(getChildCount() - 2);
                    if (itemView != null) {
                        toggleItem(itemView);
                    }
                }
                return false;
            }
        });

        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only insertions are checked, and only their first inserted character; deletions
                // fall through to event 3.
                if (before <= 0 && count > 0) {
                    char ch = s.charAt(start);
                    if (ch == '\n' || ch == ' ') {
                        // A lone separator is dropped without creating an item, while longer text
                        // is trimmed and reported. The field is cleared either way, and the
                        // clearing re-enters this callback as a deletion, which reports event 3
                        // with empty text.
                        if (s.length() > 1) {
                            Item item = new Item(s.toString().trim());
                            if (listener != null) {
                                listener.onIntEvent(1, item);
                            }
                        }
                        inputEdit.setText("");
                        return;
                    } else if (s.length() == 11 && Validator.isMobilePhone(s.toString())) {
                        Item item = new Item(s.toString().trim());
                        inputEdit.setText("");
                        if (listener != null) {
                            listener.onIntEvent(1, item);
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onIntEvent(3, s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void addView(View child) {
        super.addView(child);
    }

    int cachedWidth = 0;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        // Children are measured with unspecified specs, so each one reports its natural size for
        // the flow layout.
        for (int i = 0; i < count; ++i) {
            View v = getChildAt(i);
            v.measure(0, 0);
        }

        // On the first pass the width is not yet measured, so this returns 0. That pass runs
        // super.onMeasure to learn the width and cache it, and later passes reuse cachedWidth.
        int height = layoutChildren(false);

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (cachedWidth <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            cachedWidth = getMeasuredWidth();
            if (cachedWidth <= 0) {
                cachedWidth = MeasureSpec.getSize(widthMeasureSpec);
            }
        } else {
            setMeasuredDimension(cachedWidth, heightMeasureSpec);
        }
    }

    // 预测高度、容器包裹、布局项目
    private int layoutChildren(boolean isLayout) {
        // Flow layout shared by measure and layout. Children sit left to right with itemSpacing
        // after each one, and a child that would pass the width starts a new row at x 0. With
        // isLayout false it only estimates the height, records a wider cachedWidth and resizes the
        // ScrollView; with true it also positions the children. Either way it returns the
        // estimated height.
        int measuredWidth = getMeasuredWidth();
        if (measuredWidth <= 0) {
            return 0;
        }
        if (suggestedMinHeight <= 0) {
            suggestedMinHeight = getSuggestedMinimumHeight();
        }

        int max_width = 0;
        int max_count = 1;
        int y = itemSpacing * 2;
        int last_height = 0;
        int row_height = 0;
        int x = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            // 换行
            View v = getChildAt(i);
            int m_w = v.getMeasuredWidth();
            // Example: width 300, spacing 4 and three children 100 wide. x goes 0, 104, 208; the
            // third child needs 208 + 104 = 312 > 300, so it wraps to x 0 and max_count becomes 2.
            if (x + m_w + itemSpacing > measuredWidth) {
                if (max_width < x + itemSpacing) {
                    max_width = x + itemSpacing;
                }
                max_count++;
                row_height = v.getMeasuredHeight();
                if (i == childCount - 1) {
                    y = y + row_height - itemSpacing;
                    last_height += itemSpacing + row_height;
                } else {
                    row_height = 2 * itemSpacing + row_height;
                    y = y + row_height;
                    last_height += row_height;
                }
                x = 0;
            } else {
                // The first row's height is set once: the input's measured height when it has one
                // (otherwise the row height), plus one spacing, or two once the line limit is
                // reached.
                if (last_height <= 0) {
                    // 最后一项
                    if (i == childCount - 1) {
                        row_height = itemHeight;
                        y = itemSpacing * 2;
                    }
                    if (row_height == 0) {
                        row_height = v.getMeasuredHeight() + itemSpacing;
                    }
                    if (inputEdit.getMeasuredHeight() <= 0) {
                        if (maxLine > 0 && max_count >= maxLine) {
                            last_height = 2 * itemSpacing + row_height;
                        } else {
                            // not measured
                            last_height = itemSpacing + row_height;
                        }
                    } else {
                        if (maxLine > 0 && max_count >= maxLine) {
                            last_height = inputEdit.getMeasuredHeight() + 2 * itemSpacing;
                        } else {
                            last_height = inputEdit.getMeasuredHeight() + itemSpacing;
                        }
                    }
                }
            }

            if (isLayout) {
                v.layout(x, y, x + m_w + itemSpacing, (i == childCount - 1) ? (y + v.getMeasuredHeight() -
                        itemSpacing) : (y + row_height - itemSpacing));
            }

            x += (m_w + itemSpacing);
        }
        // The result is never below suggestedMinHeight once that value is known.
        last_height += 2 * itemSpacing;
        if (suggestedMinHeight > 0) {
            if (suggestedMinHeight > last_height) {
                last_height = suggestedMinHeight;
            }
        }

        if (!isLayout) {
            if (max_width != 0) {
                cachedWidth = max_width;
            }

            // Example at 1:1 density (itemHeight 32, itemSpacing 4) with maxLine 3: 4 rows give
            // 3*32 + 4*8 = 128, a fixed height so the extra rows scroll. 2 rows give 2*32 + 3*8 =
            // 88, raised to last_height if that is larger, and the view scrolls back to the top.
            if (maxLine > 0 && scrollView != null) {
                ViewGroup.LayoutParams params = scrollView.getLayoutParams();
                if (max_count >= maxLine) {
                    if (max_count > maxLine) {
                        last_height += itemSpacing;
                    }
                    params.height = maxLine * itemHeight + (maxLine + 1) *
                            (max_count > maxLine ? itemSpacing * 2 : itemSpacing);
                } else {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                    scrollView.scrollTo(0, 0);
                    params.height = itemHeight * max_count + (max_count + 1) * itemSpacing * 2;
                    if (params.height < last_height) {
                        params.height = last_height;
                    }
                }
                scrollView.setLayoutParams(params);
                // The new height is applied by the posted requestLayout on a later pass, not from
                // inside this measure.
                scrollView.post(relayoutScroll);
            }
        }

        return last_height;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren(true);
    }
}

/*
 * Builds a vertical single-choice list of payment types, one inflated row per PayType; card-type
 * rows also carry a panel with number and PIN inputs that is shown only while that row is
 * selected. setPayTypes rebuilds the rows. Tapping a row's icon or body calls setSelectModel,
 * which keeps selectedId and selectedIndex in step and redraws every row's checkbox and panel
 * visibility. Text typed into the card inputs is written back into the matching PayType's
 * cardNumber or cardPin. validateInput and getSelectedItem read those fields to check their
 * lengths against the PayType's limits before returning the selection.
 */
package com.torleto.client.widget.layout;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.config.AppSettings;
import com.torleto.client.model.asset.PayType;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.libs.GroupingTextWatcher;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

// 如果有子输入列表则显示子输入列表
// 单选
// 限制子输入列表内容长度
public class PayTypeSelectList extends LinearLayout {
    public Context context;
    public boolean selectable = false;
    ArrayList<PayType> payTypes = null;
    public String moneyTip = null;
    /**
     * Type id read from the "paymark" setting, or -1 when unset; the row whose type matches shows
     * the new flag.
     */
    int newFlagId = -1;
    /**
     * Type of the selected PayType, or -1 when nothing is selected; selectedIndex is that item's
     * position in payTypes and the two are updated together.
     */
    private int selectedId = -1;
    private int selectedIndex = -1;
    /**
     * Created lazily on first use by addItemView or createChildView.
     */
    LayoutInflater inflater = null;

    public PayTypeSelectList(Context context) {
        super(context);
        this.context = context;
    }

    public PayTypeSelectList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Selects the row whose type equals selectId, or clears the selection when given -1, and
     * recomputes selectedIndex from scratch. It walks the child views and indexes payTypes with
     * the same i, so it relies on children and payTypes lining up one to one, as setPayTypes
     * builds them.
     */
    public void setSelectModel(int selectId) {
        this.selectedId = selectId;
        selectedIndex = -1;
        int len = getChildCount();
        if (len > 0) {
            for (int i = 0; i < len; ++i) {
                PayType group = payTypes.get(i);
                // Only card-type rows have the child input panel; it is shown for the selected row
                // and hidden for every other, so at most one panel is open.
                if (group.isCardType()) {
                    if (this.selectedId == group.type) {
                        getChildAt(i).findViewById(R.id.widgetview_paymodel_item_child_laout).setVisibility(
                            View.VISIBLE);
                    } else {
                        getChildAt(i).findViewById(R.id.widgetview_paymodel_item_child_laout).setVisibility(View.GONE);
                    }
                }
                if (this.selectedId == group.type) {
                    selectedIndex = i;
                    ((ImageView) getChildAt(i).findViewById(R.id.widgetview_paymodel_item_group_select)).setImageResource(
                        R.drawable.btn_select_checkbox_yes);
                } else {
                    ((ImageView) getChildAt(i).findViewById(R.id.widgetview_paymodel_item_group_select)).setImageResource(
                        R.drawable.btn_select_box_empty);
                }
            }
        }
    }

    public void setPayTypes(ArrayList<PayType> payTypes) {
        // The selection is reset before the rows are rebuilt, so an earlier choice never carries
        // over to a new list; a null list only clears the rows.
        selectedId = -1;
        selectedIndex = -1;
        newFlagId = AppSettings.getInt("paymark", -1);
        removeAllViews();
        setOrientation(LinearLayout.VERTICAL);
        if (payTypes != null) {
            this.payTypes = payTypes;
            int count = getCount();
            for (int i = 0; i < count; ++i) {
                addItemView(i);
            }
        }
    }

    /**
     * With validate true, the selection is returned only when validateInput reports 1, and null
     * otherwise; any invalid card field has already been shaken by then. Without validation it
     * returns the selected PayType, or null when none is selected.
     */
    public PayType getSelectedItem(boolean validate) {
        if (validate) {
            if (validateInput() == 1) {
                return getPayTypeAt(selectedIndex);
            } else {
                return null;
            }
        }
        return getPayTypeAt(selectedIndex);
    }

    /**
     * Returns 0 when nothing is selected, and -1 when the selected card row's number or PIN length
     * differs from the PayType's required length (the offending field is shaken) or the row view
     * is absent. It returns 1 otherwise, so non-card types pass as soon as they are selected.
     */
    public int validateInput() {
        if (selectedId == -1 || selectedIndex == -1) {
            return 0;
        }

        PayType item = getPayTypeAt(selectedIndex);
        if (item.isCardType()) {
            View v = getChildAt(selectedIndex);
            if (v != null) {
                EditText et = (EditText) v.findViewById(R.id.widgetview_paymodel_item_num_inpu);
                // Compares the text stored by the watcher with the length form for false; the form
                // for true is used only as the input filter's cap in bindInput.
                if (item.getCardNumber().length() != item.getCardNumberLength(false)) {
                    shakeView(et);
                    return -1;
                }

                et = (EditText) v.findViewById(R.id.widgetview_paymodel_item_pwd_input);
                if (item.getCardPin().length() != item.getCardPinLength(false)) {
                    shakeView(et);
                    return -1;
                }
            } else {
                return -1;
            }
        }

        return 1;
    }

    public int getCount() {
        return payTypes != null ? payTypes.size() : 0;
    }

    /**
     * Bounds-checked lookup: returns null for -1, for out-of-range indexes and for an empty list
     * instead of throwing.
     */
    public PayType getPayTypeAt(int index) {
        return (getCount() > 0 && index >= 0 && index < payTypes.size()) ? payTypes.get(index) : null;
    }

    void addItemView(int index) {
        PayType item = payTypes.get(index);
        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        View itemView = inflater.inflate(R.layout.widget_paymodel_item_group, null, false);
        LinearLayout layout = (LinearLayout) itemView.findViewById(R.id.widgetview_paymodel_item_group_layout);

        TextView tv = (TextView) layout.findViewById(R.id.widgetview_paymodel_item_group_text);
        tv.setText(item.getName());
        ImageView iv = (ImageView) layout.findViewById(R.id.widgetview_paymodel_item_group_icon);
        iv.setImageResource(item.getIcon());
        iv = (ImageView) layout.findViewById(R.id.widgetview_paymodel_item_group_select);
        // The row index travels in the view tag, so the click handler can look up its PayType.
        iv.setTag(index);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                PayType group = getPayTypeAt(index);
                if (group != null) {
                    // Tapping the type that is already selected passes -1 and deselects it; any
                    // other tap selects the tapped type. setSelectModel then recomputes
                    // selectedIndex itself.
                    selectedIndex = index;
                    if (selectedId != group.type) {
                        setSelectModel(group.type);
                    } else {
                        setSelectModel(-1);
                    }
                }
            }
        });
        // When called from setPayTypes, selectedId is -1, so the empty box is drawn.
        if (selectedId == item.type) {
            selectedIndex = index;
            iv.setImageResource(R.drawable.btn_select_checkbox_yes);
        } else {
            iv.setImageResource(R.drawable.btn_select_box_empty);
        }

        if (newFlagId == item.type) {
            layout.findViewById(R.id.widgetview_paymodel_item_group_new_flag).setVisibility(View.VISIBLE);
        }

        // The row body gets the same tag and toggle logic as the checkbox icon, so tapping
        // anywhere on the row behaves alike.
        layout.setTag(index);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                PayType group = getPayTypeAt(index);
                if (group != null) {
                    selectedIndex = index;
                    if (selectedId != group.type) {
                        setSelectModel(group.type);
                    } else {
                        setSelectModel(-1);
                    }
                }
            }
        });
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);
        addView(itemView, params);

        // The input panel is added only for card types; setSelectModel later shows or hides it.
        if (item.isCardType()) {
            LinearLayout childView = (LinearLayout) itemView.findViewById(R.id.widgetview_paymodel_item_child_laout);
            View item_child = createChildView(index, item);
            if (item_child != null) {
                childView.addView(item_child, ScreenAdapter.matchParentParams);
            }
        }
    }

    /**
     * Inflates the number and PIN panel for one card row, wires both fields through bindInput, and
     * makes each clear button empty its own field.
     */
    View createChildView(int index, PayType child) {
        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        View itemView = inflater.inflate(R.layout.widget_paymodel_item_child, null, false);
        ImageButton imgbtn = (ImageButton) itemView.findViewById(R.id.widgetview_paymodel_item_num_input_chooseimg);
        ImageButton imgbtnpwd = (ImageButton) itemView.findViewById(R.id.widgetview_paymodel_item_pwd_input_chooseimg);
        TextView textNumTip = (TextView) itemView.findViewById(R.id.widgetview_paymodel_item_num_tip);
        TextView textPwdTip = (TextView) itemView.findViewById(R.id.widgetview_paymodel_item_pwd_tip);
        TextView textMoneyTip = (TextView) itemView.findViewById(R.id.widgetview_paymodel_item_money_tip);
        // The money tip is shown for available types. When moneyTip is empty the layout's own text
        // stays, so moneyTip must be set before setPayTypes to take effect.
        if (child.isAvailable()) {
            if (!StringUtils.isEmptySafe(moneyTip)) {
                textMoneyTip.setText(moneyTip);
            }
            textMoneyTip.setVisibility(View.VISIBLE);
        }
        EditText inputNum = (EditText) itemView.findViewById(R.id.widgetview_paymodel_item_num_inpu);
        EditText inputPwd = (EditText) itemView.findViewById(R.id.widgetview_paymodel_item_pwd_input);
        bindInput(index, inputNum, textNumTip, imgbtn, false);
        bindInput(index, inputPwd, textPwdTip, imgbtnpwd, true);
        // One listener serves both clear buttons and tells them apart by view id.
        View.OnClickListener clearListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.widgetview_paymodel_item_num_input_chooseimg:
                        inputNum.setText("");
                        break;
                    case R.id.widgetview_paymodel_item_pwd_input_chooseimg:
                        inputPwd.setText("");
                        break;
                }
            }
        };
        imgbtn.setOnClickListener(clearListener);
        imgbtnpwd.setOnClickListener(clearListener);

        return itemView;
    }

    /**
     * Plays the shared view_viber animation, repeated over five cycles by CycleInterpolator, on
     * the field that failed.
     */
    void shakeView(EditText editText) {
        Animation shake = AnimationUtils.loadAnimation(context, com.torleto.jtycore.R.anim.view_viber);
        shake.setInterpolator(new CycleInterpolator(5));
        editText.startAnimation(shake);
    }

    /**
     * Sets up one card input: its hint, its counter label, a GroupingTextWatcher that groups
     * characters in fours, and a length cap. The watcher's separatorCount field carries the row
     * index and its enabled field carries the pwd flag, so the callbacks can find the PayType and
     * choose between number and PIN.
     */
    void bindInput(
            int index, EditText inputView, TextView textview, ImageButton imgbtn,
            boolean pwd) {
        PayType child = getPayTypeAt(index);
        setCountText(textview, child, pwd);
        if (!pwd) {
            inputView.setHint(UiUtils.formatString(com.torleto.jtycore.R.string.pay_select_money_card_num_input,
                new Object[]{}));
        } else {
            inputView.setHint(UiUtils.formatString(com.torleto.jtycore.R.string.pay_select_money_card_pwd_input,
                new Object[]{}));
        }
        GroupingTextWatcher watcher = new GroupingTextWatcher(inputView, imgbtn) {
            @Override
            public void onFormatComplete(GroupingTextWatcher watcher) {
                setCountText(
                    (TextView) watcher.getSuffixView(),
                    getPayTypeAt(watcher.separatorCount),
                    enabled);
            }

            @Override
            public void onValueChanged(GroupingTextWatcher watcher, String text) {
                if (!enabled) {
                    // Typed text is stored on the PayType itself, which is what validateInput and
                    // setCountText later read.
                    getPayTypeAt(watcher.separatorCount).cardNumber = text;
                } else {
                    getPayTypeAt(watcher.separatorCount).cardPin = text;
                }
            }
        };
        watcher.separatorCount = index;
        watcher.enabled = pwd;
        watcher.groupSize = 4;
        watcher.setSuffixView(textview);
        inputView.addTextChangedListener(watcher);
        if (pwd) {
            // The cap uses the length form for true, while the counter and validation use the form
            // for false.
            inputView.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(child.getCardPinLength(true))});
        } else {
            inputView.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(child.getCardNumberLength(true))});
        }
    }

    String getCardText(PayType item, boolean pwd) {
        if (pwd) {
            return item.cardPin;
        } else {
            return item.cardNumber;
        }
    }

    /**
     * Builds a label of the form hint(typed/required), counting the typed characters after "-" is
     * stripped, and colours the count red. Example: hint "Card" with 3 typed and 16 required gives
     * text1 "Card(3/16)" of length 10 and text2 "3/16)" of length 5, so the span runs from 5 to 6
     * and covers just the "3". An end offset of length minus 4 covers only the count when the
     * required length has two digits.
     */
    void setCountText(TextView textview, PayType item, boolean pwd) {
        String text1 = item.getCardHint(pwd) + "(";
        String text2 = String.valueOf(getCardText(item, pwd).replace("-", "").length());
        text2 += "/";
        text2 += pwd ? item.getCardPinLength(false) : item.getCardNumberLength(false);
        text2 += ")";
        text1 += text2;

        SpannableString ss = new SpannableString(text1);
        int colorRed = 0xffff0000;
        // A span range that falls outside the text is logged instead of stopping the label update.
        try {
            ForegroundColorSpan span = new ForegroundColorSpan(colorRed);
            ss.setSpan(span, text1.length() - text2.length(), text1.length() - 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        textview.setText(ss);
    }
}

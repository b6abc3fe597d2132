/*
 * A search box that filters tag names as the user types and lists the matches below it. setData
 * supplies groups of public tags, and each non-empty text change runs filterTags, which collects
 * every tag in every group whose name contains the typed text and rebuilds the list through
 * refreshResults. Tapping a result passes the chosen tag to the registered callback and resets the
 * box; the cancel button does the same reset without a callback. Both resets clear the text, hide
 * the list and close the keyboard.
 */
package com.torleto.client.widget;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.raldedor.packet.R;
import com.torleto.client.model.overt.UserPersonalityTagInfo;
import com.torleto.client.model.overt.UserPublicTagInfo;
import com.torleto.client.ui.adapter.PersonalityTagAdapter;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索布局
 */

public class SearchLayout extends LinearLayout {

    private TextView cancelButton;   //取消按钮
    private EditText searchInput;
    private ListView resultList;
    private PersonalityTagAdapter resultAdapter;
    private List<UserPersonalityTagInfo> filteredTags = new ArrayList<>(); //搜索的结果列表
    private List<UserPublicTagInfo> publicTags;
    private IntEventCallback listener;  //item点击回调

    public void setListener(IntEventCallback listener) {
        this.listener = listener;
    }

    public SearchLayout(Context context) {
        super(context);
        initViews();
    }

    public SearchLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SearchLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this LinearLayout and the
        // findViewById calls below find them.
        mInflater.inflate(R.layout.layout_search, this, true);
        this.cancelButton = this.findViewById(R.id.tv_dialog_cancel);
        this.searchInput = this.findViewById(R.id.et_content);
        this.resultList = this.findViewById(R.id.listView);

        bindListeners();
    }

    private void bindListeners() {

        View.OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                int viewId = view.getId();
                if (viewId == R.id.tv_dialog_cancel) {
                    // Clearing the text fires onTextChanged with an empty string, which hides the
                    // cancel button. The list is hidden here explicitly because an empty query
                    // never refreshes it.
                    searchInput.clearFocus();
                    searchInput.setText("");
                    resultList.setVisibility(GONE);
                    hideKeyboard();
                }
            }
        };
        cancelButton.setOnClickListener(clickListener);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a non-empty query filters; an emptied box hides the cancel button but
                // leaves the result list as it was.
                if (s.length() > 0) {
                    filterTags(s.toString());
                    cancelButton.setVisibility(VISIBLE);
                } else {
                    cancelButton.setVisibility(GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener a tap does nothing, not even the reset. The position indexes
                // filteredTags, the list the current adapter was built from.
                if (listener != null) {
                    listener.onIntEvent(1,filteredTags.get(position));
                    searchInput.clearFocus();
                    searchInput.setText("");
                    resultList.setVisibility(GONE);
                    hideKeyboard();
                }
            }
        });

    }

    private void filterTags(String searchContent){
        // With no data set, or an empty list, typing leaves whatever results were shown before
        // unchanged.
        if(publicTags == null || publicTags.size()<=0){
            return;
        }
        filteredTags.clear();
        filteredTags = new ArrayList<>();
        for (UserPublicTagInfo tagInfo : publicTags) {
            if (tagInfo.m_list != null && tagInfo.m_list.size() > 0) {
                for (UserPersonalityTagInfo tag : tagInfo.m_list) {
                    if (!StringUtils.isEmptySafe(searchContent)) {
                        // Matching is a case-sensitive substring test, so typing "ab" matches a
                        // tag named "tabs" but not one named "ABS".
                        if (tag.m_name.contains(searchContent)) {
                            filteredTags.add(tag);
                        }
                    }
                }
            }
        }
        // Refresh runs even when nothing matched, so an unmatched query hides the list.
        refreshResults();
    }

    private void refreshResults() {
        if (filteredTags != null && filteredTags.size() > 0) {
            // Each query gets a new adapter over the current filteredTags. filterTags swaps in a
            // new list object, so the previous adapter would still point at the old one.
            resultList.setAdapter(null);
            resultAdapter = new PersonalityTagAdapter(getContext(), filteredTags);
            resultList.setAdapter(resultAdapter);
            resultList.setVisibility(VISIBLE);
        } else {
            resultList.setVisibility(GONE);
        }
    }

    public void setData(List<UserPublicTagInfo> list) {
        this.publicTags = list;
    }

    //隐藏键盘
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Casts the context to Activity, so this layout must be inflated with an Activity context.
        // The keyboard is hidden only if some view in that window has focus.
        View v = ((Activity) getContext()).getCurrentFocus();
        if (v != null) {
            IBinder iBinder = v.getWindowToken();
            imm.hideSoftInputFromWindow(iBinder, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}

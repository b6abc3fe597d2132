/*
 * Binds editable vote options and writes each edit straight back into the adapter's own list, so
 * reading that list later gives the typed labels. Each row's text view stores its adapter position
 * as a tag. A watcher added at bind time uses that tag to find the entry to update. The delete
 * icon is registered as a child click target for the caller's handler.
 */
package com.torleto.client.ui.adapter.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.model.ListEntry;

import java.util.List;

public class VoteListEditAdapter extends BaseQuickAdapter<ListEntry, BaseViewHolder> {
    private List<ListEntry> items;

    public VoteListEditAdapter(@Nullable List data) {
        super(R.layout.adapter_widget_vote_edit_item, data);
        this.items=data;
    }

    @Override
    protected void convert(BaseViewHolder helper, ListEntry item) {
        bindEditItem(helper,item);
    }

    protected void bindEditItem(BaseViewHolder helper,ListEntry item) {
        // Rows are kept out of recycling so that a view's watcher and position tag stay tied to
        // one entry.
        helper.setIsRecyclable(false);
        helper.addOnClickListener(R.id.iv_detele);
        helper.setText(R.id.vote_text,item.label);
        TextView textView = (TextView) helper.getView(R.id.vote_text);
        textView.setText(item.label);
        textView.setTag(helper.getAdapterPosition());
        //输入框的内容变动监听
        textView.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                int pos = (int) textView.getTag();
                //记录对象变动后的值
                items.get(pos).label=s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }
}

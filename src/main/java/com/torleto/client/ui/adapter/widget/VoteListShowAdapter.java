/*
 * Shows vote options as text, optionally with each option's share of the total votes added after
 * the label; an entry's index field serves as its vote count.
 */
package com.torleto.client.ui.adapter.widget;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.model.ListEntry;

import java.util.List;

public class VoteListShowAdapter extends BaseQuickAdapter<ListEntry, BaseViewHolder> {
    private List<ListEntry> items;
    private boolean showPercent;
    private int totalVotes = 0;

    public VoteListShowAdapter(@Nullable List data) {
        super(R.layout.adapter_widget_vote_show_item, data);
        this.items=data;
    }

    @Override
    protected void convert(BaseViewHolder helper, ListEntry item) {
        bindShowItem(helper,item);
    }

    protected void bindShowItem(BaseViewHolder helper,ListEntry item) {
        if(showPercent){
            if(totalVotes==0){
                helper.setText(R.id.vote_text,item.label+"(0%)");
            }else {
                // Example: index 1 with a total of 3 gives 1/3*100 = 33.33, which rounds to 33 and
                // is shown as "label(33%)". The zero-total branch above avoids dividing by zero.
                helper.setText(R.id.vote_text,item.label+"("+Math.round((float) item.index/(float) totalVotes*100)+"%)");
            }
           }else{
            helper.setText(R.id.vote_text,item.label);
        }
    }

    /**
     * The new settings apply only when rows are next bound, since no refresh is requested here.
     */
    public void setVoteStats(boolean b, int total) {
        showPercent=b;
        totalVotes=total;
    }
}

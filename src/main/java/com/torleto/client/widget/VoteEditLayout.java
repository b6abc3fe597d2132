/*
 * Edits a list of vote options shown in a RecyclerView. The layout is inflated and listeners are
 * wired in the constructor. voteItems is passed to the adapter's constructor, and adding, deleting
 * and clearing change it in place before calling notifyDataSetChanged. setVoteNowData instead
 * refills the list returned by adapter.getData(). Adding is capped by maxCount, with a default of
 * 6, and shows a tip when the list is full. getVoteInfoList validates the options before returning
 * them; on failure it shows a tip and focuses the offending input.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.model.ListEntry;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.ui.adapter.widget.VoteListEditAdapter;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class VoteEditLayout extends LinearLayout {

    private Context context;
    /**
     * setMaxCount ignores values of 1 or less, so this limit cannot be set below 2.
     */
    private int maxCount = 6;
    RelativeLayout addLayout;
    private View rootView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private VoteListEditAdapter adapter;

    public List<ListEntry> voteItems;

    public VoteEditLayout(Context context) {
        this(context, null);
    }

    public VoteEditLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoteEditLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
        initListeners();
    }

    public void setMaxCount(int count) {
        if (count > 1) this.maxCount = count;
    }

    public int getVoteCount() {
        return voteItems == null ? 0 : voteItems.size();
    }

    private void initViews() {
        // Because this view is passed as the root, the layout is attached directly and rootView is
        // this view itself.
        rootView = View.inflate(context, R.layout.widget_vote_edit_item, this);
        addLayout = rootView.findViewById(R.id.rl_add);

        recyclerView = rootView.findViewById(R.id.vote_list);
        voteItems = new ArrayList<>();
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new VoteListEditAdapter(voteItems);
        adapter.openLoadAnimation();
        recyclerView.setAdapter(adapter);
    }

    private void initListeners() {
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.rl_add) {
                    if (addVoteItem()) {
                        // The 200 ms delay gives the list time to lay out the new row. If that
                        // row's child view is still absent, setPostionInputFoucs does nothing.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setPostionInputFoucs(voteItems.size() - 1);
                            }
                        }, 200);
                    }

                }
            }
        };

        addLayout.setOnClickListener(onClickListener);

        adapter.setOnItemChildClickListener(itemChildClickListener);
    }

    private BaseQuickAdapter.OnItemChildClickListener itemChildClickListener = new BaseQuickAdapter.OnItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            switch (view.getId()) {
                case R.id.iv_detele:
                    if (voteItems != null) {
                        // The position comes from the adapter. Removing an option shifts every
                        // later option down by one before the full refresh.
                        voteItems.remove(position);
                        VoteEditLayout.this.adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    public void setVoteNowData(List<ListEntry> list) {
        if (list == null) return;
        // Entries are truncated to the first maxCount. For example, 8 incoming entries with
        // maxCount 6 keep indexes 0 to 5.
        List<ListEntry> datas = adapter.getData();
        if (datas == null) return;
        datas.clear();
        if (list.size() > maxCount) {
            datas.addAll(list.subList(0, maxCount));
        } else {
            datas.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }

    public void setDefaultVoteList(int count) {
        int i = 0;
        // The loop makes at most min(count, maxCount) calls, and each call checks the current
        // total. With 4 existing options, count 6 and maxCount 6, two options are added and the
        // other four calls each show the limit tip.
        while (i < count && i < maxCount) {
            addVoteItem();
            i++;
        }
    }

    public void setVoteInfo(List<ListEntry> voteInfos) {
        if (voteInfos != null) {
            // The options are appended through the adapter's addData, and maxCount is not applied
            // on this path.
            adapter.addData(voteInfos);
        }
    }

    public boolean addVoteItem() {
        if (voteItems.size() < maxCount) {
            // A new option starts with an empty label and index 0. getVoteInfoList rejects it
            // until its label holds text.
            ListEntry item = new ListEntry();
            item.label = "";
            item.index = 0;
            voteItems.add(item);
            adapter.notifyDataSetChanged();
            return true;
        } else {
            //已达到投票选项数量上限
            DialogHelper.showTip(context, UiUtils.formatString(R.string.vote_max, maxCount));
            return false;
        }
    }

    public List<ListEntry> getVoteInfoList() {
        int count = voteItems.size();
        // Zero options are accepted and the empty list is returned. Exactly one option is
        // rejected, and two or more go on to the blank-label check.
        if (count <= 0) return voteItems;
        if (count < 2) {
            DialogHelper.showTipById(context, R.string.vote_min);//最少添加2个投票选项
            return null;
        } else {
            for (int i = 0; i < count; i++) {
                // The first blank label in list order stops validation. Its row gets focus and
                // null is returned.
                if (StringUtils.isEmptySafe(voteItems.get(i).label)) {
                    //请输入投票信息
                    DialogHelper.showTip(context, UiUtils.formatString(R.string.input_vote_info_error));
                    setPostionInputFoucs(i);
                    return null;
                }

            }
            return voteItems;
        }
    }

    private void setPostionInputFoucs(int i) {
        // A missing child at index i ends the method early. The EditText is then looked up in the
        // view at adapter position i, and focus is requested only if every lookup succeeds.
        View view = recyclerView.getChildAt(i);
        if (view == null) return;
        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
        if (viewHolder != null) {
            View itemView = layoutManager.findViewByPosition(i);
            if (itemView != null) {
                EditText editText = itemView.findViewById(R.id.vote_text);
                if (editText != null) {
                    editText.requestFocus();
                }
            }
        }
    }

    public void clearVotes() {
        // The adapter refresh is skipped when there is nothing to clear.
        if (voteItems != null && voteItems.size() > 0) {
            voteItems.clear();
            adapter.notifyDataSetChanged();
        }
    }
}

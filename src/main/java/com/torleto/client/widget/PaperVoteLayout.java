/*
 * Lists the options of one vote in a RecyclerView, lets a user cast one vote per vote id, and
 * updates the counts locally. bindData refills the adapter's list in place and sums the option
 * counts into totalVotes. A tap, allowed only when a host is set, host.isLoginRequired() returns
 * true and no vote is recorded for this id, stores the position and dispatches a deferred event.
 * voteEventListener handles both phases of that event. The non-sticky pass builds the request and
 * enqueues a submit event chosen by voteType. The sticky pass either shows the error text or calls
 * onVoteSuccess, which bumps the counts, disables the view, records the vote and saves a JSON
 * snapshot of the counts.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.config.CoterieVotePrefs;
import com.torleto.client.model.ListEntry;
import com.torleto.client.model.param.BaseStatusParamInfo;
import com.torleto.client.service.DataLoader;
import com.torleto.client.service.DataService;
import com.torleto.client.storage.TagInfoStore;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.ui.adapter.widget.VoteListShowAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class PaperVoteLayout extends RecyclerView {
    private Context context;
    private LinearLayoutManager layoutManager;
    private VoteListShowAdapter adapter;
    public List<ListEntry> voteItems;
    private BaseUiView host;
    private long voteId;
    /**
     * The tapped position. It is sent as the request index and is also the item that onVoteSuccess
     * increments.
     */
    private int selectedIndex;
    private int totalVotes = 0;
    private int voteType = 0;

    public PaperVoteLayout(Context context) {
        super(context);
    }

    /**
     * Inflation from XML uses this constructor, which builds the list and binds the click
     * listener.
     */
    public PaperVoteLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initList();
        bindListener();
    }

    public PaperVoteLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initList(){
        voteItems = new ArrayList<ListEntry>();
        layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);
        adapter = new VoteListShowAdapter(voteItems);
        adapter.openLoadAnimation();
        setAdapter(adapter);

        DividerItemDecoration line = new DividerItemDecoration(this.context, 1);
        line.setDrawTop(true);
        addItemDecoration(line);
    }

    private void bindListener(){
        adapter.setOnItemClickListener(itemClickListener);
    }

    BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            // The vote proceeds only when this voteId is not yet marked in CoterieVotePrefs, which
            // onVoteSuccess sets, so repeat taps are ignored.
            if (host != null && host.isLoginRequired()){
                if (!CoterieVotePrefs.isVoted(voteId)){
                    selectedIndex = position;
                    submitVote();
                }
            }
        }
    };

    /**
     * A null list returns early and keeps the previous state. isShowStats passes the computed
     * total to the adapter, and voteType later picks the submit path.
     */
    public void bindData(BaseUiView host, long voteId, List<ListEntry> data, boolean isShowStats, int voteType){
        if (data == null){
            return;
        }else{
            this.host = host;
            this.voteId = voteId;
            this.voteType = voteType;
            List<ListEntry> datas = adapter.getData();
            if (datas != null){
                setRate(data);
                datas.clear();
                datas.addAll(data);
                if (isShowStats){
                    adapter.setVoteStats(true, totalVotes);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Adds up each entry's index as its vote count. For example, counts 3, 5 and 2 give totalVotes
     * 10.
     */
    private void setRate(List<ListEntry> data){
        totalVotes = 0;
        for (int i=0; i<data.size(); i++) {
            totalVotes = totalVotes + data.get(i).index;
        }
    }

    private void submitVote(){
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(voteEventListener, voteEventListener);
        dispatcher.dispatchDeferred();
    }

    /**
     * Increments the chosen entry's index and level and the total. For example, counts 3, 5, 2
     * with the second option tapped become 3, 6, 2 with a total of 11.
     */
    private void onVoteSuccess(){
        ListEntry pushEntry = adapter.getItem(selectedIndex);
        pushEntry.index ++;
        pushEntry.level ++;
        totalVotes ++;

        adapter.setVoteStats(true, totalVotes);
        adapter.notifyDataSetChanged();

        setEnabled(false);
        CoterieVotePrefs.setVoted(voteId, true);

        List<ListEntry> data = adapter.getData();
        // Builds one {count, text} object per option in display order and stores the array under
        // voteId.
        JSONArray array = new JSONArray();
        for (ListEntry entry : data){
            JSONObject obj2 = new JSONObject();
            obj2.put("count", entry.index);
            obj2.put("text", entry.label);
            array.add(obj2);
        }
        TagInfoStore.setTagsJson(voteId, array.toJSONString());

        DialogHelper.showTip(context, UiUtils.getString(R.string.vote_success));
    }

    private EventCallback voteEventListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            // Non-sticky means the first dispatch, which sends the request. The sticky message
            // that follows carries the result: first is a boolean and second is the message text.
            if (msg.sticky == false){
                BaseStatusParamInfo param = new BaseStatusParamInfo();
                param.setId(voteId);
                param.index = selectedIndex;
                param.voteType = voteType;
                EventMessage submitEvent = null;
                // voteType 1 goes to DataLoader.updateState and 2 goes to
                // DataService.performAction.
                switch (voteType){
                    case 1:
                        submitEvent = DataLoader.updateState(param);
                        break;
                    case 2:
                        submitEvent = DataService.performAction(param);
                        break;
                }
                msg.getDispatcher().enqueue(submitEvent);
                msg.getDispatcher().sendToHandler();
            }else{
                if (msg.getFirst() != null) {
                    // first = false shows second as a tip; first = true applies the vote locally.
                    if (msg.getFirst().equals(false)) {
                        DialogHelper.showTip(context, msg.getSecond().toString());
                    }else if (msg.getFirst().equals(true)) {
                        adapter.getData().toString();
                        onVoteSuccess();
                    }
                }
            }
        }
    };
}

package com.torleto.client.ui.chat;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.ui.adapter.message.ChatPraiseListAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.CallStateManager;
import com.torleto.client.widget.MLinearLayoutManager;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;

import java.util.ArrayList;

public class PraiseListFragment extends BaseUiView{

    private ArrayList<ChatMessageData> sessions;
    private ChatPraiseListAdapter adapter;
    private RecyclerView recyclerView;

    public PraiseListFragment(BaseActivity i) {
        super(i);
    }

    @Override
    public void bindData(Object object) {

        inflateLayout(R.layout.view_chat_praise_list);

        initList();
        subscribeInit();
        initBackButton();

        loaded = true;
    }

    boolean firstLoad = true;

    @Override
    public void resume() {
        if(firstLoad)firstLoad=false;
        else reloadAsync();
        super.resume();
    }

    void reloadAsync(){
        new Thread(){
            @Override
            public void run() {
                if(PlatformContext.isLoggedIn()){
                    setName("JTY-MBackApp");
                }
                notifyPraisePending();
            }
        }.start();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    private void initList(){
        adapter = new ChatPraiseListAdapter(getActivity());
        recyclerView = (RecyclerView) findView(R.id.chat_message_list);
        MLinearLayoutManager manager = new MLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), 1);
        divider.setDrawTop(true);
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
    }

    boolean loaded = false;

    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            loadMore();
        }
    };

    private void initBackButton(){
        findView(R.id.bar_title_action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void subscribeInit(){
        EventDispatcher dispatcher = new EventDispatcher();

        dispatcher.setCallbacks(initLoadListener, initLoadListener);

        dispatcher.dispatchDeferred();
    }

    long lastSessionId = 0;
    EventCallback initLoadListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage message) {
            if (!message.sticky) {
                sessions = MessageDao.loadHistoryType111(lastSessionId, 20);
                if (sessions != null && sessions.size() > 0) {
                    lastSessionId = sessions.get(sessions.size() - 1).timestamp;
                }
                message.getDispatcher().sendToHandler();
                notifyPraisePending();
            } else {
                adapter.setNewData(sessions);
                if (sessions.size() <= 0) {
                    if (recyclerView != null) {
                        recyclerView.setVisibility(View.GONE);
                    }
                } else {
                    adapter.setOnLoadMoreListener(loadMoreListener, recyclerView);
                }
            }
        }
    };

    private void loadMore(){
        EventDispatcher dispatcher = new EventDispatcher();

        dispatcher.setCallbacks(loadMoreDataListener, loadMoreDataListener);

        dispatcher.dispatchDeferred();
    }

    EventCallback loadMoreDataListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage message) {
            if(!message.sticky){
                ArrayList<ChatMessageData> dataSet = MessageDao.loadHistoryType111(lastSessionId, 20);
                if(dataSet!=null && dataSet.size()>0){
                    lastSessionId = dataSet.get(dataSet.size()-1).timestamp;
                }
                message.getDispatcher().enqueue(new EventMessage(dataSet));
                message.getDispatcher().sendToHandler();
            }else{
                ArrayList<ChatMessageData> dataSet = (ArrayList<ChatMessageData>)message.getFirst();
                if(dataSet!=null && dataSet.size()>0){
                    adapter.addData(dataSet);
                    adapter.loadMoreComplete();
                } else adapter.loadMoreEnd();
            }
        }
    };

    IdEventCallback intentListener = new IdEventCallback() {
        @Override
        public void onEvent(Integer id, Object o, Object o1) {
            if(o instanceof Intent){
                Intent intent = (Intent) o;
                long uid = intent.getLongExtra("uid", 0);
                long groupId = intent.getLongExtra("gid", 0);
                long chatRoomId = intent.getLongExtra("chatRoomId", 0);
                long messageId = intent.getLongExtra("localId", 0);
                switch (intent.getIntExtra("nofince", -1)) {
                    case 168: {
                        onPraiseAdded(intent.getLongExtra("localID", 0), intent.getIntExtra("state", 0));
                        break;
                    }
                }
            }
        }
    };

    void notifyPraisePending(){
        int unread = MessageDao.countSessionMessages();
        if (unread>0) {
            MessageDao.markClosedSessions();
            // 72 is the uid of the praise session
            CallStateManager.removeByUid(72L, unread);
            Intent intent = new Intent();
            intent.putExtra("nofince", 175);
            intent.putExtra("gid", 0);
            intent.putExtra("uid", 72L);
            intent.putExtra("count", unread);
            EventBus.getDefault().postTo(178, intent);
        }
    }

    public void onPraiseAdded(long messageId, int state) {
        ChatMessageData m = MessageDao.findMessage(messageId);
        if (m != null) {
            if (sessions != null) {
                sessions.add(0, m);
            }
            adapter.notifyDataSetChanged();
        }
    }

}

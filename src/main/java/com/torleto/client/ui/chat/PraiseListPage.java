/*
 * Shows a paged list of praise messages read from MessageDao, with inline playback of each item's
 * sound clip. bindData builds the list and starts the first page load. Each load callback is
 * registered for both dispatcher roles and branches on msg.sticky: one pass queries the store and
 * advances the lastId cursor, the other updates the adapter. Playback state (playing,
 * playingMsgId, itemView, durationView, duration) is shared by the item click listener, uiHandler
 * and resetPlayingView, and start and stop requests go out through playListener. Intents received
 * on subscription 182 feed send-state updates back into the list.
 */
package com.torleto.client.ui.chat;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.ui.adapter.message.ChatPraiseListAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.CallStateManager;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.MLinearLayoutManager;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.StringUtils;

import java.util.ArrayList;

public class PraiseListPage extends BaseUiView {

    protected EmptyDataDuideUser emptyView;
    private ChatPraiseListAdapter adapter;
    private RecyclerView listView;
    private View itemView;
    private TextView durationView;

    /**
     * First page loaded by initLoader; updateSendState prepends to it when it is not null.
     */
    private ArrayList<ChatMessageData> praises;

    /**
     * Lets resume skip the background work on its first call.
     */
    boolean firstResume = true;
    /**
     * Set at the end of bindData so reload builds the page only once and afterwards only clears
     * unread counts.
     */
    boolean initialized = false;

    public PraiseListPage(BaseActivity activity) {
        super(activity);
    }

    /**
     * The data argument is ignored. initList must run first, because the load callbacks and
     * updatePraiseEmptyView use the adapter, listView and emptyView it creates.
     */
    @Override
    public void bindData(Object data) {
        inflateLayout(R.layout.view_dynamic_main_chat_list);
        initList();
        loadFirst();
        onInitEmpty();
        registerPipe();
        initialized = true;
    }

    public void reload() {
        if (!initialized) {
            bindData(null);
        }else {
            clearUnreadCount();
        }
    }

    /**
     * The first resume only clears firstResume; every later resume runs reloadInBackground.
     */
    @Override
    public void resume() {
        if (firstResume) {
            firstResume = false;
        }
        else {
            reloadInBackground();
        }
        super.resume();
    }

    @Override
    public void restart() {
        reloadInBackground();
        super.restart();
    }

    /**
     * Runs only clearUnreadCount, on a new thread for each call, so the MessageDao work leaves the
     * calling thread; the thread is named only while a user is logged in.
     */
    void reloadInBackground() {
        new Thread () {
            @Override
            public void run() {
                if (PlatformContext.isLoggedIn()) {
                    setName("JTY-MBackApp");
                }
                clearUnreadCount();
            }
        }.start();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    private void initList() {
        adapter = new ChatPraiseListAdapter(getBaseActivity());
        adapter.setClickListener(itemPlayListener);
        listView = (RecyclerView) findView(R.id.chat_message_list);
        MLinearLayoutManager layoutManager = new MLinearLayoutManager(getBaseActivity());
        listView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getBaseActivity(), 1);
        itemDecoration.setDrawTop(true);
        listView.addItemDecoration(itemDecoration);
        listView.setAdapter(adapter);
        emptyView = (EmptyDataDuideUser) findView(R.id.rv_list_empty_duide);
        emptyView.setLinkedView(listView);
        // A third of the content view's height at this moment, e.g. 900 px gives 300.
        emptyView.setDynamicHeight(contentView.getHeight()/3);
        emptyView.clear();
    }

    /**
     * Paging cursor holding the timestamp of the last loaded message, 0 before any page. Each
     * query pairs it with a page size of 20, e.g. a page ending at timestamp 5000 makes the next
     * call loadHistoryType111(5000, 20).
     */
    long lastId = 0;
    /**
     * Attached by initLoader only when the first page has rows, so an empty list never requests
     * more.
     */
    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            loadMore();
        }
    };

    private void loadFirst() {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(initLoader, initLoader);
        dispatcher.dispatchDeferred();
    }

    /**
     * The same instance serves both dispatcher callback slots, and msg.sticky selects which pass
     * runs.
     */
    EventCallback initLoader = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            // Query pass: loads the first page, moves the cursor past its last row, hands off
            // through sendToHandler and clears unread counts.
            if (!msg.sticky) {
                praises = MessageDao.loadHistoryType111(lastId,20);
                if (praises != null && praises.size() > 0) {
                    lastId = praises.get(praises.size() - 1).timestamp;
                }
                msg.getDispatcher().sendToHandler();
                clearUnreadCount();
            } else {
                // Adapter pass: publishes praises. An empty first page hides the list and leaves
                // load-more unattached.
                adapter.setNewData(praises);
                if (praises.size() <= 0) {
                    if (listView != null)
                        listView.setVisibility(View.GONE);
                } else {
                    adapter.setOnLoadMoreListener(loadMoreListener, listView);
                }
                updatePraiseEmptyView();
            }
        }
    };

    private void loadMore() {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(loadMoreLoader, loadMoreLoader);
        dispatcher.dispatchDeferred();
    }

    /**
     * The query pass passes the page to the adapter pass by enqueueing it as the first argument of
     * a new EventMessage, which the adapter pass reads back with getFirst.
     */
    EventCallback loadMoreLoader = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            if (!msg.sticky) {
                ArrayList<ChatMessageData> messageList = MessageDao.loadHistoryType111(lastId,20);
                if (messageList != null && messageList.size() > 0) {
                    lastId = messageList.get(messageList.size() - 1).timestamp;
                }
                msg.getDispatcher().enqueue(new EventMessage(messageList));
                msg.getDispatcher().sendToHandler();
            } else {
                ArrayList<ChatMessageData> messageList = (ArrayList<ChatMessageData>) msg.getFirst();
                // A null or empty page ends paging with loadMoreEnd. Otherwise the rows are
                // appended and loadMoreComplete lets the adapter ask for the next page.
                if (messageList != null && messageList.size() > 0) {
                    adapter.addData(messageList);
                    adapter.loadMoreComplete();
                } else {
                    adapter.loadMoreEnd();
                }
                updatePraiseEmptyView();
            }
        }
    };

    /**
     * Acts only when countSessionMessages is positive. It then marks sessions, zeroes the shared
     * systemCount and broadcasts the change.
     */
    void clearUnreadCount() {
        if (MessageDao.countSessionMessages()>0) {
            MessageDao.markClosedSessions();
            CallStateManager.systemCount = 0;
            CallStateManager.broadcastCountChanged();
        }
    }

    /**
     * Finds the message by local ID and inserts it at index 0 of praises. A missing record leaves
     * the list and the empty view unchanged.
     */
    public void updateSendState(long localID,int state) {
        final ChatMessageData messageData = MessageDao.findMessage(localID);
        if (messageData != null) {
            if (praises != null)
                praises.add(0,messageData);
            adapter.notifyDataSetChanged();
            updatePraiseEmptyView();
        }
    }
    /**
     * Uses adapter.getDataCount rather than praises, so rows appended by loadMore count as well.
     */
    private void updatePraiseEmptyView() {
        if (adapter.getDataCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setMessage(R.string.message_praise_empty);
            emptyView.setMessage2(0);
            emptyView.setDuideType(3, false);
        }
    }

    /**
     * Receives play commands: event 1 with the Stats item to start, event 2 to stop. It stays null
     * until registerListener runs.
     */
    TripleArgEventCallback playListener = null;
    TripleArgEventCallback itemPlayListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int eventType, Object arg1, Object arg2, Object arg3) {
            if (eventType == 1) { // click sound area
                Stats item = (Stats) arg2;
                // Clicking the clip that is already playing stops it and returns. Clicking a
                // different clip resets the old row and then starts the new one.
                if (playing) {
                    if (playingMsgId.equals(item.rewards.get(0).url)) {
                        if (playListener != null) {
                            playListener.onTripleEvent(2, null, null, null); // End playing
                        }
                        resetPlayingView();
                        return;
                    } else {
                        resetPlayingView();
                    }
                }
                // arg3 is the clicked row; its duration label and the clip's URL become the
                // current playback target.
                itemView = (View) arg3;
                durationView = (TextView) (itemView.findViewById(R.id.tv_sound_duration));
                duration = item.rewards.get(0).duration; // duration in milliseconds
                playingMsgId = item.rewards.get(0).url;
                // playing turns true only later, when uiHandler handles message 2, so this branch
                // starts playback whenever resetPlayingView has cleared the flag.
                if (!playing) {
                    showPlayingProgress();
                    if (playListener != null) {
                        playListener.onTripleEvent(1, arg2, null, null); // Start playing
                    }
                }
            }
        }
    };

    private boolean playing = false;
    boolean resumed = true;
    private String playingMsgId = "";
    private long duration = 0;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the page. Message 1 sets the duration text from msg.obj; message 2 swaps the stored
     * row to its progress bar and marks playback as running.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (durationView != null) {
                        String duration = (String)msg.obj;
                        if (duration != null) {
                            durationView.setText(duration);
                        }
                    }
                    break;
                case 2:
                    // Playback counts as running only when a clip URL has been recorded by the
                    // click listener.
                    if (!StringUtils.isEmptySafe(playingMsgId)) {
                        playing = true;
                        itemView.findViewById(R.id.dynamic_item).setVisibility(View.GONE);
                        itemView.findViewById(R.id.dynamic_item_progressbar).setVisibility(View.VISIBLE);
                    }
                    break;
            }
            super.dispatchMessage(msg);
        }
    };

    /**
     * registerPipe calls this from bindData, so a listener set earlier is replaced by the
     * registry, and one set later replaces the registry.
     */
    public void registerListener(TripleArgEventCallback listener) {
        playListener = listener;
    }

    private void showPlayingProgress() {
        if (!StringUtils.isEmptySafe(playingMsgId)) {
            uiHandler.sendMessage(uiHandler.obtainMessage(2));
        }
    }

    /**
     * Needs both stored views; otherwise playing is left as it is. The stored duration is in
     * milliseconds, e.g. 65000 becomes 65 seconds before formatting.
     */
    private void resetPlayingView() {
        if (itemView != null && durationView != null) {
            playing = false;
            itemView.findViewById(R.id.dynamic_item_progressbar).setVisibility(View.GONE);
            itemView.findViewById(R.id.dynamic_item).setVisibility(View.VISIBLE);
            long totalDuration = duration / 1000;
            durationView.setText(CallStateManager.formatSeconds(totalDuration));
        }
    }

    /**
     * Entry point for the player side to restore the row when playback ends.
     */
    public void onPlayStopped() {
        resetPlayingView();
    }

    /**
     * Posts through uiHandler, so callers on any thread can report progress while the label
     * changes on the handler's thread.
     */
    public void showDuration(long seconds) {
        String duration = CallStateManager.formatSeconds(seconds);
        uiHandler.sendMessage(uiHandler.obtainMessage(1, duration));
    }
    /**
     * Only nofince 168 has an effect, passing the localID and state extras to updateSendState. A
     * missing nofince defaults to -1 and matches no case.
     */
    IdEventCallback intentReceiver = new IdEventCallback() {
        @Override
        public void onEvent(Integer id, Object rawIntent, Object ot2) {
            if (rawIntent instanceof Intent) {
                Intent intent = (Intent)rawIntent;
                long uid = intent.getLongExtra("uid",0);
                long gid = intent.getLongExtra("gid",0);
                long chatRoomId = intent.getLongExtra("chatRoomId",0);
                long localId = intent.getLongExtra("localId",0);
                int nofince = intent.getIntExtra("nofince",-1);
                switch (nofince) {
                    case 168:
                        updateSendState(intent.getLongExtra("localID",0),intent.getIntExtra("state",0));
                        break;
                }
            }
        }
    };

    /**
     * Subscribes intentReceiver to id 182, then installs the registry itself as playListener, so
     * play start and stop events go to the registry.
     */
    private void registerPipe() {
        SubscriptionRegistry registry = new SubscriptionRegistry();
        registry.subscribe(182, intentReceiver);
        registerListener(registry);
    }

    private void onInitEmpty() {

    }
}

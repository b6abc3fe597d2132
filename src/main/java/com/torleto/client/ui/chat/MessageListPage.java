package com.torleto.client.ui.chat;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.adapter.message.MessageListAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.SystemUserHelper;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;

import java.util.ArrayList;

/**
 * The conversations tab: every chat with its latest message, newest first, and one row (uid 73)
 * that stands for all say-hello chats. It loads again whenever the IM layer reports a message
 * change on channel 178.
 */
public class MessageListPage extends BaseUiView {
    private ArrayList<ChatMessageData> sessions = new ArrayList<>();
    private MessageListAdapter adapter;
    private RecyclerView listView;
    private View emptyView;
    boolean initialized = false;

    public MessageListPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object data) {
        inflateLayout(R.layout.view_dynamic_main_chat_list);
        initList();
        registerPipe();
        initialized = true;
        load();
    }

    public void reload() {
        if (!initialized) {
            bindData(null);
        } else {
            load();
        }
    }

    @Override
    public void restart() {
        if (initialized) {
            load();
        }
        super.restart();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    private void initList() {
        adapter = new MessageListAdapter(getBaseActivity());
        adapter.setAvatarClickListener(new IntEventCallback() {
            @Override
            public void onIntEvent(int code, Object uid) {
                if (code == 1 && uid instanceof Long && SystemUserHelper.isNormalUser((Long) uid)) {
                    DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.idIndexIntent((Long) uid, 0));
                }
            }
        });
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter a, View view, int position) {
                ChatMessageData message = adapter.getItemAt(position);
                if (message != null) {
                    openChat(message);
                }
            }
        });
        listView = findView(R.id.chat_message_list);
        listView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        listView.setAdapter(adapter);
        emptyView = findView(R.id.rv_list_empty_duide);
    }

    private void openChat(ChatMessageData message) {
        if (message.toUid == 73L) {
            ViewNavigator.getInstance().startView(ViewType.VChatSayHello, getBaseActivity(), null);
        } else {
            DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_chat, IntentFactory.uidWithEmptyNameIntent(message.toUid));
        }
    }

    private void load() {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(loader, loader);
        dispatcher.dispatchDeferred();
    }

    EventCallback loader = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            if (!msg.sticky) {
                msg.getDispatcher().enqueue(new EventMessage(MessageDao.loadChatList()));
                msg.getDispatcher().sendToHandler();
            } else {
                sessions = (ArrayList<ChatMessageData>) msg.getFirst();
                adapter.setMessages(sessions);
                emptyView.setVisibility(sessions.size() > 0 ? View.GONE : View.VISIBLE);
            }
        }
    };

    /** Message arrived (173), state (171), read (175), withdrawn (181), say-hello list emptied (180). */
    IdEventCallback sessionListener = new IdEventCallback() {
        @Override
        public void onEvent(Integer id, Object rawIntent, Object second) {
            if (rawIntent instanceof Intent && initialized) {
                switch (((Intent) rawIntent).getIntExtra("nofince", -1)) {
                    case 171:
                    case 173:
                    case 175:
                    case 180:
                    case 181:
                        load();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private void registerPipe() {
        SubscriptionRegistry registry = new SubscriptionRegistry();
        registry.subscribe(178, sessionListener);
        registerListener(registry);
    }
}

package com.torleto.client.ui.chat;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.model.DialogButton;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.NotificationHelper;
import com.torleto.client.ui.adapter.message.MessageListAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.CallStateManager;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.SystemUserHelper;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.MLinearLayoutManager;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.client.widget.dialog.TodayFateDialog;
import com.torleto.client.widget.dialog.ListSelectDialog;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class SayHelloListFragment extends BaseUiView {

    private ArrayList<ChatMessageData> sayHelloSessions;

    private MessageListAdapter adapter;

    private RecyclerView recyclerView;
    public SayHelloListFragment(BaseActivity i) {
        super(i);
    }

    public boolean visible = false;

    @Override
    public void bindData(Object object) {

        inflateLayout(R.layout.view_chat_sayhello_list);

        initAdapter();

        subscribeInit();

        initClickListeners();

        registerPipe();

        initialized = true;
    }

    protected EmptyDataDuideUser emptyView;
    private TextView emptyButton;

    @Override
    public void destroy() {
        super.destroy();
    }

    boolean initialized = false;
    @Override
    public void resume() {
        super.resume();
        if(!initialized)return;
        com.torleto.platform.tools.NotificationHelper.getInstance().stopSound();
    }

    private void initAdapter(){
        adapter = new MessageListAdapter(getActivity());
        adapter.setAvatarClickListener(new IntEventCallback() {
            @Override
            public void onIntEvent(int arg, Object arg1) {
                if(arg == 1 && arg1 instanceof Long){
                    long uid = (Long)arg1;
                    if(uid>0 && SystemUserHelper.isNormalUser(uid)){
                        DeepLinkRouter.navigate(getContext(), ServerTag.open_userInfo, IntentFactory.idIndexIntent(uid, 0));
                    }
                }
            }
        });
        recyclerView = (RecyclerView) findView(R.id.chat_message_list);
        MLinearLayoutManager manager = new MLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), 1);
        divider.setDrawTop(true);
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
        emptyButton = (TextView) findView(R.id.tv_btn);
        emptyView = (EmptyDataDuideUser)findView(R.id.rv_list_empty_duide);
        emptyView.clear();

    }

    private void subscribeInit(){
        EventDispatcher dispatcher = new EventDispatcher();

        dispatcher.setCallbacks(dataListener, dataListener);

        dispatcher.dispatchDeferred();
    }

    long lastRefreshTime = 0;

    boolean shouldRefresh(){
        return System.currentTimeMillis()-(lastRefreshTime+10000)>0;
    }

    IntEventCallback adapterListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int pos, Object o) {
            ChatMessageData m = (ChatMessageData)o;
        }
    };

    private void initClickListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getActivity().finish();
                        break;
                    case R.id.tv_btn:
                        if (sayHelloSessions != null && sayHelloSessions.size() > 0) {
                            List<UserDetail> users  = new ArrayList<>();
                            for(ChatMessageData md:sayHelloSessions){
                                users.add(ChatCache.getInstance().getUser(md.toUid));
                            }
                            TodayFateDialog fateDialog = new TodayFateDialog(getContext(), 2);
                            fateDialog.showUsers(users);
                            fateDialog.show();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(listener);
        emptyButton.setOnClickListener(listener);
        adapter.eventListener = adapterListener;
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                ChatMessageData message = SayHelloListFragment.this.adapter.getItemAt(position);
                if(message!=null)
                openChat(message);
            }
        });
        adapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int pos) {
                if (pos >= 0) {
                    ChatMessageData message = (ChatMessageData) SayHelloListFragment.this.adapter.getItem(pos);
                    showItemMenu(pos, message);
                }
                return true;
            }
        });
    }

    private void showItemMenu(final int a, final ChatMessageData message){
        ArrayList<DialogButton> buttons = new ArrayList<DialogButton>(4);
        buttons.add(new DialogButton(0, R.string.chat_menu_open_chat));
        buttons.add(new DialogButton(1, R.string.chat_menu_delete));
        buttons.add(new DialogButton(2, R.string.chat_menu_deleteall));
        ListSelectDialog dialog = new ListSelectDialog(getActivity());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTag(message);
        dialog.setItemsWithOption(buttons, true);
        dialog.setOperateListener(new ListSelectDialog.OnOperateListener() {
            @Override
            public void onOperate(int index, ListSelectDialog dialog, Object o, Object o1) {
                final ChatMessageData c = (ChatMessageData) dialog.getTag();
                switch (index){
                    case 0:// open chat
                        openChat(c);
                        break;
                    case 1:// delete
                        PickDialog deleteD = new PickDialog(getActivity());
                        deleteD.setIcoType(DialogsIco.Logo);
                        deleteD.setTitle(R.string.diao_title_string);
                        // 73 is the uid of the say-hello session
                        if(c.toUid == 73L)
                            deleteD.setMessage(UiUtils.getString(R.string.chat_dialog_dele_sayhello));
                        else
                            deleteD.setMessage(UiUtils.getString(R.string.chat_dialog_del));
                        deleteD.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                            @Override
                            public void onPick(DialogPick pick, PickDialog dialog, Object o, Object o2) {
                                if (DialogPick.ok.equals(pick)) {
                                    removeAt(c, a, true, true);
                                }
                            }
                        });
                        deleteD.show();
                        break;
                    case 2:// delete all
                        PickDialog deleteAllD = new PickDialog(getActivity());
                        deleteAllD.setIcoType(DialogsIco.Logo);
                        deleteAllD.setTitle(R.string.diao_title_string);
                        deleteAllD.setMessage(UiUtils.getString(R.string.chat_dialog_del_all));
                        deleteAllD.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                            @Override
                            public void onPick(DialogPick pick, PickDialog dialog, Object o, Object o2) {
                                if (DialogPick.ok.equals(pick)) {
                                    clearAll();
                                }
                            }
                        });
                        deleteAllD.show();
                        break;
                    default:break;
                }
            }
        });
        dialog.show();
    }

    private void openChat(ChatMessageData message){

        // sessions in state 24 are not opened
        if(message.callState!=24) {
            DeepLinkRouter.navigate(getActivity(), ServerTag.open_chat, IntentFactory.uidWithEmptyNameIntent(message.toUid));
        }
    }

    public void removeByUid(long uid, boolean fromNet){
        int pos = indexOfUid(uid);
        if(pos>-1){
            removeAt(null, pos, true, fromNet);
        }
    }

    public void clearAll(){
        if(sayHelloSessions!=null){
            synchronized (sayHelloSessions) {
                int length = sayHelloSessions.size();
                for (int i = 0; i < length; i++) {
                    ChatMessageData m = sayHelloSessions.get(i);
                    if (m != null && m.displayMode > 0) {
                        CallStateManager.removeByUidWithFlags(m.toUid, m.displayMode, false, false);
                    }
                    MessageDao.deleteMessagesOfChatLocal(m.toUid, UserSession.isSpecialUser(m.toUid));
                }
                sayHelloSessions.clear();
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.GONE);
                }
                CallStateManager.clearPendingCount();
                NotificationHelper.cancelNotification(5);
            }
            notifySayHelloDone();
            getActivity().finish();
        }
    }

    public void removeAt(ChatMessageData message, int position, boolean removeMessage, boolean fromNet){
        if(sayHelloSessions!=null && position < sayHelloSessions.size()) {
            ChatMessageData m = sayHelloSessions.get(position);
            removeItem(position);
            if (sayHelloSessions.size() <= 0) {
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.GONE);
                }
                NotificationHelper.cancelNotification(5);
            }
            if (m != null) {
                if (fromNet) {
                    MessageDao.deleteMessagesOfChat(m.toUid);
                }
                if (m.displayMode > 0 && removeMessage) {
                    CallStateManager.removeByUid(m.toUid, m.displayMode);
                }
            }
            if(!paused)
            hideLoading();
            if (sayHelloSessions.size() <= 0) {
                notifySayHelloDone();
                getActivity().finish();
            }
        }
    }

    void notifySayHelloDone(){
        Intent intent = new Intent();
        intent.putExtra("nofince", 180);
        intent.putExtra("gid", 0);
        intent.putExtra("uid", 73L);
        EventBus.getDefault().postTo(178, intent);
    }

    void refreshItem(int pos) {
        if(adapter!=null) {
            if (pos > -1) {
                if (adapter.getDataCount() > pos) {
                    adapter.notifyItemChanged(pos);
                    return;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    void removeItem(int pos) {
        if(adapter!=null) {
            if (pos > -1) {
                if (adapter.getDataCount() > pos) {
                    adapter.remove(pos);
                    return;
                } else{
                    adapter.notifyDataSetChanged();
                    if(pos<sayHelloSessions.size()){
                        sayHelloSessions.remove(pos);
                    }
                }
            } else {
                adapter.notifyDataSetChanged();
                if(pos<sayHelloSessions.size()){
                    sayHelloSessions.remove(pos);
                }
            }
        }
    }

    private int indexOfUid(long uid){
        if(sayHelloSessions!=null && sayHelloSessions.size()>0) {
            ChatMessageData m;
            for(int i=0;i<sayHelloSessions.size();i++){
                m = sayHelloSessions.get(i);
                if(m!=null){
                    if(m.seqId == 0 && m.toUid == uid){
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public void updateNickName(long uid, String nickName){
        if(uid<=0)return;
        int pos = indexOfUid(uid);
        if(pos>-1){
            if(sayHelloSessions!=null) {
                ChatMessageData m = sayHelloSessions.get(pos);
                if (m != null) {
                    if (!TextUtils.isEmpty(nickName) && !nickName.equals(m.content)) {
                        m.content = nickName;
                    }
                    refreshItem(pos);
                }
            }
        }
    }

    public void updateState(long uid, String sessionKey, int state){
        int pos = indexOfUid(uid);
        if(pos>-1 && sayHelloSessions!=null && sayHelloSessions.get(pos).sessionKey.equals(sessionKey)) {
            if(state==4){
                if(sayHelloSessions.get(pos).sendStatus == 0) {
                    sayHelloSessions.get(pos).sendStatus = state;
                }
            }else {
                sayHelloSessions.get(pos).sendStatus = state;
            }
            refreshItem(pos);
        }
    }

    public void updateUnread(long uid, int count){
        int pos = indexOfUid(uid);
        if(pos>-1) {
            int unread = sayHelloSessions.get(pos).displayMode;
            if (unread > 0) {
                unread = count>0 ? unread-count : 0;
                if (unread < 0) unread = 0;
                ChatMessageData m = sayHelloSessions.get(pos);
                if (m != null) {
                    m.displayMode = unread;
                    m.sendStatus = 6;
                }
                refreshItem(pos);
            }
        }
    }

    public void onNewMessage(long messageId, int state) {
        ChatMessageData m = MessageDao.findMessage(messageId);
        if(m!=null){
            if(state==6 && m.sendStatus==5){
                m.sendStatus = 6;
                m.displayMode = 0;
            }
            int pos = indexOfUid(m.toUid);
            if(pos == -1){
                if(sayHelloSessions!=null) {
                    sayHelloSessions.add(0, m);
                    if(shouldRefresh()) {
                        MessageDao.sortMessages(sayHelloSessions);
                    }
                    refreshItem(-1);
                }
            }else{
                if(sayHelloSessions!=null) {
                    m.remark = sayHelloSessions.get(pos).remark;
                    if(m.sendStatus == 5) {
                        m.displayMode = sayHelloSessions.get(pos).displayMode + 1;
                    }
                    sayHelloSessions.remove(pos);
                    sayHelloSessions.add(0, m);
                    if(shouldRefresh()) {
                        MessageDao.sortMessages(sayHelloSessions);
                    }
                    refreshItem(-1);
                }
            }
        }
    }

    EventCallback dataListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage message) {
            if(!message.sticky){
                sayHelloSessions = MessageDao.loadRecentList();
                message.getDispatcher().sendToHandler();
            } else {
                adapter.setMessages(sayHelloSessions);
                emptyView.setVisibility(View.GONE);
                if (sayHelloSessions.size() <= 0) {
                    if(recyclerView!=null) {
                        recyclerView.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    private void registerPipe(){
        SubscriptionRegistry pipeRegistry = new SubscriptionRegistry();

        pipeRegistry.subscribe(180, intentListener);

        registerListener(pipeRegistry);
    }

    IdEventCallback intentListener = new IdEventCallback() {
        @Override
        public void onEvent(Integer pipe, Object o, Object arg1) {
            if(o instanceof Intent){
                Intent intent = (Intent) o;
                long uid = intent.getLongExtra("uid", 0);
                long groupId = intent.getLongExtra("gid", 0);
                long chatRoomId = intent.getLongExtra("chatRoomId", 0);
                long messageId = intent.getLongExtra("localId", 0);
                switch (intent.getIntExtra("nofince", -1)) {
                    case 170: {
                        String sessionKey = intent.getStringExtra("msgID");
                        int state = intent.getIntExtra("state", 0);
                        updateState(uid, sessionKey, state);
                        break;
                    }
                    case 171: {
                        onNewMessage(intent.getLongExtra("localID", 0), intent.getIntExtra("state", 0));
                        break;
                    }
                    case 174://开始加载
                    {
                        paused = true;
                        showLoading();
                        break;
                    }
                    case 175://加载结束
                    {
                        paused = false;
                        break;
                    }
                    case 172: {
                        int count = intent.getIntExtra("count", 0);
                        updateUnread(uid, count);
                        break;
                    }
                    case 168: {
                        updateNickName(uid, intent.getStringExtra("nickName"));
                        break;
                    }
                    case 173: {
                        removeByUid(uid, false);
                        break;
                    }
                }
            }
        }
    };

    private boolean paused = false;

    ToastBuilder loadingDialog;

    private void showLoading(){
        if(loadingDialog==null){
            loadingDialog = new ToastBuilder(getContext(), false);
            loadingDialog.setIconType(DialogsIco.LoadIng);
            loadingDialog.setText3(UiUtils.getString(R.string.send_loading));
        }
        loadingDialog.show();
    }

    private void hideLoading(){
        if(loadingDialog!=null){
            loadingDialog.dismiss();
        }
    }

}

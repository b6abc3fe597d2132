/*
 * Shows a full-screen pager of image URLs taken from the intent. Based on the source type (1, 2 or
 * 3), it shows share and say-hello buttons using a locally stored user profile, tag info or extra
 * info keyed by item id. A share click sets shareRequested. A later pipe message with "nofince"
 * 170 then reports the share to the server, and for type 1 it raises the stored visit count. The
 * user profile comes from the local store or, failing that, from a deferred network request that
 * later updates the say-hello icon.
 */
package com.torleto.client.ui.article.detail;

import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.service.ConfigService;
import com.torleto.client.service.UserApi;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.ExtraInfoStore;
import com.torleto.client.storage.TagInfoStore;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.Share.ShareReminder;
import com.torleto.client.model.Share.ShareTypeModel;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.model.param.DetailPageInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.tools.ShareHelper;
import com.torleto.client.tools.order.OrderLauncher;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.TipsBubbleLayout;
import com.torleto.client.widget.dialog.SayHelloDialog;
import com.torleto.client.widget.dialog.TipsDialog;
import com.torleto.client.widget.imagepick.MediaPickLayout;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片浏览页面
 */

public class ImageGalleryPage extends BaseDialogPresenter {


    /**
     * Public so outside code can reach the pager. It is bound in initViews.
     */
    public MediaPickLayout mediaPicker;

    private LinearLayout shareLayout; //分享按钮容器
    private LinearLayout sayHelloLayout;
    private TextView shareCountText;
    private TextView accostedText;
    private ImageView accostedIcon;
    private TipsBubbleLayout tipsBubble; //提示

    /**
     * All five values come from intent extras in loadMediaData. The ids default to -1 when the
     * extra is absent.
     */
    private List<String> imageUrls;
    private int startIndex;
    private int sourceType;
    private long itemId = 0;
    private long userId = 0;
    /**
     * Set by showShareTips. It is null when no bubble record has been stored yet.
     */
    ShareReminder shareInfo;
    private ItemDetail albumModel;
    private UserDetail userModel;
    private Stats moodModel;
    /**
     * Set on a share click and cleared only when a share result reports success. Both the pipe
     * listener and shareCallback act only while it is true.
     */
    private boolean shareRequested = false; //是否触发了分享请求

    public ImageGalleryPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object data) {
        // Views must be bound before loadMediaData, because that method writes to the icon, text
        // and layouts.
        initViews();

        loadMediaData();

        bindListeners();

        registerPipeListeners();
    }

    private void initViews() {
        inflateLayout(R.layout.view_gallery);
        mediaPicker = (MediaPickLayout) findView(R.id.imagePick_layout);
        mediaPicker.setModel(0);

        //操作按钮
        shareLayout = (LinearLayout) findView(R.id.layout_share);
        sayHelloLayout = (LinearLayout) findView(R.id.layout_sayhello);
        shareCountText = (TextView) findView(R.id.tv_share_num);
        accostedText = (TextView) findView(R.id.tv_accosted);
        accostedIcon = (ImageView) findView(R.id.iv_accosted);
        tipsBubble = (TipsBubbleLayout) findView(R.id.tips_buble);
    }

    /**
     * 显示数据
     */
    private void loadMediaData() {
        imageUrls = getIntent2().getStringArrayListExtra("urls");
        startIndex = getIntent2().getIntExtra("index", -1);
        sourceType = getIntent2().getIntExtra("type", 0);
        itemId = getIntent2().getLongExtra("id", -1L);
        userId = getIntent2().getLongExtra("uid", -1L);
        // A non-positive uid skips the profile entirely, so userModel stays null and sayHello uses
        // the non-member path.
        if (userId > 0) {
            userModel = UserProfileDao.loadProfileOptional(userId, false);
            if (userModel == null) {
                // The say-hello icon and text are then set later, in loadUserCallback.
                requestUserInfo();
            } else {
                // memberType 1 selects the say-hello style, and any other value selects the
                // accosted style.
                if (userModel.memberType == 1) {
                    accostedIcon.setImageResource(R.drawable.btn_ico_say_hello);
                    accostedText.setText(R.string.fate_say_hello);
                } else {
                    accostedIcon.setImageResource(R.drawable.tar_menu_say_love);
                    accostedText.setText(R.string.accosted);
                }
            }
        }
        // Each URL becomes a MediaInfo with only its url set, in the same order, so startIndex
        // points into this list.
        ArrayList<MediaInfo> mediaItems = new ArrayList<>(imageUrls.size());
        for (String url : imageUrls) {
            MediaInfo model = new MediaInfo();
            model.url = url;
            mediaItems.add(model);
        }
        mediaPicker.setItems(mediaItems);
        mediaPicker.setCurrentItem(startIndex);
        mediaPicker.setupPager();

        // Each case breaks only inside its success branch. When that test fails, control falls
        // into the next case. For example, type 1 with no stored profile goes on to try
        // TagInfoStore and then ExtraInfoStore with the same itemId. When every branch fails, the
        // buttons keep their layout default.
        switch (sourceType) {
            case 1:
                if (itemId > 0 && userModel != null) {
                    // The count is shown only when it is positive, so a value of 0 hides the text.
                    if (userModel.visitCount > 0) {
                        shareCountText.setText("" + userModel.visitCount);
                        shareCountText.setVisibility(View.VISIBLE);
                    } else {
                        shareCountText.setVisibility(View.GONE);
                    }
                    shareLayout.setVisibility(View.VISIBLE);

                    // For type 1, itemId is compared as a user id, and the say-hello button is
                    // hidden on the user's own profile.
                    if (UserSession.userId.longValue() == itemId) {
                        sayHelloLayout.setVisibility(View.GONE);
                    } else {
                        sayHelloLayout.setVisibility(View.VISIBLE);
                    }
                    showShareTips();
                    break;
                }
            case 2:
                if (itemId > 0) {
                    moodModel = TagInfoStore.loadTagInfo(itemId);
                    if (moodModel != null) {
                        if (UserSession.userId.longValue() == moodModel.updateTime) {
                            sayHelloLayout.setVisibility(View.GONE);
                        } else {
                            sayHelloLayout.setVisibility(View.VISIBLE);
                        }
                        shareLayout.setVisibility(View.VISIBLE);
                        showShareTips();
                        break;
                    }
                }
            case 3:
                if (itemId > 0) {
                    albumModel = ExtraInfoStore.loadExtraInfo(itemId);
                    if (albumModel != null) {
                        // The button is hidden when the album owner is the signed-in user.
                        if (UserSession.userId.longValue() == albumModel.uid) {
                            sayHelloLayout.setVisibility(View.GONE);
                        } else {
                            sayHelloLayout.setVisibility(View.VISIBLE);
                        }
                        shareLayout.setVisibility(View.VISIBLE);
                        showShareTips();
                        break;
                    }
                }
        }
    }

    private void bindListeners() {

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.layout_sayhello:
                        // The target uid depends on the source type: itemId for 1,
                        // moodModel.updateTime for 2, albumModel.uid for 3. Types 2 and 3 do
                        // nothing when their model was not loaded.
                        switch (sourceType) {
                            case 1:
                                sayHello(itemId);
                                break;
                            case 2:
                                if (moodModel != null) {
                                    sayHello(moodModel.updateTime);
                                }
                                break;
                            case 3:
                                if (albumModel != null) {
                                    sayHello(albumModel.uid);
                                }
                                break;
                        }
                        break;
                    case R.id.layout_share:
                        // The bubble is hidden and the record is saved only when the bubble was
                        // eligible to show.
                        if (shareInfo == null || shareInfo.isDue()) {
                            tipsBubble.hide();
                            UserTipsPrefs.setUserinfoShareTipsBubble(shareInfo);
                        }
                        // Set before sharing, so the later pipe message and result count this
                        // click.
                        shareRequested = true;
                        switch (sourceType) {
                            case 1:
                                ShareHelper.shareByType(getContext(), ShareTypeModel.boardPanel, userModel);
                                break;
                            case 2:
                                if (moodModel != null) {
                                    ShareHelper.shareByType(getContext(), ShareTypeModel.boardPanel, moodModel);
                                }
                                break;
                            case 3:
                                if (albumModel != null) {
                                    ShareHelper.shareByType(getContext(), ShareTypeModel.boardPanel, albumModel);
                                }
                                break;
                        }
                        break;
                }
            }
        };
        sayHelloLayout.setOnClickListener(clickListener);
        shareLayout.setOnClickListener(clickListener);

        mediaPicker.setListener(new IntEventCallback() {
            @Override
            public void onIntEvent(int eventId, Object args) {
                // Event 0 from the pager closes the whole activity.
                if (eventId == 0) {
                    getBaseActivity().finish();
                }
            }
        });
    }

    /**
     * A uid of 0 or below is ignored. The viewed user's memberType picks the path for all source
     * types, and it uses the non-member path while userModel is null.
     */
    public void sayHello(long uid) {
        if (uid > 0) {
            if (userModel != null && userModel.memberType == 1) {
                SayHelloDialog dialog = new SayHelloDialog(getContext());
                dialog.bindUser(uid);
                dialog.show();
            } else {
                // Once the preference is set, the order is sent directly. Otherwise a type-5 tips
                // dialog asks first and reports back through actionListener.
                if (UserTipsPrefs.isUserAccstedGift()) {
                    OrderLauncher.getInstance().sendOrder(uid, getBaseActivity());
                } else {
                    TipsDialog frame = new TipsDialog(getContext(), 5);
                    frame.setData(uid);
                    frame.setListener(actionListener);
                    frame.show();
                }
            }
        }
    }

    TripleArgEventCallback actionListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int eventId, Object firstArg, Object secondArg, Object thirdArg) {
            switch (eventId) {
                case 7:
                    // Event 7 carries the target id as a Long. Only a positive id leads to an
                    // order.
                    long give2id = (Long) firstArg;
                    if (give2id > 0) {
                        OrderLauncher.getInstance().sendOrder(give2id, getBaseActivity());
                    }
                    break;
            }
        }
    };

    private void showShareTips() {
        shareInfo = UserTipsPrefs.getUserinfoShareTipsBubble();
        // The bubble is offered when no record exists or the stored one is due.
        if (shareInfo == null || shareInfo.isDue()) {
            // Waits for the next layout pass so shareLayout has a position. The listener removes
            // itself, so it runs once.
            shareLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    shareLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // An already visible bubble is left as it is rather than shown again.
                    if (tipsBubble.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    tipsBubble.setAnimType(1);
                    tipsBubble.setTextColor(R.color.DCPinkColor);
                    tipsBubble.setBgColor(R.color.DCCellTextColor);
                    tipsBubble.showAt(shareLayout);
                }
            });
        }
    }

    /**
     * One callback handles both passes. The non-sticky pass builds and queues the server request,
     * and the sticky pass reads its result after sendToHandler.
     */
    private EventCallback shareCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            if (!event.sticky) {
                //检查是否触发了分享
                if (!shareRequested) {
                    return;
                }
                // The request carries the item id, a target chosen by source type, and a visible
                // flag set to true.
                DetailPageInfo param = new DetailPageInfo();
                param.setDataId(itemId);
                switch (sourceType) {
                    case 1:
                        param.gotoUserDetail();
                        break;
                    case 2:
                        param.gotoDynamicDetail();
                        break;
                    case 3:
                        param.gotoAlbumPhoto();
                        break;
                }
                param.setVisible(true);
                EventMessage message = ConfigService.requestByAction(param);
                // The response is queued on the same dispatcher, and sendToHandler delivers it
                // back here as the sticky pass.
                event.getDispatcher().enqueue(message);
                event.getDispatcher().sendToHandler();
            } else {
                if (event.getFirst() != null && event.getFirst().equals(true)) {
                    //触发了分享
                    shareRequested = false;
                    if (sourceType == 1 && userModel != null) {
                        // The pre-increment saves the new count. For example, a visitCount of 0
                        // becomes 1, is saved for itemId, and "1" is shown.
                        UserProfileDao.saveVisitCount(++userModel.visitCount, itemId);
                        if (userModel.visitCount > 0) {
                            shareCountText.setText("" + userModel.visitCount);
                            shareCountText.setVisibility(View.VISIBLE);
                        } else {
                            shareCountText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    };

    /**
     * 触发请求分享结果
     */
    private void requestShareResult() {

        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(shareCallback, shareCallback);
        dispatcher.dispatchDeferred();
    }

    /**
     * 请求用户信息
     */
    private synchronized void requestUserInfo() {
        // A missing uid (-1) or 0 makes no request.
        if (userId < 1) {
            return;
        }
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(loadUserCallback, loadUserCallback);
        dispatcher.dispatchDeferred();
    }

    private EventCallback loadUserCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            if (!event.sticky) {
                // The network fetch runs in the non-sticky pass, and its result returns through
                // the dispatcher as the sticky pass.
                EventMessage message = UserApi.fetchUserInfo(userId, true);
                event.getDispatcher().enqueue(message);
                event.getDispatcher().sendToHandler();
            } else {
                if (event.getFirst() != null && event.getFirst().equals(true)) {
                    // A successful result replaces userModel. A null profile falls into the else
                    // branch and shows the accosted style.
                    userModel = (UserDetail) event.getSecond();
                    if (userModel != null && userModel.memberType == 1) {
                        accostedIcon.setImageResource(R.drawable.btn_ico_say_hello);
                        accostedText.setText(R.string.fate_say_hello);
                    } else {
                        accostedIcon.setImageResource(R.drawable.tar_menu_say_love);
                        accostedText.setText(R.string.accosted);
                    }
                }
            }
        }
    };


    /**
     * 监听管道消息
     */
    private void registerPipeListeners() {
        SubscriptionRegistry pack = new SubscriptionRegistry();
        // Listens on pipe channel 193 and handles only Intent payloads whose "nofince" extra is
        // 170.
        pack.subscribe(193, new IdEventCallback() {
            @Override
            public void onEvent(Integer id, Object firstArg, Object secondArg) {
                if (firstArg instanceof Intent) {
                    int nofinceKey = ((Intent) firstArg).getIntExtra("nofince", -1);
                    switch (nofinceKey) {
                        case 170:
                            // The result is requested only after this page's own share click.
                            if (shareRequested) {
                                requestShareResult();
                            }
                            break;
                    }
                }
            }
        });
        // The registry is handed to the base presenter through registerListener.
        super.registerListener(pack);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity result is passed to the Tencent SDK. All three listener methods are empty,
        // so its outcome is not acted on here.
        Tencent.onActivityResultData(requestCode, resultCode, data, new IUiListener() {
            @Override
            public void onComplete(Object o) {
            }

            @Override
            public void onError(UiError uiError) {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        // OrderLauncher is released after the base teardown, whether or not an order was ever
        // sent.
        OrderLauncher.release();
    }
}

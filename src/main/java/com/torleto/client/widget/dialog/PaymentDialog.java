/*
 * Shows a payment dialog that lists goods to buy and starts a payment through Alipay, WeChat or
 * UnionPay. payType 2 selects the VIP layout and member goods, and other values use the money
 * layout. Goods load once per dialog through a deferred dispatcher: a cached JSON file is shown
 * first, then PaymentService.loadRecordList refreshes it. Results reach the handler as message 4
 * (money list, cut to four) or message 6 (VIP list, filtered by vipLevel and reposted as message
 * 3). A channel button calls createOrder, whose deferred request posts message 5; handleOrder then
 * launches the matching SDK, and the Alipay result comes back as message 10001.
 */
package com.torleto.client.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import com.raldedor.packet.wxapi.WXApiHelper;
import com.torleto.client.api.ErrorLog;
import com.torleto.client.service.PaymentService;
import com.torleto.client.config.AppSettings;
import com.torleto.client.constant.ChannelVersionGate;
import com.torleto.client.constant.UserSession;
import com.torleto.client.config2.ShopJsonParser;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.BatchSettings;
import com.torleto.client.model.asset.GoodsItem;
import com.torleto.client.model.asset.PayOrder;
import com.torleto.client.model.param.StateParam;
import com.torleto.client.platform.pay.PayResult;
import com.torleto.client.task.schedule.TaskTrigger;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.LinkTagHandler;
import com.torleto.client.tools.TextTagContext.TextTagHelper;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.face.FaceImageGetter;
import com.torleto.client.tools.face.FaceType;
import com.torleto.client.ui.adapter.dialog.DialogGoodsAdapter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.AdBannerLayout;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.client.widget.layout.FullLinearLayoutManager;
import com.torleto.jtycore.R;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.ServerTagCallback;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.MediaManager;
import com.unionpay.UPPayAssistEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PaymentDialog extends BaseDialog {
    /**
     * Inflated once in the constructor and passed to setContentView in onCreate, so the
     * constructor must have had a non-null context before the dialog is shown.
     */
    private RelativeLayout rootView = null;
    private Context context;
    private DialogGoodsAdapter goodsAdapter;

    /**
     * Picks the flavour of the dialog. 2 gives the VIP layout and VIP goods handling; 1 gives the
     * money cache file and markOne on orders. Any other value gets the money layout but the member
     * cache file.
     */
    private int payType;
    /**
     * Grade used by showGoods to filter VIP goods and passed to the open_vip route. It stays 1
     * until setVipTitle or setVipContent changes it.
     */
    private int vipLevel = 1;
    private LinkTagHandler tagContext = null;
    FaceImageGetter faceHelper = null;
    /**
     * Boolean guards typed as Object and locked in createOrder and loadGoods. payingFlag blocks a
     * second order while one is being prepared, and loadingFlag keeps the goods from loading
     * twice.
     */
    Object payingFlag = false;
    Object loadingFlag = false;
    /**
     * Size of the last list given to showGoods.
     */
    int goodsCount = 0;

    private TextView moreButton;
    private ImageView closeButton;
    private TextView titleView;
    private TextView titleHintView;
    private TextView vipTitleHintView;
    private ImageView vipIcon;

    private RelativeLayout moneyTitleLayout;
    private RelativeLayout vipTitleLayout;

    private LinearLayout wxButton;
    private LinearLayout aliButton;
    private TextView hintView;
    private AdBannerLayout adBanner;
    private RecyclerView dataList;
    ProgressDialog progressDialog;
    /**
     * Read by goodsListener before and after the network load so that it stops early once this is
     * true.
     */
    boolean dismissed = false;

    /**
     * Views are looked up only when context is non-null. refreshContent and bindListeners run
     * after that and use those views, and refreshContent also starts the goods load.
     */
    public PaymentDialog(Context context, int payType) {
        super(context);

        if (rootView == null) {
            if (context != null) {
                this.context = context;
                this.payType = payType;

                rootView = (RelativeLayout) LayoutInflater.from(context).inflate(com.raldedor.packet.R.layout.dialog_payment, null);

                moreButton = (TextView) rootView.findViewById(com.raldedor.packet.R.id.tv_btn_more);

                closeButton = (ImageView) rootView.findViewById(com.raldedor.packet.R.id.btn_close);
                titleView = (TextView) rootView.findViewById(com.raldedor.packet.R.id.tv_title);
                titleHintView = (TextView) rootView.findViewById(com.raldedor.packet.R.id.tv_title_hint);
                vipTitleHintView = (TextView) rootView.findViewById(com.raldedor.packet.R.id.tv_vip_title_hint);
                vipIcon = (ImageView) rootView.findViewById(com.raldedor.packet.R.id.iv_vip_ico);
                moneyTitleLayout = (RelativeLayout) rootView.findViewById(com.raldedor.packet.R.id.layout_money_title);
                vipTitleLayout = (RelativeLayout) rootView.findViewById(com.raldedor.packet.R.id.layout_vip_title);
                wxButton = (LinearLayout) rootView.findViewById(com.raldedor.packet.R.id.btn_wx);
                aliButton = (LinearLayout) rootView.findViewById(com.raldedor.packet.R.id.btn_ali);
                hintView = (TextView) rootView.findViewById(com.raldedor.packet.R.id.tv_hint);
                adBanner = (AdBannerLayout) rootView.findViewById(com.raldedor.packet.R.id.wb_ad_layout);
                adBanner.setWidth(ScreenAdapter.dpToPxInt(300));

                dataList = (RecyclerView) rootView.findViewById(com.raldedor.packet.R.id.data_list);
                dataList.setLayoutManager(new FullLinearLayoutManager(this.context));
                dataList.addItemDecoration(new DividerItemDecoration(getContext(), 1, com.raldedor.packet.R.drawable.item_height_divider_transparent));
            }

            refreshContent();

            bindListeners();
        }
    }

    /**
     * Creates the tag handler that turns server tags in hint text into deep links, fills the title
     * and hint for the current payType, then attaches a fresh adapter and starts loadGoods. The
     * adapter must exist before bindListeners assigns its selectListener.
     */
    private void refreshContent() {
        tagContext = new LinkTagHandler(context);
        tagContext.setListener(new ServerTagCallback() {
            @Override
            public void onServerTagResult(ServerTag tag, boolean actionType, Object source) {
                // A tapped tag is routed through a base URL built from the tag name.
                DeepLinkRouter.handleLinkFull(PaymentDialog.this.getContext(), TextTagHelper.buildBaseUrl(tag.name()), true, true, null);
            }
        });

        // VIP branch: shows the VIP title block and takes the hint from
        // AppSettings.getUnkeyedString. An empty hint hides the hint view.
        if (payType == 2) {
            adBanner.addBanner(17, false);

            vipTitleLayout.setVisibility(View.VISIBLE);
            moneyTitleLayout.setVisibility(View.GONE);

            String hint = AppSettings.getUnkeyedString();
            if (StringUtils.isEmptySafe(hint)) {
                hintView.setVisibility(View.GONE);
            } else {
                FaceHelper.setFaceTextByGroup(null, hintView, hint, getFaceHelper(FaceType.DefaultFace), tagContext);
                hintView.setVisibility(View.VISIBLE);
            }
        } else {
            // Money branch: fills titleHintView with the insufficient-funds text and takes the
            // hint from the recharge ad tip, which is also hidden when empty.
            adBanner.addBanner(7, false);
            FaceHelper.setFaceTextByGroup(null, titleHintView, com.torleto.platform.tools.UiUtils.getString(R.string.member_not_sufficient_funds_hint1), getFaceHelper(FaceType.DefaultFace), tagContext);

            vipTitleLayout.setVisibility(View.GONE);
            moneyTitleLayout.setVisibility(View.VISIBLE);

            String hint = AppSettings.getAppRechargeAdTip();
            if (StringUtils.isEmptySafe(hint)) {
                hintView.setVisibility(View.GONE);
            } else {
                FaceHelper.setFaceTextByGroup(null, hintView, hint, getFaceHelper(FaceType.DefaultFace), tagContext);
                hintView.setVisibility(View.VISIBLE);
            }
        }

        this.goodsAdapter = new DialogGoodsAdapter(context);
        dataList.setAdapter(this.goodsAdapter);
        loadGoods();
    }

    private void bindListeners() {
        // One listener serves all four buttons by switching on the view id. Close only cancels.
        // More first routes to the VIP page at vipLevel or to the recharge page, depending on
        // payType, and then cancels.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case com.raldedor.packet.R.id.btn_close:
                        PaymentDialog.this.cancel();
                        break;
                    case com.raldedor.packet.R.id.tv_btn_more: {

                        if (payType == 2) {
                            DeepLinkRouter.navigate(context, ServerTag.open_vip, IntentFactory.typeTargetIntent(vipLevel, false));
                        } else {
                            DeepLinkRouter.navigate(context, ServerTag.open_recharge, null);
                        }

                        cancel();
                    }
                    break;
                    case com.raldedor.packet.R.id.btn_wx:
                        // Button-to-channel mapping: WeChat sends 3 and Alipay sends 2.
                        // handleOrder switches on the same codes through order.payGateway.
                        createOrder(3);
                        break;
                    case com.raldedor.packet.R.id.btn_ali:
                        createOrder(2);
                        break;
                }
            }
        };

        this.closeButton.setOnClickListener(clickListener);
        this.moreButton.setOnClickListener(clickListener);
        this.wxButton.setOnClickListener(clickListener);
        this.aliButton.setOnClickListener(clickListener);

        // Selecting a goods row recomputes which pay buttons are visible from that item's
        // gateways.
        this.goodsAdapter.selectListener = new IntEventCallback() {
            @Override
            public void onIntEvent(int arg1, Object arg2) {
                GoodsItem goods = (GoodsItem) PaymentDialog.this.goodsAdapter.getItem(arg1);
                if (goods != null) {
                    updatePayButtons(goods);
                }
            }
        };
    }

    /**
     * Sets vipLevel and the VIP icon, and formats the hint from title and the grade name. Call it
     * before the VIP goods arrive, because showGoods filters by vipLevel only when message 6 is
     * handled.
     */
    public void setVipTitle(int vlevel, String title) {
        this.vipLevel = vlevel;
        vipIcon.setImageDrawable(com.torleto.platform.tools.UiUtils.getDrawable(VipHelper.getVipBgDrawable(this.vipLevel)));
        FaceHelper.setFaceTextByGroup(null, vipTitleHintView, com.torleto.platform.tools.UiUtils.formatString(R.string.dialog_member_vip_hint, title, VipHelper.getGradeName(vlevel, true)), getFaceHelper(FaceType.DefaultFace), tagContext);
    }

    /**
     * Same as setVipTitle, but shows content as given instead of the formatted hint.
     */
    public void setVipContent(int vlevel, String content) {
        this.vipLevel = vlevel;
        vipIcon.setImageDrawable(com.torleto.platform.tools.UiUtils.getDrawable(VipHelper.getVipBgDrawable(this.vipLevel)));
        FaceHelper.setFaceTextByGroup(null, vipTitleHintView, content, getFaceHelper(FaceType.DefaultFace), tagContext);
    }

    /**
     * Shows a pay button only if the goods list that channel ("2" for Alipay, "3" for WeChat)
     * anywhere in payGateways. Each flag stops updates once its channel is found, so a later entry
     * cannot hide it again. An unparsable entry counts as 0. An empty payGateways leaves both buttons
     * as they were.
     */
    private void updatePayButtons(GoodsItem goods) {
        boolean isFirst1 = true;
        boolean isFirst2 = true;
        // Example: with gateways ["3","2"], the first entry hides Alipay and shows WeChat; the
        // second shows Alipay while WeChat stays shown, so both are visible. With ["2","5"],
        // Alipay shows and WeChat ends hidden.
        for (String pt : goods.payGateways) {
            int ptype = StringUtils.parseIntegerOr(pt, 0);
            if (isFirst1) {
                if (ptype == 2) {
                    isFirst1 = false;
                    aliButton.setVisibility(View.VISIBLE);
                } else {
                    aliButton.setVisibility(View.GONE);
                }
            }
            if (isFirst2) {
                if (ptype == 3) {
                    isFirst2 = false;
                    wxButton.setVisibility(View.VISIBLE);
                } else {
                    wxButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Only the first call proceeds: it sets loadingFlag, and later calls return at once.
     * goodsListener clears the flag on its failure paths, which would let a later call load again.
     */
    private void loadGoods() {
        //一个dialog只需加载一次
        synchronized (loadingFlag) {
            if ((Boolean) loadingFlag) {
                return;
            }
            loadingFlag = true;
        }

        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(this.goodsListener);
        // goodsListener handles the dispatched event and ignores sticky deliveries.
        dispatcher.dispatchDeferred();
    }

    /**
     * Loads goods in two steps. First it parses a cached file whose name depends on the channel
     * and on payType (money or member data), and posts the list if it has any goods. Then it asks
     * PaymentService.loadRecordList for fresh data, passing whether the cache was used. Fresh
     * goods are posted as message 6 for VIP or 4 otherwise, so the list can be set twice.
     */
    EventCallback goodsListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage eventMsg) {
            if (eventMsg.sticky) {
                return;
            }

            try {
                boolean fromCache = false;
                String path = MediaManager.getPathForFile(MediaManager.MediaModel.USER, MediaManager.FileType.Text,
                        ChannelVersionGate.appendChannel(payType == 1 ? "MoneyRechargeGoodsData" : "MemberRechargeGoodsData"));
                if (MediaManager.fileExists(path, true)) {
                    BatchSettings batchSetting = new BatchSettings();
                    ArrayList<GoodsItem> goodsList = ShopJsonParser.parseGoodsListResult(JsonUtils.parseDecodedJsonObject(path), batchSetting, payType == 2);
                    if (goodsList != null && goodsList.size() > 0) {
                        fromCache = true;
                        if (payType == 2) {
                            handler.sendMessage(handler.obtainMessage(6, goodsList));
                        } else {
                            handler.sendMessage(handler.obtainMessage(4, goodsList));
                        }
                    }
                }

                // Stops when the dialog is marked dismissed, both before the load and again after
                // it returns.
                if (dismissed) {
                    return;
                }
                EventMessage msgReslut = PaymentService.loadRecordList(payType == 2, path, fromCache);
                if (dismissed) {
                    return;
                }
                // loadingFlag is reset when the outcome is unknown (first is null), when the list
                // is empty, or when the load failed and third is not true. A failure with third
                // equal to true keeps the flag set.
                if (msgReslut.getFirst() == null) {
                    loadingFlag = false;
                } else {
                    if ((Boolean) msgReslut.getFirst()) {
                        ArrayList<GoodsItem> goodsList = (ArrayList<GoodsItem>) msgReslut.getSecond();
                        if (goodsList != null && goodsList.size() > 0) {
                            if (payType == 2) {
                                handler.sendMessage(handler.obtainMessage(6, goodsList));
                            } else {
                                handler.sendMessage(handler.obtainMessage(4, goodsList));
                            }
                        } else {
                            loadingFlag = false;
                        }
                    } else {
                        if (msgReslut.getThird() == null || !msgReslut.getThird().equals(true)) {
                            loadingFlag = false;
                        }
                    }
                }
            } catch (Exception e) {
                // After an exception loadingFlag stays set, so this dialog does not load again.
                AppLogs.logException(e);
            }
        }
    };

    /**
     * Keeps only entries whose vipGrade equals vipLevel and posts them as message 3. If none
     * match, nothing is posted and the adapter keeps what it showed. Example: with vipLevel 2 and
     * goods of grades 1, 2 and 2, two items are shown.
     */
    void showGoods(ArrayList<GoodsItem> goodsList) {
        if(goodsCount <= 0) {
            goodsCount = goodsList != null ? goodsList.size() : 0;
        } else {
            if(goodsList != null) {
                goodsCount = goodsList.size();
            }
        }
        List<GoodsItem> list = new ArrayList<>();
        for(GoodsItem i : goodsList) {
            if(i.vipGrade == vipLevel) {
                list.add(i);
            }
        }
        if(list.size() > 0) {
            handler.sendMessage(handler.obtainMessage(3, list));
        }
    }

    /**
     * Increments a counter for the session user and triggers task 4 with payOk. Every call site
     * here passes true.
     */
    void onPaySuccess(final boolean payOk) {
        UserProfileDao.incrementCounter(UserSession.userId);
        TaskTrigger.triggerTask(4, payOk);
    }

    /**
     * Created lazily on first use and reused for later orders.
     */
    public ProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }

        return progressDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(this.rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Outside taps do not close this dialog. After showing, the window width is set to the full
     * screen width.
     */
    @Override
    public void show() {
        setCanceledOnTouchOutside(false);
        super.show();
        Window m = getWindow();
        WindowManager.LayoutParams p = m.getAttributes();
        p.width = ScreenAdapter.screenWidth;
        m.setAttributes(p);
    }

    /**
     * Non-empty text hides the default title and is written into titleHintView, replacing the hint
     * set by refreshContent. Null or empty text changes nothing.
     */
    public void setTitleText(final String titleString) {
        if (!StringUtils.isEmptySafe(titleString)) {
            this.titleView.setVisibility(View.GONE);
            FaceHelper.setFaceTextWithOptions(this.titleHintView, titleString, getFaceHelper(FaceType.DefaultFace), tagContext);
        }
    }

    /**
     * Besides cancelling, destroys the web banner and drops the tag handler.
     */
    @Override
    public void cancel() {
        super.cancel();
        if (adBanner != null) {
            adBanner.destroyWebBanner();
        }
        tagContext = null;
    }

    /**
     * Needs a selected goods item and shows a tip without one. payingFlag blocks re-entry until
     * the deferred request returns. The progress dialog cannot be cancelled and stays up until
     * message 5 closes it.
     */
    void createOrder(final int channel) {
        final GoodsItem goods = goodsAdapter.getSelectedGoods();
        if (goods == null) {
            DialogHelper.showTipById(context, R.string.pay_goods_select);
            return;
        }

        synchronized (payingFlag) {
            if ((Boolean) payingFlag) {
                return;
            }
            payingFlag = true;
        }

        getProgressDialog().setTitle(com.torleto.platform.tools.UiUtils.getString(R.string.pay_lib_create_info));
        getProgressDialog().setCancelable(false);
        getProgressDialog().show();
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage arg1) {
                if (arg1.sticky) {
                    return;
                }
                // The order parameters carry the payType mark, the channel (3 from the WeChat
                // button, 2 from the Alipay button) and the goods id.
                StateParam sp = new StateParam();
                if (payType == 1) {
                    sp.markOne();
                } else if (payType == 2) {
                    sp.markTwo();
                }
                sp.payGateway = channel;
                sp.id = goods.id;
                EventMessage payResult = PaymentService.preparePayment(sp);
                Message msg = handler.obtainMessage(5, payResult);
                handler.sendMessage(msg);
                // Cleared as soon as the request returns, before the handler acts on message 5.
                payingFlag = false;
            }
        });
        dispatcher.dispatchDeferred();
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * created the dialog. It dispatches on msg.what: 5 order prepared, 4 money list, 6 VIP list to
     * filter, 3 filtered VIP list, 10001 Alipay result.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Object item = null;
            switch (msg.what) {
                case 5: {
                    getProgressDialog().cancel();

                    EventMessage payResult = (EventMessage) msg.obj;
                    // When first is true, second is the PayOrder to launch; otherwise second's
                    // text is shown as the error.
                    if ((Boolean) payResult.getFirst()) {
                        handleOrder((PayOrder) payResult.getSecond());
                    } else {
                        UiUtils.showMessageDialog(context, payResult.getSecond().toString());
                    }
                    break;
                }
                case 4:
                    try {
                        if (msg.obj != null) {
                            synchronized (context) {
                                synchronized (goodsAdapter) {
                                    ArrayList<GoodsItem> goodsList = (ArrayList<GoodsItem>) msg.obj;
                                    // Removing index 4 repeatedly trims the tail. For 6 items, two
                                    // removals leave the first four.
                                    if (goodsList.size() > 4) {
                                        for (int index = 4, l = goodsList.size(); index < l; index++) {
                                            goodsList.remove(4);//最多显示四个
                                        }
                                    }
                                    goodsAdapter.setGoods(goodsList);
                                    // Selects the first item and sets the pay buttons from its
                                    // gateways; a failure here is swallowed.
                                    goodsAdapter.selectPosition(0);
                                    item = goodsAdapter.getItem(0);
                                    if (item != null) {
                                        updatePayButtons((GoodsItem) item);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
                case 6: {
                    ArrayList<GoodsItem> goodsList = (ArrayList<GoodsItem>) msg.obj;
                    showGoods(goodsList);
                    break;
                }
                case 3:
                    try {
                        if (msg.obj != null) {
                            synchronized (context) {
                                synchronized (goodsAdapter) {
                                    ArrayList<GoodsItem> goodsList = (ArrayList<GoodsItem>) msg.obj;
                                    goodsAdapter.setGoods(goodsList);
                                    goodsAdapter.selectPosition(0);
                                    item = goodsAdapter.getItem(0);
                                    if (item != null) {
                                        updatePayButtons((GoodsItem) item);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
                case 10001: {
                    // Cleared again once Alipay reports back.
                    payingFlag = false;
                    try {
                        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                        payResult.getResult();
                        String resultStatus = payResult.getResultStatus();
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            onPaySuccess(true);
                            UiUtils.showMessageDialog(context, com.torleto.platform.tools.UiUtils.getString((R.string.pay_submit_ok_money)));
                        } else if (TextUtils.equals(resultStatus, "8000")) {
                            onPaySuccess(true);
                            UiUtils.showMessageDialog(context, com.torleto.platform.tools.UiUtils.getString((R.string.pay_submit_ok_money)));
                        } else {
                            UiUtils.showMessageDialog(context, com.torleto.platform.tools.UiUtils.getString(R.string.pay_submit_error));
                        }
                    } catch (Exception e) {
                        AppLogs.logException(e);
                        UiUtils.showMessageDialog(context, com.torleto.platform.tools.UiUtils.getString(R.string.pay_submit_error_exp));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * payGateway 2 means Alipay, 3 WeChat, 4 UnionPay and 8 an order that has already succeeded;
     * other values do nothing. Alipay and UnionPay need context to be an Activity.
     */
    void handleOrder(final PayOrder order) {
        switch (order.payGateway) {
            case 2: {
                // Alipay needs a non-empty sign. Without one nothing happens and no message is
                // shown.
                if (!StringUtils.isEmptySafe(order.sign)) {
                    boolean handled = false;
                    try {
                        // PayTask.payV2 blocks while the Alipay screen runs, so it is called on a
                        // new thread and its result map is posted back as message 10001.
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                PayTask aliPay = new PayTask((Activity) context);
                                Map<String, String> result = aliPay.payV2(order.sign, true);
                                Message msg = new Message();
                                msg.what = 10001;
                                msg.obj = result;
                                handler.sendMessage(msg);
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                        handled = true;
                    } catch (Exception e) {

                    }
                    // handled stays false only if creating or starting the thread throws.
                    if (!handled) {
                        DialogHelper.showTipById(context, R.string.pay_create_ord_error);
                    }
                }
                break;
            }
            case 3: {
                // A false return shows an open-error dialog, and true shows a waiting toast. The
                // WeChat result is not handled in this class.
                boolean r = WXApiHelper.sendPayRequest(context, order);
                if (!r) {
                    UiUtils.showMessageDialog(context, com.torleto.platform.tools.UiUtils.getString(R.string.pay_open_weixin_error));
                } else {
                    Toast.makeText(context, R.string.pay_open_weixin_wait, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 4: {
                try {
                    // Requires a positive orderSn. A return of -1 opens a dialog offering to
                    // install the UnionPay plugin: OK installs it, cancel does nothing.
                    if (order != null && order.orderSn > 0) {
                        final int ret = UPPayAssistEx.startPay((Activity) context, null, null, String.valueOf(order.orderSn), "00");
                        if (ret == -1) {
                            PickDialog dialog = new PickDialog(context);
                            dialog.setTitle(R.string.pay_service_install_title);
                            dialog.setButtonTextRes(R.string.dialog_ok, com.raldedor.packet.R.string.dialog_cancel);
                            dialog.setMessage(com.torleto.platform.tools.UiUtils.getFormatted(R.string.pay_service_install, R.string.pay_service_install_union));
                            dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                                @Override
                                public void onPick(DialogPick pickValue, PickDialog dialog, Object source, Object extra) {
                                    if (pickValue.equals(DialogPick.ok)) {
                                        UPPayAssistEx.installUPPayPlugin(context);
                                    }
                                }
                            });
                            dialog.show();
                        }
                    }
                } catch (Exception ex) {
                    ErrorLog.logException(2, ex);
                    UiUtils.showMessageDialog(context, com.torleto.platform.tools.UiUtils.getString(R.string.pay_service_union_pay_error));
                    AppLogs.logException(ex);
                }
                break;
            }
            case 8: {
                // No SDK is involved: success is recorded directly.
                onPaySuccess(true);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Creates one shared FaceImageGetter on first use and resets its large size to 25 by 25 on
     * every call. The same instance is returned whatever type is passed.
     */
    FaceImageGetter getFaceHelper(FaceType type) {
        if (faceHelper == null) {
            faceHelper = new FaceImageGetter(false);
        }
        faceHelper.setLargeSize(25, 25);
        return faceHelper;
    }
}

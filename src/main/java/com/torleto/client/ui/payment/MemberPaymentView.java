/*
 * Shows a tabbed membership recharge screen: goods are loaded, split by vipGrade into three or
 * four pages, and a chosen item is turned into an order that is handed to the payment channel
 * named in that order. bindData inflates the layout, reads the starting tab from the intent,
 * builds the pages and listeners, then calls loadGoods, whose deferred callback first shows a
 * cached goods file and then asks PaymentService for fresh data. Results reach the UI only through
 * uiHandler messages: 1 hides the empty view, 2 shows a retry prompt, 3 hands grouped goods to the
 * pages, 5 carries a prepared order and 10001 an Alipay result. createOrder starts a purchase and
 * feeds startPayment through message 5. dataLoading and payInProgress are flags checked and set
 * under a lock, so a new load or order is refused while the flag is true.
 */
package com.torleto.client.ui.payment;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.alipay.sdk.app.PayTask;
import com.raldedor.packet.wxapi.WXApiHelper;
import com.torleto.client.api.ErrorLog;
import com.torleto.client.service.PaymentService;
import com.torleto.client.constant.ChannelVersionGate;
import com.torleto.client.constant.UserSession;
import com.torleto.client.config2.ShopJsonParser;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.BatchSettings;
import com.torleto.client.model.asset.GoodsItem;
import com.torleto.client.model.asset.PayOrder;
import com.torleto.client.model.asset.PayType;
import com.torleto.client.model.param.StateParam;
import com.torleto.client.platform.pay.PayResult;
import com.torleto.client.task.schedule.TaskTrigger;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.ui.adapter.viewGroupPaper.TabCardPaperAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.SlidingUpViewPager;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.client.widget.layout.BadgedTabLayout;
import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.MediaManager;
import com.unionpay.UPPayAssistEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberPaymentView extends BaseDialogPresenter {
    private BadgedTabLayout tabLayout = null;
    private TabCardPaperAdapter pagerAdapter = null;
    private SlidingUpViewPager viewPager;
    /**
     * Null until setupPages first runs, and onPageSelected uses it as a ready check. Views are
     * added from the highest group down, so pager index 0 is group 4 when the fourth tab is on and
     * group 3 otherwise.
     */
    private List<ViewGroup> pageViews = null;
    /**
     * Pages are numbered by the vipGrade group they show. goodsPageFour stays null unless
     * extraTabEnabled was true when setupPages built the pages.
     */
    MemberPaymentPage goodsPageOne;
    MemberPaymentPage goodsPageTwo;
    MemberPaymentPage goodsPageThree;
    MemberPaymentPage goodsPageFour;
    ProgressDialog progressDialog16;
    EmptyDataDuideUser emptyView;
    boolean listLoaded = false;
    /**
     * A Boolean value kept as an Object; loadGoods reads and sets it inside a block synchronized
     * on its current value. Only the empty-result, failure and exception paths of
     * goodsLoadListener set it back to false.
     */
    Object dataLoading = false;
    /**
     * Same pattern as dataLoading. createOrder sets it, and it is cleared after preparePayment
     * returns and again when an Alipay result arrives.
     */
    Object payInProgress = false;
    /**
     * Set by the back button; goodsLoadListener checks it before and after the network call so it
     * stops once the screen is closed.
     */
    boolean activityFinished = false;
    /**
     * Size of the last list given to distributeGoods. On a failed load it decides between keeping
     * the shown goods (hide the empty view) and showing the retry prompt.
     */
    int goodsCount = 0;
    int initialTab = 0;
    /**
     * When true, group 4 gets a page in front of the others, which shifts every pager index by
     * one.
     */
    boolean extraTabEnabled = false;

    public MemberPaymentView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object data) {
        // Order matters: setupPages uses the adapter, pager and tab layout made in bindViews,
        // bindListeners uses emptyView, and loadGoods runs last so message 3 finds the pages
        // already built.
        inflateLayout(com.raldedor.packet.R.layout.view_member_payment_group);
        // The "type" extra picks the starting tab in setupPages; 0 is used when it is missing.
        this.initialTab = this.getIntent2().getIntExtra("type", 0);
        this.bindViews();
        this.setupPages();
        this.bindListeners();
        this.loadGoods();
    }

    private void bindViews() {
        this.emptyView = (EmptyDataDuideUser) this.findView(com.raldedor.packet.R.id.data_list_load);
        this.viewPager = (SlidingUpViewPager) this.findView(com.raldedor.packet.R.id.sub_viewpager);
        this.tabLayout = (BadgedTabLayout) this.findView(com.raldedor.packet.R.id.list_bar_tabs);
        this.tabLayout.setMinItemTextCount(6);
        this.pagerAdapter = new TabCardPaperAdapter(this.getBaseActivity(), 8);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.emptyView.setLinkedView(this.viewPager);
        ScreenAdapter.adjustTabLayout(this.tabLayout);
    }

    /**
     * Built once and reused, so the dialog that createOrder shows is the same one that the message
     * 5 handler cancels.
     */
    @Override
    public ProgressDialog getProgressDialog() {
        if (this.progressDialog16 == null) {
            this.progressDialog16 = new ProgressDialog(this.getBaseActivity());
        }
        return this.progressDialog16;
    }

    /**
     * Builds the pages only on the first call, while pageViews is null; later calls only relink
     * the tabs. Example: initialTab 1 with the fourth tab off gives the views [three, two, one],
     * so group 1 sits at index 2; with it on, [four, three, two, one] puts it at index 3.
     */
    private void setupPages() {
        boolean init;
        if (this.pageViews == null) {
            this.pageViews = new ArrayList();
            this.goodsPageOne = new MemberPaymentPage(this, 1);
            this.goodsPageTwo = new MemberPaymentPage(this, 2);
            this.goodsPageThree = new MemberPaymentPage(this, 3);
            if (this.extraTabEnabled) {
                this.goodsPageFour = new MemberPaymentPage(this, 4);
                this.pageViews.add(this.goodsPageFour.getContainer());
            }
            this.pageViews.add(goodsPageThree.getContainer());
            this.pageViews.add(goodsPageTwo.getContainer());
            this.pageViews.add(goodsPageOne.getContainer());
            this.pagerAdapter.setViews(this.pageViews);
            init = true;
        } else {
            init = false;
        }
        // The page-change listener is only added later in bindListeners, so the starting page's
        // view has to be created here or it would stay empty.
        if (init) {
            switch (this.initialTab) {
                // Type 0 and any unknown value open index 0, which holds the highest group
                // present.
                case 0:
                default:
                    if (this.extraTabEnabled) {
                        this.goodsPageFour.ensureViewCreated();
                    } else {
                        goodsPageThree.ensureViewCreated();
                    }
                    this.viewPager.setCurrentItem(0);
                    break;
                case 1:
                    this.goodsPageOne.ensureViewCreated();
                    this.viewPager.setCurrentItem(!this.extraTabEnabled ? 2 : 3);
                    break;
                case 2:
                    this.goodsPageTwo.ensureViewCreated();
                    this.viewPager.setCurrentItem(!this.extraTabEnabled ? 1 : 2);
                    break;
                case 3:
                    this.goodsPageThree.ensureViewCreated();
                    this.viewPager.setCurrentItem(this.extraTabEnabled ? 1 : 0);
                    break;
            }
        }
        // The tabs are linked only after the adapter has its views, so they take their tabs from
        // the pages set up above.
        this.tabLayout.setupWithViewPager(this.viewPager);
        ScreenAdapter.adjustTabLayout(this.tabLayout);
    }

    private void bindListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case com.raldedor.packet.R.id.bar_title_action_back: {
                        // The flag is set right after finishing so that a load callback still
                        // running returns at its next check instead of posting to a closed screen.
                        getBaseActivity().finish();
                        activityFinished = true;
                        break;
                    }
                    case com.raldedor.packet.R.id.bar_title_action_more: {
                        ViewNavigator.getInstance().startView(ViewType.VReadData, getBaseActivity(),
                                IntentFactory.nofinceIntent(14));
                        break;
                    }
                    // Tapping the empty view clears it and retries the load. loadGoods ignores the
                    // tap while dataLoading is still true.
                    case com.raldedor.packet.R.id.data_list_load: {
                        emptyView.clear();
                        loadGoods();
                        break;
                    }
                }
            }
        };
        this.findView(com.raldedor.packet.R.id.bar_title_action_more).setOnClickListener(listener);
        this.findView(com.raldedor.packet.R.id.bar_title_action_back).setOnClickListener(listener);
        this.emptyView.setOnClickListener(listener);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (pageViews != null) {
                    // without the fourth page the pager starts at the third goods group
                    int pageNo = !extraTabEnabled ? position + 1 : position;
                    // Maps the normalized position to a group, the reverse of pageViews order: 0
                    // to 4, 1 to 3, 2 to 2, 3 to 1. Example: with the fourth tab off, position 0
                    // becomes 1 and refreshes group 3.
                    switch (pageNo) {
                        case 0: {
                            refreshPage(4);
                            break;
                        }
                        case 1: {
                            refreshPage(3);
                            break;
                        }
                        case 2: {
                            refreshPage(2);
                            break;
                        }
                        case 3: {
                            refreshPage(1);
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Creates a page's view when it is first needed. The null checks matter because goodsPageFour
     * does not exist while the fourth tab is off.
     */
    private void refreshPage(int pageNo) {
        switch (pageNo) {
            case 1: {
                if (goodsPageOne != null)
                    goodsPageOne.ensureViewCreated();
                break;
            }
            case 2: {
                if (goodsPageTwo != null)
                    goodsPageTwo.ensureViewCreated();
                break;
            }
            case 3: {
                if (goodsPageThree != null)
                    goodsPageThree.ensureViewCreated();
                break;
            }
            case 4: {
                if (goodsPageFour != null)
                    goodsPageFour.ensureViewCreated();
                break;
            }
        }
    }

    @Override
    public void destroy() {
        // The parent is torn down first, then each page that was created.
        super.destroy();
        if (this.goodsPageFour != null) this.goodsPageFour.destroy();
        if (this.goodsPageThree != null) this.goodsPageThree.destroy();
        if (this.goodsPageTwo != null) this.goodsPageTwo.destroy();
        if (this.goodsPageOne != null) this.goodsPageOne.destroy();
    }

    /**
     * Returns at once while a load is marked as running. Otherwise it marks one and runs
     * goodsLoadListener through a deferred EventDispatcher.
     */
    private void loadGoods() {
        synchronized (this.dataLoading) {
            if ((Boolean) this.dataLoading) return;
            this.dataLoading = true;
        }
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(goodsLoadListener);
        dispatcher.dispatchDeferred();
    }

    /**
     * Loads in two phases: cached goods are shown first, then PaymentService.loadRecordList is
     * told the cache path and whether the cache already gave goods.
     */
    EventCallback goodsLoadListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage message) {
            if (!message.sticky) {
                try {
                    boolean exists = false;
                    // The cache file name has the channel appended, so each channel keeps its own
                    // cached goods list.
                    String cacheFile = MediaManager.getPathForFile(MediaManager.MediaModel.USER,
                            MediaManager.FileType.Text, ChannelVersionGate.appendChannel("MemberRechargeGoodsData"));
                    // A cache with at least one item is distributed and the empty view hidden
                    // before the network call, and exists then tells loadRecordList that goods are
                    // already on screen.
                    if (MediaManager.fileExists(cacheFile, true)) {
                        BatchSettings batchSettings = new BatchSettings();
                        ArrayList<GoodsItem> lstGoods = ShopJsonParser.parseGoodsList(
                                JsonUtils.parseDecodedJsonObject(cacheFile), batchSettings, true);
                        if (lstGoods != null && lstGoods.size() > 0) {
                            exists = true;
                            distributeGoods(lstGoods);
                            uiHandler.sendEmptyMessage(1);
                        }
                    }
                    if (activityFinished) return;
                    // The message is reused to hold the result. The first value is a success
                    // Boolean, the second the goods list, and on failure the third value decides
                    // whether dataLoading is released.
                    message = PaymentService.loadRecordList(true, cacheFile, exists);
                    if (activityFinished) return;
                    // On success the empty view is hidden either way. An empty list releases
                    // dataLoading so a retry can run, while a non-empty list leaves it set.
                    if ((Boolean) message.getFirst()) {
                        uiHandler.sendEmptyMessage(1);
                        ArrayList<GoodsItem> lstGoods = (ArrayList<GoodsItem>) message.getSecond();
                        if (lstGoods != null && lstGoods.size() > 0) {
                            distributeGoods(lstGoods);
                        } else {
                            dataLoading = false;
                        }
                    } else {
                        // A third value equal to true keeps dataLoading set, so later retries are
                        // refused.
                        if (message.getThird() == null || !message.getThird().equals(true)) {
                            dataLoading = false;
                        }
                        // If goods were already shown from the cache or an earlier load they stay
                        // and the empty view is hidden; with none, message 2 shows the retry
                        // prompt.
                        if (goodsCount > 0) {
                            uiHandler.sendEmptyMessage(1);
                        } else {
                            Message msg = uiHandler.obtainMessage(2);
                            uiHandler.sendMessage(msg);
                        }
                    }
                } catch (Exception ex) {
                    // Any exception releases the load flag and makes the same choice between
                    // hiding the empty view and showing the retry prompt.
                    AppLogs.logException(ex);
                    dataLoading = false;
                    if (goodsCount > 0) {
                        uiHandler.sendEmptyMessage(1);
                    } else {
                        uiHandler.sendEmptyMessage(2);
                    }
                }
            }
        }
    };

    void distributeGoods(ArrayList<GoodsItem> lstGoods) {
        // When goodsCount is 0 it becomes the list size, or 0 for null. When it is already
        // positive it changes only for a non-null list.
        if (!(this.goodsCount > 0)) {
            this.goodsCount = lstGoods != null ? lstGoods.size() : 0;
        } else if (lstGoods != null) {
            this.goodsCount = lstGoods.size();
        }
        // The groups are built fresh on each call, so each page's list is replaced rather than
        // added to, and a group with no goods gets an empty list.
        Map<Integer, ArrayList<GoodsItem>> mapPageGoods = new HashMap<>(4);
        mapPageGoods.put(1, new ArrayList<GoodsItem>(5));
        mapPageGoods.put(2, new ArrayList<GoodsItem>(5));
        mapPageGoods.put(3, new ArrayList<GoodsItem>(5));
        if (this.extraTabEnabled) {
            mapPageGoods.put(4, new ArrayList<GoodsItem>(5));
        }
        for (GoodsItem goods : lstGoods) {
            // Goods whose vipGrade has no enabled group are dropped. For example, vipGrade 4 is
            // dropped when the fourth tab is off.
            if (mapPageGoods.containsKey(goods.vipGrade)) mapPageGoods.get(goods.vipGrade).add(goods);
        }
        // The lists are handed over as message 3, so setGoodsList runs on the thread whose looper
        // uiHandler was made with, the one that built this view.
        Message msg = this.uiHandler.obtainMessage(3, mapPageGoods);
        this.uiHandler.sendMessage(msg);
    }

    /**
     * Created with the no-argument Handler constructor, so it handles messages on the looper of
     * the thread that built this view.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    emptyView.setVisibility(View.GONE);
                    break;
                // Message 2 turns the empty view into a retry prompt without the guide icon, and
                // the click listener then reloads.
                case 2:
                    emptyView.setMessage2(R.string.dialog_tautology_click);
                    emptyView.setDuideIco(View.GONE);
                    break;
                // The map keys match page numbers. Key 4 is only present when extraTabEnabled was
                // true in distributeGoods, and that is also the only case in which goodsPageFour
                // exists.
                case 3:
                    try {
                        if (msg.obj != null) {
                            synchronized (getBaseActivity()) {
                                HashMap<Integer, ArrayList<GoodsItem>> mapGoodsGroup =
                                        (HashMap<Integer, ArrayList<GoodsItem>>) msg.obj;
                                if (mapGoodsGroup != null) {
                                    for (Map.Entry<Integer, ArrayList<GoodsItem>> entry : mapGoodsGroup.entrySet()) {
                                        switch (entry.getKey()) {
                                            case 1: {
                                                goodsPageOne.setGoodsList(entry.getValue());
                                                break;
                                            }
                                            case 2: {
                                                goodsPageTwo.setGoodsList(entry.getValue());
                                                break;
                                            }
                                            case 3: {
                                                goodsPageThree.setGoodsList(entry.getValue());
                                                break;
                                            }
                                            case 4: {
                                                goodsPageFour.setGoodsList(entry.getValue());
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {

                    }
                    break;
                case 5: {
                    // This closes the progress dialog that createOrder showed. On success the
                    // second value is the PayOrder for startPayment; otherwise its text is shown
                    // as the error.
                    getProgressDialog().cancel();
                    EventMessage messageOrder = (EventMessage) msg.obj;
                    if ((Boolean) messageOrder.getFirst()) {
                        startPayment((PayOrder) messageOrder.getSecond());
                    } else {
                        UiUtils.showMessageDialog(getBaseActivity(), messageOrder.getSecond().toString());
                    }
                    break;
                }
                // result of the Alipay task
                case 10001: {
                    // The flag is released as soon as any Alipay result arrives, before the result
                    // is parsed.
                    payInProgress = false;
                    try {
                        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                        payResult.parse();
                        String resultStatus = payResult.getResultStatus();
                        // "9000" and "8000" take the same path, onPaymentDone and the success
                        // dialog. Any other status shows the error dialog and skips onPaymentDone.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            onPaymentDone(true);
                            UiUtils.showMessageDialog(getBaseActivity(), com.torleto.platform.tools.UiUtils.getString(R.string.pay_submit_ok_money));
                        } else if (TextUtils.equals(resultStatus, "8000")) {
                            onPaymentDone(true);
                            UiUtils.showMessageDialog(getBaseActivity(), com.torleto.platform.tools.UiUtils.getString(R.string.pay_submit_ok_money));
                        } else {
                            UiUtils.showMessageDialog(getBaseActivity(), com.torleto.platform.tools.UiUtils.getString(R.string.pay_submit_error));
                        }
                    } catch (Exception ex) {
                        AppLogs.logException(ex);
                        // A result that cannot be parsed is logged and gets its own error text.
                        UiUtils.showMessageDialog(getBaseActivity(), com.torleto.platform.tools.UiUtils.getString(R.string.pay_submit_error_exp));
                    }
                    break;
                }
            }
        }
    };

    /**
     * Increments the stored counter for the current UserSession.userId and triggers task 5 with
     * the result. Every call in this class passes true.
     */
    void onPaymentDone(boolean paymentOk) {
        UserProfileDao.incrementCounter(UserSession.userId.longValue());
        TaskTrigger.triggerTask(5, paymentOk);
    }

    /**
     * The branch is chosen by payGateway. 2 runs the Alipay SDK with the signed order (sign), 3
     * opens WeChat, 4 uses UnionPay with the order number, and 5, 6 and 8 need no client SDK and
     * count as paid at once. An empty sign makes the Alipay branch do nothing.
     */
    void startPayment(final PayOrder payOrder) {
        switch (payOrder.payGateway) {
            case 2: {
                // Stays false only if creating or starting the thread threw; in that case the
                // order-error tip is shown.
                boolean allowed = false;
                if (!StringUtils.isEmptySafe(payOrder.sign)) {
                    try {
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                PayTask payTask = new PayTask(getBaseActivity());
                                // payV2 blocks until the Alipay flow returns, so it runs on a
                                // separate thread and its result map comes back as message 10001.
                                Map<String, String> result = payTask.payV2(payOrder.sign, true);
                                Message msg = new Message();
                                msg.what = 10001;
                                msg.obj = result;
                                uiHandler.sendMessage(msg);
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        if (PlatformContext.isLoggedIn()) payThread.setName("JTY-MAliPay");
                        payThread.start();
                        allowed = true;
                    } catch (Exception ex) {

                    }
                    if (!allowed) {
                        DialogHelper.showTipById(getBaseActivity(), R.string.pay_create_ord_error);
                    }
                }
                break;
            }
            case 3: {
                // A false return means the WeChat request could not be sent and an error dialog
                // appears. On true only a waiting toast is shown, and this method handles no
                // result.
                if (!WXApiHelper.sendPayRequest(getBaseActivity(), payOrder)) {
                    UiUtils.showMessageDialog(getBaseActivity(), com.torleto.platform.tools.UiUtils.getString(R.string.pay_open_weixin_error));
                } else {
                    Toast.makeText(getBaseActivity(), R.string.pay_open_weixin_wait, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 5:
            case 6:
            case 8: {
                onPaymentDone(true);
                // The page shown now has its selection cleared, using the same position mapping as
                // onPageSelected. Example: with the fourth tab off, item 2 becomes pageNo 3, which
                // is goodsPageOne.
                int pageNo = viewPager.getCurrentItem();
                pageNo = !extraTabEnabled ? pageNo + 1 : pageNo;
                switch (pageNo) {
                    case 0: {
                        if (goodsPageFour != null)
                            goodsPageFour.clearSelection();
                        break;
                    }
                    case 1: {
                        if (goodsPageThree != null)
                            goodsPageThree.clearSelection();
                        break;
                    }
                    case 2: {
                        if (goodsPageTwo != null)
                            goodsPageTwo.clearSelection();
                        break;
                    }
                    case 3: {
                        if (goodsPageOne != null)
                            goodsPageOne.clearSelection();
                        break;
                    }
                }
                break;
            }
            case 4: {
                // Only a positive orderSn reaches UnionPay; otherwise the branch does nothing.
                if (payOrder.orderSn > 0) {
                    try {
                        // A return of -1 opens a dialog, and choosing OK there installs the
                        // UnionPay plugin.
                        if (UPPayAssistEx.startPay(getBaseActivity(), null,
                                null, String.valueOf(payOrder.orderSn), "00") == -1) {
                            PickDialog twicePickDialog = new PickDialog(getBaseActivity());
                            twicePickDialog.setTitle(R.string.pay_service_install_title);
                            twicePickDialog.setButtonTextRes(R.string.dialog_ok, com.raldedor.packet.R.string.dialog_cancel);
                            String promptMessage =
                                    com.torleto.platform.tools.UiUtils.getFormatted(R.string.pay_service_install, R.string.pay_service_install_union);
                            twicePickDialog.setMessage(promptMessage);
                            twicePickDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                                @Override
                                public void onPick(DialogPick pickedEnum, PickDialog dialog, Object extra1, Object extra2) {
                                    if (pickedEnum.equals(DialogPick.ok)) {
                                        UPPayAssistEx.installUPPayPlugin(getBaseActivity());
                                    }
                                }
                            });
                            twicePickDialog.show();
                        }
                    } catch (Exception ex) {
                        // The failure is logged to ErrorLog with code 1004 and to AppLogs, and the
                        // user gets the UnionPay error dialog.
                        ErrorLog.logException(1004, ex);
                        UiUtils.showMessageDialog(getBaseActivity(), com.torleto.platform.tools.UiUtils.getString(R.string.pay_service_union_pay_error));
                        AppLogs.logException(ex);
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the goods and the pay type first, showing a tip and returning for either null. It
     * then shows a non-cancelable progress dialog and prepares the order through a deferred
     * callback whose result comes back as message 5.
     */
    void createOrder(final GoodsItem goods, final PayType payType) {
        if (goods == null) {
            DialogHelper.showTipById(this.getBaseActivity(), R.string.pay_goods_select);
            return;
        }
        if (payType == null) {
            DialogHelper.showTipById(this.getBaseActivity(), R.string.pay_type_select_tip);
            return;
        }
        synchronized (this.payInProgress) {
            // While another order is being prepared this returns with no feedback, and no dialog
            // is shown.
            if ((Boolean) this.payInProgress) return;
            this.payInProgress = true;
        }
        this.getProgressDialog().setTitle(com.torleto.platform.tools.UiUtils.getString(R.string.pay_lib_create_info));
        this.getProgressDialog().setCancelable(false);
        this.getProgressDialog().show();

        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage message) {
                if (!message.sticky) {
                    StateParam param = new StateParam();
                    param.markTwo();
                    // The server is told the gateway from payType.type and the goods id. Only type
                    // 8 also sends a card number and PIN.
                    param.payGateway = payType.type;
                    param.id = goods.goodsId;
                    if (payType.type == 8) {
                        param.cardNo = payType.getCardNumber();
                        param.cardPwd = payType.getCardPin();
                    }
                    message = PaymentService.preparePayment(param);
                    Message msg = uiHandler.obtainMessage(5, message);
                    uiHandler.sendMessage(msg);
                    // The flag is cleared once preparePayment returns, which can be before the
                    // handler has run startPayment for message 5.
                    payInProgress = false;
                }
            }
        });
        dispatcher.dispatchDeferred();
    }

}

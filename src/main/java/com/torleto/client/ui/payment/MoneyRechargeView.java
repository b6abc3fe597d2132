/*
 * Shows a recharge screen with the user's gold-bean balance, a list of purchasable goods, and the
 * pay gateways that the selected goods allow, then creates an order and hands it to the matching
 * payment SDK. Loading and order creation run inside deferred EventDispatcher callbacks. Their
 * results reach the screen as uiHandler message codes: 0 for the balance, 1 to hide the empty
 * view, 2 for the retry prompt, 3 for a goods list, 5 for an order result, and 10001 for an Alipay
 * result. bindData must run first because it creates every view and the adapter that the other
 * methods use. The dataLoading and paying flags keep loads and submissions from overlapping, and
 * destroyed stops a running load from posting more messages.
 */
package com.torleto.client.ui.payment;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import com.raldedor.packet.wxapi.WXApiHelper;
import com.torleto.client.api.ErrorLog;
import com.torleto.client.service.PaymentService;
import com.torleto.client.constant.ChannelVersionGate;
import com.torleto.client.constant.UserSession;
import com.torleto.client.config2.ShopJsonParser;
import com.torleto.client.storage.AccountRepository;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.BatchSettings;
import com.torleto.client.model.asset.AmountInfo;
import com.torleto.client.model.asset.GoodsItem;
import com.torleto.client.model.asset.PayOrder;
import com.torleto.client.model.asset.PayType;
import com.torleto.client.model.param.StateParam;
import com.torleto.client.platform.pay.PayResult;
import com.torleto.client.task.schedule.TaskTrigger;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.ui.adapter.user.RechargeGoodsAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.AdBannerLayout;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.client.widget.layout.FullLinearLayoutManager;
import com.torleto.client.widget.layout.PayTypeSelectList;
import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.MediaManager;
import com.unionpay.UPPayAssistEx;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class MoneyRechargeView extends BaseUiView {
    private TextView userMoneyText;
    private TextView totalMoneyText;
    private PayTypeSelectList payTypeList;
    private RecyclerView recyclerView;
    EmptyDataDuideUser emptyView;
    private ImageView moreButton;
    private TextView submitButton;
    private TextView payTipText;

    private RechargeGoodsAdapter goodsAdapter;
    boolean loaded = false;
    /**
     * True while a load is in progress, so loadAccount returns early. It is reset only when a load
     * fails, returns no goods, or throws. After a successful load it stays true, so later resumes
     * and empty-view taps do not reload.
     */
    Object dataLoading = false;
    /**
     * Set by submitPayment before the order request. It is cleared once preparePayment returns,
     * and again when an Alipay result arrives.
     */
    Object paying = false;
    ProgressDialog progressDialog;
    private AdBannerLayout adBanner;

    /**
     * Last known balance. The load callback writes it before posting message 0, and case 0 reads
     * it on the handler.
     */
    AmountInfo account = null;
    /**
     * Set by destroy and by the back button. The load callback checks it between steps so a closed
     * screen receives no more updates.
     */
    boolean destroyed = false;

    public MoneyRechargeView(BaseActivity act) {
        super(act);
    }

    /**
     * Steps run in this order because the listeners need the views and the adapter that initViews
     * creates. No data is fetched here; resume starts the load.
     */
    @Override
    public void bindData(Object data) {
        inflateLayout(com.raldedor.packet.R.layout.view_money_payment);
        initViews();
        bindListeners();

        registerPayResultListener();
    }

    @Override
    public void resume() {
        // The load is started before the base resume. A second resume during a load, or after a
        // successful one, does nothing because dataLoading is still true.
        loadAccount();
        super.resume();
    }

    @Override
    public void destroy() {
        // Marking destroyed makes the background load stop at its next check. The lazily created
        // progress dialog is dismissed only if it was ever shown.
        super.destroy();
        destroyed = true;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (adBanner != null) {
            adBanner.destroyWebBanner();
        }
    }

    void showAccount(AmountInfo ui) {
        userMoneyText.setText(String.valueOf(ui.goldBean));
    }

    /**
     * Wires the goods list: the empty view is linked to the RecyclerView so it can stand in for
     * it, and the adapter is created here because bindListeners attaches the selection callback to
     * it.
     */
    private void initViews() {
        moreButton = (ImageView) findView(com.raldedor.packet.R.id.bar_title_action_more);
        userMoneyText = (TextView) findView(com.raldedor.packet.R.id.user_total_money);
        totalMoneyText = (TextView) findView(com.raldedor.packet.R.id.paymodel_total_money);
        submitButton = (TextView) findView(com.raldedor.packet.R.id.payment_submit);
        payTipText = (TextView) findView(com.raldedor.packet.R.id.paymodel_data_tip);
        payTypeList = (PayTypeSelectList) findView(com.raldedor.packet.R.id.paymodel_data_list);

        emptyView = (EmptyDataDuideUser) findView(com.raldedor.packet.R.id.data_list_load);
        recyclerView = (RecyclerView) findView(com.raldedor.packet.R.id.data_list);
        FullLinearLayoutManager layoutManager = new FullLinearLayoutManager(getBaseActivity());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration decoration = new DividerItemDecoration(getBaseActivity(), 1);
        decoration.setDrawTop(true);
        recyclerView.addItemDecoration(decoration);
        emptyView.setLinkedView(recyclerView);
        goodsAdapter = new RechargeGoodsAdapter(getBaseActivity());
        recyclerView.setAdapter(goodsAdapter);

        emptyView.clear();
        adBanner = (AdBannerLayout) findView(com.raldedor.packet.R.id.wb_ad_layout);
        adBanner.addWebBanner(4);
        adBanner.addBanner(5, false);
    }

    private void bindListeners() {
        // Receives the adapter position as msgId. A valid item refreshes the pay gateways and the
        // total price. A null item only blanks the total and leaves the previous gateways showing.
        goodsAdapter.selectListener = new IntEventCallback() {
            @Override
            public void onIntEvent(int msgId, Object param) {
                GoodsItem gi = (GoodsItem) goodsAdapter.getItem(msgId);
                if (gi != null) {
                    registerListener(gi);
                    totalMoneyText.setText(com.torleto.platform.tools.UiUtils.formatString(R.string.payment_total_money_value, gi.salesMoney));
                } else {
                    totalMoneyText.setText("");
                }
            }
        };

        // One listener serves the back, more and submit views, dispatching on view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case com.raldedor.packet.R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        // Marking destroyed here as well stops any running load once the activity
                        // is finishing.
                        destroyed = true;
                        break;
                    case com.raldedor.packet.R.id.bar_title_action_more:
                        ViewNavigator.getInstance().startView(ViewType.VReadData, getBaseActivity(),
                                IntentFactory.nofinceIntent(3));
                        break;
                    case com.raldedor.packet.R.id.payment_submit:
                        submitPayment();
                        break;
                }
            }
        };
        moreButton.setOnClickListener(listener);
        submitButton.setOnClickListener(listener);
        findView(com.raldedor.packet.R.id.bar_title_action_back).setOnClickListener(listener);

        // Tapping the empty view retries the load. The retry only runs if the earlier load reset
        // dataLoading.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptyView.clear();
                loadAccount();
            }
        });
    }

    /**
     * Turns the goods' gateway strings into PayType entries. parseIntegerOr returns 0 for text
     * that does not parse, and only positive values are kept. For example, ["2", "abc", "8"] gives
     * types 2 and 8.
     */
    private void registerListener(GoodsItem gi) {
        ArrayList<PayType> ptl = new ArrayList<PayType>(gi.payGateways.size());
        PayType pt;
        for (String n : gi.payGateways) {
            pt = new PayType();
            pt.type = StringUtils.parseIntegerOr(n, 0);
            if (pt.type > 0) {
                ptl.add(pt);
            }
        }
        payTypeList.moneyTip = gi.moneyTip;
        payTypeList.setPayTypes(ptl);
        // The pay tip is shown only when at least one gateway survives the filter.
        if (ptl.size() > 0) {
            payTipText.setVisibility(View.VISIBLE);
        } else {
            payTipText.setVisibility(View.GONE);
        }
    }

    /**
     * 加载当前帐户的余额信息
     */
    private void loadAccount() {
        // Test-and-set under a lock, so resume and an empty-view tap arriving together start only
        // one load.
        synchronized (dataLoading) {
            if ((Boolean) dataLoading) {
                return;
            }
            dataLoading = true;
        }

        EventDispatcher ed = new EventDispatcher();
        ed.setCallback(dataListener);
        ed.dispatchDeferred();
    }

    /**
     * Runs the load in stages: the local balance, then the goods cached in a file, then a goods
     * refresh from the server, then a server refresh of the account state. Each stage posts its
     * result to uiHandler as soon as it has one, so cached data appears before the network
     * answers.
     */
    EventCallback dataListener = new EventCallback() {

        @Override
        public void onEvent(EventMessage em) {
            // Sticky events are skipped; only a fresh dispatch does the work.
            if (em.sticky) {
                return;
            }

            try {
                account = AccountRepository.getAmountInfo(UserSession.userId);
                if (account != null) {
                    uiHandler.sendEmptyMessage(0);
                }

                // The cache file name carries the channel, so each channel keeps its own goods
                // cache. The cache flag records whether that file produced a non-empty list and is
                // passed on to loadRecordList.
                String gp = MediaManager.getPathForFile(MediaManager.MediaModel.USER, MediaManager.FileType.Text, ChannelVersionGate.appendChannel("MoneyRechargeGoodsData"));
                boolean cache = false;
                ArrayList<GoodsItem> goodList;
                if (MediaManager.fileExists(gp, true)) {
                    // 加载本地商品数据
                    BatchSettings settings = new BatchSettings();
                    JSONObject jsResult = JsonUtils.parseDecodedJsonObject(gp);
                    goodList = ShopJsonParser.parseGoodsList(jsResult, settings, false);
                    if (goodList != null && goodList.size() > 0) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(3, goodList));
                        uiHandler.sendEmptyMessage(1);
                        cache = true;
                    }
                }

                if (destroyed) {
                    return;
                }

                // 重新加载商品数据
                EventMessage emGoods = PaymentService.loadRecordList(false, gp, cache);
                // Checked again after the server call, because the screen may have closed while it
                // ran.
                if (destroyed) {
                    return;
                }
                // The first value is the success flag and the second is the goods list. A success
                // with no goods still resets dataLoading, so the next resume tries again.
                if ((Boolean) emGoods.getFirst()) {
                    // 向VIEW发送正常数据
                    uiHandler.sendEmptyMessage(1);
                    goodList = (ArrayList<GoodsItem>) emGoods.getSecond();
                    if (goodList != null && goodList.size() > 0) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(3, goodList));
                    } else {
                        dataLoading = false;// 标记为数据没有加载
                    }
                } else {
                    // On failure, dataLoading is reset unless the third value is exactly true.
                    // Goods already in the adapter, such as those from the cache, hide the empty
                    // view instead of showing the retry prompt.
                    if (emGoods.getThird() == null || !emGoods.getThird().equals(true)) {
                        dataLoading = false;// 标记为数据没有加载
                    }

                    if (goodsAdapter.getGoodsCount() > 0) {
                        // 无需向用户提示出错信息
                        uiHandler.sendEmptyMessage(1);
                    } else {
                        uiHandler.sendEmptyMessage(2);
                    }
                }

                if (destroyed) {
                    return;
                }
                // A successful account-state refresh replaces the balance read from local storage
                // and shows it again.
                EventMessage em1 = PaymentService.loadAccountState(true);
                if ((Boolean) em1.getFirst()) {
                    account = (AmountInfo) em1.getSecond();
                    uiHandler.sendEmptyMessage(0);
                }
            } catch (Exception e) {
                // Any exception ends the load as a failure: dataLoading is reset, and the screen
                // keeps any goods it already shows or else offers the retry prompt.
                AppLogs.logException(e);
                dataLoading = false;
                if (goodsAdapter.getGoodsCount() > 0) {
                    uiHandler.sendEmptyMessage(1);
                } else {
                    uiHandler.sendEmptyMessage(2);
                }
            }
        }
    };

    /**
     * Created on first use, so the same dialog is reused across submissions.
     */
    public ProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getBaseActivity());
        }
        return progressDialog;
    }

    /**
     * 通知充值结果
     */
    void notifyRechargeResult(boolean ok) {
        UserProfileDao.incrementCounter(UserSession.userId);
        TaskTrigger.triggerTask(4, ok);
    }

    /**
     * 处理订单
     */
    void handlePayOrder(final PayOrder order) {
        switch (order.payGateway) {
            case 2:// 支付宝支付
                boolean payRun = false;
                // With an empty sign nothing is started and no tip is shown. The error tip appears
                // only if creating or starting the thread threw.
                if (!StringUtils.isEmptySafe(order.sign)) {
                    // 在子线程中调用支付宝SDK
                    try {
                        // payV2 is called on its own thread, and the result map it returns is
                        // handed to uiHandler as message 10001.
                        Thread testThread = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                PayTask utp = new PayTask(getBaseActivity());
                                Map<String, String> map = utp.payV2(order.sign, true);

                                Message msg = new Message();
                                msg.what = 10001;
                                msg.obj = map;
                                uiHandler.sendMessage(msg);
                            }
                        });

                        if (PlatformContext.isLoggedIn()) {
                            testThread.setName("");
                        }
                        testThread.start();
                        payRun = true;
                    } catch (Exception e) {

                    }
                    if (!payRun) {
                        DialogHelper.showTipById(getBaseActivity(), R.string.pay_create_ord_error);
                    }
                }
                break;
            case 4:// 银联支付
                // UnionPay is started only for a positive order number, passed to the SDK as a
                // string.
                if (order.orderSn > 0) {
                    try {
                        int ret = UPPayAssistEx.startPay(getBaseActivity(), null, null, String.valueOf(order.orderSn), "00");
                        if (ret == -1) {
                            //未安装银联手机安全支付服务,请安装云闪付App或银联手机安全支付服务
                            PickDialog pickDialog = new PickDialog(getBaseActivity());
                            pickDialog.setTitle(R.string.pay_service_install_title);
                            pickDialog.setButtonTextRes(R.string.dialog_ok, com.raldedor.packet.R.string.dialog_cancel);
                            pickDialog.setMessage(com.torleto.platform.tools.UiUtils.getFormatted(R.string.pay_service_install, R.string.pay_service_install_union));
                            pickDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {

                                @Override
                                public void onPick(DialogPick pick, PickDialog dialog, Object param1, Object param2) {
                                    if (pick.equals(DialogPick.ok)) {
                                        UPPayAssistEx.installUPPayPlugin(getBaseActivity());
                                    }
                                }
                            });
                            pickDialog.show();
                        }
                    } catch (Exception e) {
                        // A failed start is logged twice, to the error log with code 1002 and to
                        // the app log, and the user sees an error dialog.
                        ErrorLog.logException(1002, e);
                        UiUtils.showMessageDialog(getBaseActivity(), com.torleto.platform.tools.UiUtils.getString(R.string.pay_service_union_pay_error));
                        AppLogs.logException(e);
                    }
                }
                break;
            case 3: {   // 微信支付
                // sendPayRequest's boolean chooses between a "wait for the app" toast and an error
                // dialog; the payment outcome itself is not handled here.
                if (WXApiHelper.sendPayRequest(getBaseActivity(), order)) {
                    Toast.makeText(getBaseActivity(), R.string.pay_open_weixin_wait, Toast.LENGTH_SHORT).show();
                } else {
                    UiUtils.showMessageDialog(getBaseActivity(), com.torleto.platform.tools.UiUtils.getString(R.string.pay_open_weixin_error));
                }
            }
            break;
            case 8: // 用户帐户余额支付
                // A gateway 8 order is treated as successful at once, and the pay-type selection
                // is cleared with -1.
                notifyRechargeResult(true);
                payTypeList.setSelectModel(-1);
                break;
        }
    }

    /**
     * 从当前页面提交付款信息
     */
    void submitPayment() {
        // Validates before touching the paying flag, so a rejected tap never leaves it set. A
        // gateway must be chosen and validateInput must return exactly 1.
        final GoodsItem gi = goodsAdapter.getSelectedGoods();
        if (gi == null) {
            DialogHelper.showTipById(getBaseActivity(), R.string.pay_goods_select);
            return;
        }

        if (payTypeList.validateInput() != 1) {
            DialogHelper.showTipById(getBaseActivity(), R.string.pay_type_select_tip);
            return;
        }
        final PayType pt = payTypeList.getSelectedItem(false);

        // 提交付款信息
        synchronized (paying) {
            if ((Boolean) paying) {
                return;
            }
            paying = true;
        }

        getProgressDialog().setTitle(com.torleto.platform.tools.UiUtils.getString(R.string.pay_lib_create_info));
        // The dialog cannot be cancelled, so it stays up until message 5 cancels it.
        getProgressDialog().setCancelable(false);
        getProgressDialog().show();

        EventDispatcher ed = new EventDispatcher();
        ed.setCallback(new EventCallback() {

            @Override
            public void onEvent(EventMessage em) {
                if (em.sticky) {
                    return;
                }

                StateParam param = new StateParam();
                // The request carries the chosen gateway and the goods id. Card number and PIN are
                // added only for gateway 8.
                param.markOne();
                param.payGateway = pt.type;
                param.id = gi.id;
                if (pt.type == 8) {
                    param.cardNo = pt.getCardNumber();
                    param.cardPwd = pt.getCardPin();
                }
                EventMessage emMessage = PaymentService.preparePayment(param);
                Message msg = uiHandler.obtainMessage(5, emMessage);
                uiHandler.sendMessage(msg);
                // Cleared after the result is posted, so another submission is possible once this
                // order request has returned.
                paying = false;
            }
        });
        ed.dispatchDeferred();
    }

    /**
     * Applies the background results to the views; every view change in this class is made here.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showAccount(account);
                    break;
                case 1: // 数据加载完成，取消所有等待中的数据加载状态
                    emptyView.setVisibility(View.GONE);
                    break;
                case 2: // 显示没有商品的提示
                    emptyView.setMessage2(R.string.dialog_tautology_click);
                    emptyView.setDuideIco(View.GONE);
                    break;
                case 3:
                    try {
                        if (msg.obj != null) {
                            // The activity lock is taken first and then the adapter lock before
                            // the goods list is replaced.
                            synchronized (getBaseActivity()) {
                                synchronized (goodsAdapter) {
                                    @SuppressWarnings({"unchecked", "unused"}) ArrayList<GoodsItem> gl = (ArrayList<GoodsItem>) msg.obj;
                                    goodsAdapter.setGoods(gl);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
                // Order request finished: the first value is the success flag. On success the
                // second value is the PayOrder; on failure it is the message shown to the user.
                case 5: {
                    // 下单请求完成
                    getProgressDialog().cancel();

                    @SuppressWarnings("unchecked") final EventMessage em = (EventMessage) msg.obj;
                    if ((Boolean) em.getFirst()) {
                        handlePayOrder((PayOrder) em.getSecond());
                    } else {
                        UiUtils.showMessageDialog(getBaseActivity(), em.getSecond().toString());
                    }
                }
                break;
                // 支付宝支付回调
                case 10001: {
                    // Clears the flag again, since the Alipay path finishes only when this result
                    // arrives.
                    paying = false;
                    try {
                        PayResult pr = new PayResult((Map<String, String>) msg.obj);
                        String resultInfo = pr.getResult();
                        String resultStatus = pr.getResultStatus();

                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            notifyRechargeResult(true);
                            UiUtils.showMessageDialog(getBaseActivity(), com.torleto.platform.tools.UiUtils.getString(R.string.pay_submit_ok_money));
                        } else if (TextUtils.equals(resultStatus, "8000")) {
                            notifyRechargeResult(true);
                            UiUtils.showMessageDialog(getBaseActivity(), com.torleto.platform.tools.UiUtils.getString(R.string.pay_submit_ok_money));
                        } else {
                            // 交易失败
                            UiUtils.showMessageDialog(getBaseActivity(), com.torleto.platform.tools.UiUtils.getString(R.string.pay_submit_error));
                        }
                    } catch (Exception e) {
                        AppLogs.logException(e);
                        UiUtils.showMessageDialog(getBaseActivity(), com.torleto.platform.tools.UiUtils.getString(R.string.pay_submit_error_exp));
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Subscribes to event 194. When its source is an Intent whose nofince extra is 170, the same
     * two banner slots that initViews adds are added again. The subscription is handed to the base
     * class's registerListener, not to this class's registerListener(GoodsItem).
     */
    private void registerPayResultListener() {
        SubscriptionRegistry rg = new SubscriptionRegistry();
        // 重新加载广告
        rg.subscribe(194, new IdEventCallback() {
            @Override
            public void onEvent(Integer integer, Object source, Object extra) {
                if (source instanceof Intent) {
                    Intent pIntent = (Intent) source;
                    int nofince = pIntent.getIntExtra("nofince", -1);
                    if (nofince == 170) {
                        if (adBanner != null) {
                            adBanner.addWebBanner(4);
                            adBanner.addBanner(5, false);
                        }
                    }
                }
            }
        });
        super.registerListener(rg);
    }

}

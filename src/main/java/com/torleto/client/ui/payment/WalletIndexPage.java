/*
 * Shows the user's wallet: profit, withdrawable cash, gold and integral counts, a list of opened
 * services, and links to withdrawal, recharge and the points mall. bindData stops at once if
 * permission check 1 fails; otherwise it builds views, reads member type and settings, then loads
 * the account and the service list. Each load uses an EventDispatcher whose second callback
 * fetches the data and queues the result, and whose first callback gets that result and updates
 * the views. The account is shown first from AccountRepository and then refreshed from
 * PaymentService. discountRate, starting at 0.625, is the multiplier that turns profit into the
 * withdrawable amount. Subscriptions to events 183 and 194 reload parts of the page or add the
 * banners again.
 */
package com.torleto.client.ui.payment;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldedor.packet.R;
import com.torleto.client.config.AppSettings;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.AccountRepository;
import com.torleto.client.model.asset.AmountInfo;
import com.torleto.client.model.asset.GoodsList;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.service.PaymentService;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.ui.adapter.user.UserOpenServiceListAdapter;
import com.torleto.client.ui.comment.ReportMenus;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.AdBannerLayout;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.NumberFormats;
import com.torleto.platform.tools.UiUtils;

public class WalletIndexPage  extends BaseUiView {
    LinearLayout layoutTop;
    RecyclerView dataList;
    EmptyDataDuideUser emptyView;
    ImageView upIcon;
    TextView faxMoneyText,newCashMoneyText,oldCashMoneyText;
    TextView gloadNumText,integralNumText,jifenMallText;
    private AdBannerLayout adBanner;

    UserOpenServiceListAdapter serviceAdapter = null;
    /**
     * Records whether the last service list load succeeded; the empty view's click handler uses it
     * to pick between navigation and retry.
     */
    boolean loaded = true;
    AmountInfo account = null;
    /**
     * Multiplier from profit to withdrawable cash. A positive setting replaces it, and
     * account.increases raises it once, up to 1.
     */
    private double discountRate = 0.625;
    /**
     * Makes sure account.increases is added only once, though showAccount runs again after every
     * reload.
     */
    private boolean bonusPending = true;

    public WalletIndexPage(BaseActivity context) {
        super(context);
    }

    @Override
    public void bindData(Object usdata) {
        //页面被禁止访问后直接返回
        if (!checkPermission(1)){
            // When access is denied nothing is inflated, so every view field stays null.
            return;
        }
        inflateLayout(R.layout.view_wallter_index);
        initViews();
        // Runs after initViews because it sets the visibility of layoutTop and jifenMallText.
        initPaymentState();
        bindListeners();
        loadAccount(false);
        loadServiceList();
        registerEventListeners();
    }

    private void initViews() {
        layoutTop = (LinearLayout)findView(R.id.layout_top);
        dataList = (RecyclerView)findView(R.id.data_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseActivity());
        dataList.setLayoutManager(layoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(getBaseActivity(), 1);
        divider.setDrawTop(true);
        dataList.addItemDecoration(divider);
        upIcon = (ImageView) findView(R.id.iv_up_ico);

        emptyView = (EmptyDataDuideUser)findView(R.id.data_list_load);
        // Links the empty view to the list it stands in for.
        emptyView.setLinkedView(dataList);
        faxMoneyText = (TextView) findView(R.id.wallter_fax_money);
        newCashMoneyText = (TextView) findView(R.id.new_cash_withdrawal_money);
        oldCashMoneyText = (TextView) findView(R.id.old_cash_withdrawal_money);
        gloadNumText = (TextView)findView(R.id.wallter_gload_num);
        integralNumText = (TextView)findView(R.id.wallter_integral_num);
        emptyView.clear();
        jifenMallText = (TextView)findView(R.id.wallter_jifen_mall);
        adBanner = (AdBannerLayout) findView(R.id.wb_ad_layout);
        adBanner.addWebBanner(16);
        adBanner.addBanner(17, false);
    }

    private void initPaymentState() {
        UserDetail userData = ChatCache.getInstance().loadUser(UserSession.userId,true);
        // Member type 1 hides the top layout; any other value shows it.
        if (userData.memberType == 1) {
            layoutTop.setVisibility(View.GONE);
        } else {
            layoutTop.setVisibility(View.VISIBLE);
        }

        // Only a positive setting replaces the 0.625 default.
        if (AppSettings.getUserTransRate()>0){
            discountRate = AppSettings.getUserTransRate();
        }
        if ( AppSettings.isJifenMallEnabled()){
            jifenMallText.setVisibility(View.VISIBLE);
        }else {
            jifenMallText.setVisibility(View.GONE);
        }

    }


    private void bindListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                    case R.id.wallter_with_cash :
                        ViewNavigator.getInstance()
                                .startView(ViewType.VExtractProfitOrder, getBaseActivity(), null);
                        break;
                    case R.id.wallter_gload_recharge :
                        ViewNavigator.getInstance().startView(ViewType.AMoneyRecharge, getBaseActivity(), null);
                        break;
                    case R.id.wallter_jifen_mall :
                        DeepLinkRouter.navigate(getContext(), ServerTag.open_jifen_mall, null);
                        break;
                    case R.id.wallter_integral_recharge:
                        DeepLinkRouter.navigate(getContext(), ServerTag.open_user_routine_task, null);
                        break;
                    case R.id.bar_title_action_more:
                        ReportMenus.showBillMenu(getBaseActivity(),v);
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(listener);
        findView(R.id.bar_title_action_more).setOnClickListener(listener);
        findView(R.id.wallter_with_cash).setOnClickListener(listener);
        findView(R.id.wallter_gload_recharge).setOnClickListener(listener);
        jifenMallText.setOnClickListener(listener);
        findView(R.id.wallter_integral_recharge).setOnClickListener(listener);
    }

    void showAccount(AmountInfo account) {
        // Example: rate 0.625 and increases 0.5 gives 1.125, which is capped to 1. With
        // profitValue 100, the new cash text is 100.00 and the struck-through old text is 62.50.
        if (account.increases != 0 && bonusPending) {
            discountRate += account.increases;
            if (discountRate > 1) discountRate = 1;
            bonusPending = false;
        }
        faxMoneyText.setText(NumberFormats.formatTwoDecimals(account.profitValue)) ;
        // Above the 0.625 base, the base-rate amount is shown struck through next to the raised
        // amount, together with the up icon. Otherwise only one amount is shown, in
        // DCCellTextColor.
        if (discountRate > 0.625){
           newCashMoneyText.setText(NumberFormats.formatTwoDecimals(account.profitValue * discountRate));
           oldCashMoneyText.setText(NumberFormats.formatTwoDecimals(account.profitValue * 0.625));
           oldCashMoneyText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
           oldCashMoneyText.setVisibility(View.VISIBLE);
           upIcon.setVisibility(View.VISIBLE);
       } else {
           newCashMoneyText.setText(NumberFormats.formatTwoDecimals(account.profitValue * discountRate));
           newCashMoneyText.setTextColor(UiUtils.getColor(R.color.DCCellTextColor));
           oldCashMoneyText.setVisibility(View.GONE);
           upIcon.setVisibility(View.GONE);
       }
        // The cast drops any fraction of goldBean before formatting.
        gloadNumText.setText(NumberFormats.formatLong((long) account.goldBean)) ;
        integralNumText.setText(NumberFormats.formatLong(account.goldValue));
    }

    /**
     * Shows the stored account right away. If localOnly is true it stops there; otherwise the
     * second callback calls PaymentService.loadAccountState(true) and passes its message through
     * the dispatcher to the first callback. In that message the first value is a success flag and
     * the second is the AmountInfo.
     */
    void loadAccount(boolean localOnly) {
        this.account = AccountRepository.getAccount(UserSession.userId);
        if (this.account != null) {
            showAccount(this.account);
        }
        if (localOnly) return;

        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(new EventCallback() {
            @Override
            public void onEvent(EventMessage msg) {
                if ((boolean)msg.getFirst()) {
                    account = (AmountInfo)msg.getSecond();
                    showAccount(account);
                }else{
                    // A failed query shows a tip and then finishes the whole activity, not just
                    // this page.
                    DialogHelper.showTipById(getBaseActivity(), R.string.wallter_query_account_error);
                    getBaseActivity().finish();
                }
            }
        }, new EventCallback() {
            @Override
            public void onEvent(EventMessage msg) {
                EventMessage event = PaymentService.loadAccountState(true);
                msg.getDispatcher().enqueue(event);
                msg.getDispatcher().sendToHandler();
            }
        });
        dispatcher.dispatchDeferred();
    }

    /**
     * Uses the same dispatcher pattern with UserApi.fetchSelfGifts. The result's first value is a
     * success flag and the second is a GoodsList.
     */
    void loadServiceList() {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(new EventCallback() {
            @Override
            public void onEvent(EventMessage msg) {
                if ((boolean)msg.getFirst()) {
                    loaded = true;
                    final GoodsList goods = (GoodsList)msg.getSecond();
                    // A non-empty list returns before the click handler below is set, so that
                    // handler exists only for the empty and failed cases.
                    if (goods.size()>0) {
                        serviceAdapter = new UserOpenServiceListAdapter(getContext(),goods.list);
                        dataList.setAdapter(serviceAdapter);
                        emptyView.setVisibility(View.GONE);
                        return;
                    }else{
                        // An empty but successful load uses guide type 3 with two messages; a
                        // failed load uses guide type 1 with true.
                        emptyView.setDuideType(3,false);
                        emptyView.setMessage(R.string.wallter_user_open_service_empty);
                        emptyView.setMessage2(R.string.wallter_user_open_service_empty2);
                    }
                } else {
                    loaded = false;
                    emptyView.setDuideType(1,true);
                }
                emptyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // After a successful but empty load, the click opens the open_vip link;
                        // after a failed load, it clears the view and loads again.
                        if(loaded){
                            //加载成功,没有数据时跳转到开通页面
                            DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_vip,null);
                        } else {
                            //加载失败,点击刷新重新加载
                            emptyView.clear();
                            loadServiceList();
                        }
                    }
                });
            }
        }, new EventCallback() {
            @Override
            public void onEvent(EventMessage msg) {
                EventMessage event = UserApi.fetchSelfGifts();
                msg.getDispatcher().enqueue(event);
                msg.getDispatcher().sendToHandler();
            }
        });
        dispatcher.dispatchDeferred();
    }

    @Override
    public void destroy() {
        super.destroy();
        if (adBanner != null) adBanner.destroyWebBanner();
    }

    //注册跟通信相关的事件
    private void registerEventListeners() {
        SubscriptionRegistry reg = new SubscriptionRegistry();
        // Event 183 acts on the "nofince" extra: 168 reloads from the repository only, 171 also
        // queries the server, 172 refreshes just the profit, and 170 reloads the service list. Any
        // other value is ignored.
        reg.subscribe(183,new IdEventCallback() {
            @Override
            public void onEvent(Integer eventId, Object data, Object sender) {
                if (data instanceof Intent) {
                    Intent intent = (Intent)data;
                    int infoType = intent.getIntExtra("nofince", -1);
                    switch (infoType) {
                        case 168:
                            loadAccount(true);
                            break;
                        case 171:
                            loadAccount(false);
                            break;
                        case 172:
                            // Updates only the profit and new cash texts; the struck-through
                            // amount and the up icon keep their state.
                            account.profitValue = AccountRepository.getAvailableProfit();
                            faxMoneyText.setText(NumberFormats.formatTwoDecimals(account.profitValue)) ;
                            newCashMoneyText.setText(NumberFormats.formatTwoDecimals((account.profitValue * discountRate))) ;
                            break;
                        case 170:
                            loadServiceList();
                            break;
                    }
                }
            }
        });
        // For "nofince" 170, adds banners 16 and 17 again, the same ids initViews uses.
        reg.subscribe(194,new IdEventCallback() {
            @Override
            public void onEvent(Integer eventId, Object data, Object sender) {
                if (data instanceof Intent){
                    Intent intent = (Intent)data;
                    int nofince = intent.getIntExtra("nofince",-1);
                    if (nofince == 170 && adBanner != null){
                        adBanner.addWebBanner(16);
                        adBanner.addBanner(17,false);
                    }
                }
            }
        });
        super.registerListener(reg);
    }

    @Override
    public void pause() {
        super.pause();
        // Pause and resume are passed on to the banners so they follow the page's lifecycle.
        if (adBanner != null) adBanner.pauseBanners();
    }

    @Override
    public void resume() {
        super.resume();
        if (adBanner != null) adBanner.resumeBanners();
    }
}

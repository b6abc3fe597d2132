/*
 * Shows a membership purchase page in which the user picks a goods item, reads or accepts the
 * agreement, picks a pay type and submits, and the order itself is handed to the owning
 * MemberPaymentView through createOrder. Goods may be supplied before the layout exists:
 * setGoodsList parks them in pendingGoods and initViews replays them once the adapter is built.
 * Picking a goods item rebuilds the pay type list from that item's gateway ids and updates the
 * total price text. bindData runs the setup steps in a fixed order and sets initialized, which
 * ensureViewCreated and clearSelection check so that setup happens once and no view is touched
 * before it exists.
 */
package com.torleto.client.ui.payment;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldedor.packet.R;
import com.torleto.client.model.asset.GoodsItem;
import com.torleto.client.model.asset.PayType;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.ui.adapter.user.RechargeGoodsAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.widget.AdBannerLayout;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.client.widget.layout.FullLinearLayoutManager;
import com.torleto.client.widget.layout.PayTypeSelectList;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class MemberPaymentPage extends BaseUiView {
    private RecyclerView goodsList;
    private PayTypeSelectList payTypeList;
    private TextView totalMoneyText;
    private TextView dataTipText;
    private TextView submitText;
    private TextView meetText;
    private TextView meetText2;
    LinearLayout vipPrivilegeLayout ;
    private CheckBox meetCheckBox;
    private RechargeGoodsAdapter goodsAdapter;
    private AdBannerLayout adBanner;

    /**
     * Owning view that supplies the activity and receives the finished order in createOrder.
     */
    MemberPaymentView host = null;

    /**
     * Goods passed to setGoodsList while goodsAdapter is still null; initViews hands them to the
     * adapter once it exists.
     */
    private ArrayList<GoodsItem> pendingGoods = null;

    boolean paused = false;
    /**
     * Set only at the end of bindData; a second ensureViewCreated call does nothing, and
     * clearSelection skips work before the views exist.
     */
    boolean initialized = false;
    /**
     * Passed on unchanged to IntentFactory.typeIntent when the privilege list is opened.
     */
    int privilegeType = 0;

    public MemberPaymentPage(MemberPaymentView context,int privilegeType) {
        super(context.getBaseActivity());
        this.host = context;
        this.privilegeType = privilegeType;
    }

    @Override
    public void bindData(Object usdata) {
        // The layout must be inflated first because initViews looks views up in it, and
        // bindListeners needs the adapter that initViews creates.
        inflateLayout(R.layout.view_member_payment);
        initViews();
        bindListeners();
        registerEventListeners();
        initialized = true;
    }

    public void ensureViewCreated() {
        if(!initialized) bindData(null);
    }

    @Override
    public void destroy() {
        super.destroy();
        paused = true;
        if (adBanner != null) adBanner.destroyWebBanner();
    }

    private void initViews() {
        vipPrivilegeLayout = (LinearLayout)findView(R.id.tv_pay_member_pive_list);
        meetText2 = (TextView)findView(R.id.tv_payment_member_meet2);
        meetText = (TextView)findView(R.id.tv_payment_member_meet);
        dataTipText = (TextView)findView(R.id.paymodel_data_tip);
        meetCheckBox = (CheckBox)findView(R.id.cb_payment_member_meet);
        totalMoneyText = (TextView)findView(R.id.paymodel_total_money);
        submitText = (TextView)findView(R.id.payment_submit);

        payTypeList = (PayTypeSelectList)findView(R.id.paymodel_data_list);
        goodsList = (RecyclerView)findView(R.id.data_list);
        FullLinearLayoutManager layoutManager = new FullLinearLayoutManager(getBaseActivity());
        goodsList.setLayoutManager(layoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(getBaseActivity(), 1);
        divider.setDrawTop(true);
        goodsList.addItemDecoration(divider);

        goodsAdapter = new RechargeGoodsAdapter(getBaseActivity());
        goodsList.setAdapter(goodsAdapter);
        // Replays goods that arrived before the adapter existed.
        if (pendingGoods != null) setGoodsList(pendingGoods);

        adBanner = (AdBannerLayout) findView(R.id.wb_ad_layout);
        // Adds banners with ids 8 and 9; the event handler below adds the same ids again.
        adBanner.addWebBanner(8);
        adBanner.addBanner(9, false);
    }

    private void bindListeners() {
        // pos indexes the adapter; an index with no item clears the total text instead of showing
        // a price.
        goodsAdapter.selectListener = new IntEventCallback() {
            @Override
            public void onIntEvent(int pos, Object data) {
                GoodsItem item = (GoodsItem)goodsAdapter.getItem(pos);
                if (item != null) {
                    // Rebuilds the pay type choices for the chosen item before its price is shown.
                    registerListener(item);
                    totalMoneyText.setText(
                        UiUtils.formatString(com.torleto.jtycore.R.string.payment_total_money_value, item.salesMoney));
                } else {
                    totalMoneyText.setText("");
                }
            }
        };

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.tv_pay_member_pive_list:
                        //开通vip权益列表
                        ViewNavigator.getInstance().startView(ViewType.VShowVipPrivilegeList, getBaseActivity(), IntentFactory.typeIntent(privilegeType));
                        break;
                    case R.id.tv_payment_member_meet:
                    case R.id.tv_payment_member_meet2:
                        //打开协议页面
                        ViewNavigator.getInstance().startView(ViewType.VReadData, getBaseActivity(), IntentFactory.nofinceIntent(4));
                        break;
                    // Checks run in order: goods chosen, agreement checked, pay type valid; the
                    // first that fails shows its tip and nothing is ordered.
                    case R.id.payment_submit:
                        GoodsItem goodsItem = goodsAdapter.getSelectedGoods();
                        if (goodsItem == null) {
                            DialogHelper.showTipById(getBaseActivity(), com.torleto.jtycore.R.string.pay_goods_select);
                            return;
                        }
                        if (!meetCheckBox.isChecked()){
                            DialogHelper.showTipById(getBaseActivity(), com.torleto.jtycore.R.string.pay_member_select_meet_title_read);
                            return;
                        }

                        int inputResult = payTypeList.validateInput();
                        // Only a result of 1 lets the order go ahead; any other value shows the
                        // pay type tip.
                        if (inputResult == 1) {
                            PayType payType = payTypeList.getSelectedItem(false);
                            host.createOrder(goodsItem, payType);
                        } else {
                            DialogHelper.showTipById(getBaseActivity(), com.torleto.jtycore.R.string.pay_type_select_tip);
                        }
                        break;
                }
            }
        };
        vipPrivilegeLayout.setOnClickListener(listener);
        meetText2.setOnClickListener(listener);
        meetText.setOnClickListener(listener);
        submitText.setOnClickListener(listener);
    }

    /**
     * Turns each gateway id string into a PayType. Text that does not parse becomes 0, and only
     * types above 0 are kept, so ["2","abc","0"] gives one PayType of type 2. The data tip is
     * shown only when at least one type is left.
     */
    private void registerListener(GoodsItem goodsItem) {
        ArrayList<PayType> payTypes = new ArrayList<PayType>(goodsItem.payGateways.size());
        for(String typeId : goodsItem.payGateways) {
            PayType payType = new PayType();
            payType.type = StringUtils.parseIntegerOr(typeId, 0);
            if (payType.type > 0) payTypes.add(payType);
        }
        payTypeList.moneyTip = goodsItem.moneyTip;
        payTypeList.setPayTypes(payTypes);
        if (payTypes.size() > 0) {
            dataTipText.setVisibility(View.VISIBLE);
        } else {
            dataTipText.setVisibility(View.GONE);
        }
    }

    /**
     * Before initViews the adapter is null, so the list is stored instead. A null or empty list
     * hides the data tip.
     */
    public void setGoodsList(ArrayList<GoodsItem> goodsItems) {
        if (goodsAdapter != null) {
            goodsAdapter.setNewData(goodsItems);
            if (goodsItems == null || goodsItems.size()<=0){
                dataTipText.setVisibility(View.GONE);
            }
        } else {
            pendingGoods = goodsItems;
        }
    }

    public void clearSelection() {
        // Passes -1 to the pay type list, and only after setup, because payTypeList is still null
        // before bindData has run.
        if (initialized) payTypeList.setSelectModel(-1);
    }


    //注册跟通信相关的事件
    private void registerEventListeners() {
        SubscriptionRegistry reg = new SubscriptionRegistry();
        // Listens for event id 194. Only Intent data whose "nofince" extra is 170 adds banners 8
        // and 9 again, and only while adBanner exists.
        reg.subscribe(194,new IdEventCallback() {
            @Override
            public void onEvent(Integer eventId, Object sender, Object data) {
                if (data instanceof Intent){
                    Intent intent = (Intent)data;
                    int nofince = intent.getIntExtra("nofince",-1);
                    if (nofince == 170 && adBanner != null){
                        adBanner.addWebBanner(8);
                        adBanner.addBanner(9,false);
                    }
                }
            }
        });
        // Hands the registry to the base class, which keeps the subscription for this page.
        super.registerListener(reg);
    }
}

/*
 * Builds the membership home screen. After a permission check it inflates the layout, wires the
 * click handlers and starts two independent background loads: one for the current user's
 * membership record and one for the privilege list. Each load runs in a deferred EventDispatcher
 * callback and passes its view changes through post2, where refreshVipInfo or showPrivilegeList
 * rewrite the icon, labels, buttons and grid. The vipInfo field is shared: the load callback
 * writes it and refreshVipInfo reads it. Two pipe subscriptions either re-run the membership load
 * or re-add the ad banners, and pause, resume and destroy forward their calls to the banner
 * layout.
 */
package com.torleto.client.ui.payment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.storage.SettingsCache;
import com.torleto.client.model.asset.Notice;
import com.torleto.client.model.asset.NoticeList;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.service.PaymentService;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.adapter.user.VipPrivilegeListAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.ui.comment.ReportMenus;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.AdBannerLayout;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

/*
会员首页
 */

public class VipMemberIndex extends BaseDialogPresenter {

    /**
     * Name and tip labels that refreshVipInfo fills from vipInfo.privacy, or with grade text 0
     * when no record or privacy block is loaded.
     */
    TextView vipNameView;
    TextView vipTipView;

    /**
     * All three purchase buttons share one click branch, so each opens the same purchase deep
     * link; only their texts change with membership state.
     */
    TextView walletOpenButton;
    TextView openCButton;
    TextView openDButton;
    /**
     * All three tiles open the same reading view with the same intent.
     */
    LinearLayout yearItemLayout1;
    LinearLayout yearItemLayout2;
    LinearLayout yearItemLayout3;
    ImageView vipIconView;

    /**
     * Assigned only in initViews, so it stays null when bindData stops at the permission check;
     * every lifecycle method below tests it before use.
     */
    private AdBannerLayout adBannerLayout;
    /**
     * Written by the background callback in loadVipInfo and read by refreshVipInfo through post2;
     * null until a cached or fetched record arrives.
     */
    private UserDetail vipInfo;

    EmptyDataDuideUser emptyDataView;
    RecyclerView dataList;
    VipPrivilegeListAdapter privilegeAdapter = null;
    boolean enabled = true;

    public VipMemberIndex(BaseActivity activity) {
        super(activity);
    }
    
    @Override
    public void bindData(Object data) {
        // When checkPermission(1) fails, nothing is inflated, bound or loaded, and every view
        // field keeps its null value.
        if (!checkPermission(1)) {
            return;
        }

        // The order matters: findView needs the inflated layout, bindListeners attaches to fields
        // set in initViews, and both loads write into the adapter and empty view created there.
        inflateLayout(R.layout.view_member_index);
        initViews();
        bindListeners();
        loadVipInfo();
        loadServiceList();
        registerPipeEvents();
    }

    private void initViews() {
    	dataList = findView(R.id.data_list);
    	// Three columns, so five privileges plus the "more" cell from showPrivilegeList fill
    	// exactly two rows.
    	GridLayoutManager gridLayoutManager =new GridLayoutManager(getBaseActivity(), 3);
    	dataList.setLayoutManager(gridLayoutManager);

        emptyDataView = findView(R.id.data_list_load);
        // The empty view is linked and cleared before any data arrives, so it stays in its initial
        // state until loadServiceList hides it or gives it an empty message.
        emptyDataView.setLinkedView(dataList);

        emptyDataView.clear();
        privilegeAdapter = new VipPrivilegeListAdapter(getContext(), 1);
        dataList.setAdapter(privilegeAdapter);

        vipNameView = findView(R.id.iv_user_vip_name);
        vipTipView = findView(R.id.iv_user_vip_tip);

        walletOpenButton = findView(R.id.wallter_with_open);
        openCButton = findView(R.id.member_index_open_c);
        openDButton = findView(R.id.member_index_open_d);
        vipIconView = findView(R.id.iv_user_vip_ico);

        yearItemLayout1 = findView(R.id.year_item_layout_1);
        yearItemLayout2 = findView(R.id.year_item_layout_2);
        yearItemLayout3 = findView(R.id.year_item_layout_3);

        adBannerLayout = findView(R.id.wb_ad_layout);
        // The same two banner calls run again whenever the ad pipe event arrives.
        adBannerLayout.addWebBanner(6);
        adBannerLayout.addBanner(7, false);

    }

    private void bindListeners() {
        // One shared listener switches on the clicked view's id; an id that no case lists does
        // nothing.
        View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                    case R.id.bar_title_action_more:
                        // 显示
                        ReportMenus.showBillMenu(getBaseActivity(), v);
                        break;
                    case R.id.wallter_with_open:
                    case R.id.member_index_open_c:
                    case R.id.member_index_open_d:
                        // 打开会员购买中心
                        Intent intent2  = IntentFactory.typeTargetIntent(0, false);
                        DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_vip, intent2);
                        break;
                    case R.id.year_item_layout_1:
                    case R.id.year_item_layout_2:
                    case R.id.year_item_layout_3:
                        // 打开文章阅读
                        Intent intent3 = IntentFactory.nofinceIntent(16);
                        ViewNavigator.getInstance().startView(ViewType.VReadData, getBaseActivity(), intent3);

                        break;
				}
			}
		};
		
		findView(R.id.bar_title_action_back).setOnClickListener(onClickListener);
		findView(R.id.bar_title_action_more).setOnClickListener(onClickListener);
		walletOpenButton.setOnClickListener(onClickListener);
		openCButton.setOnClickListener(onClickListener);
		openDButton.setOnClickListener(onClickListener);
        yearItemLayout1.setOnClickListener(onClickListener);
        yearItemLayout2.setOnClickListener(onClickListener);
        yearItemLayout3.setOnClickListener(onClickListener);
		
		// Tapping the empty view clears it and retries only the privilege load, not the membership
		// load.
		emptyDataView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                emptyDataView.clear();
				loadServiceList();
			}
		});
		
    	privilegeAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Id -1 marks the synthetic "more" entry that showPrivilegeList appends; any other
                // id is a real privilege and is passed on through idStringIntent.
                Notice item = (Notice)privilegeAdapter.getItem(position);

                if (item != null) {
                    if (item.id == -1) {
                        // 显示全部特权
                        ViewNavigator.getInstance().startView(ViewType.VShowVipPrivilegeList, getBaseActivity(), IntentFactory.typeIntent(4));

                    } else {
                        // 打开服务介绍
                        DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_vipPrivilegItemInfo, IntentFactory.idStringIntent(item.id));
                    }
                }
			}
		});
    }

    /**
     * Button texts depend on privacy.mode and privacy.flag. Traced: mode 1 with flag 2 sets the
     * wallet button to member_btn_open_updagre and C to member_btn_open_up; mode 1 with flag 5
     * hides the wallet button and sets C to member_btn_open_full; mode 0 first sets
     * member_btn_open, which the later mode != 1 step replaces with the renew string.
     */
    void refreshVipInfo() {
        // 过期后可以续费，vip状态失效显示续费
        walletOpenButton.setVisibility(View.VISIBLE);

        if (vipInfo != null && vipInfo.privacy != null) {
            vipIconView.setImageResource(VipHelper.getVipBackground(vipInfo.privacy.flag));

            vipNameView.setText(VipHelper.getGradeName(vipInfo.privacy.flag, true));

            // 会员状态

            if (vipInfo.privacy.mode == 0) {
                walletOpenButton.setText(com.torleto.jtycore.R.string.member_btn_open);
                openCButton.setText(com.torleto.jtycore.R.string.member_btn_open_up);

            } else {
                if (vipInfo.privacy.flag >= 4) {
                    openCButton.setText(com.torleto.jtycore.R.string.member_btn_open_full);
                    walletOpenButton.setVisibility(View.GONE);

                } else {
                    if (vipInfo.privacy.flag < 4) {
                        walletOpenButton.setText(com.torleto.jtycore.R.string.member_btn_open_updagre);
                        openCButton.setText(com.torleto.jtycore.R.string.member_btn_open_up);
                    }
                }


            }

            // This step runs after the branch above, so for any mode other than 1 the wallet text
            // ends as the renew string whatever the flag, even when the button was hidden.
            if (vipInfo.privacy.mode != 1) {
                walletOpenButton.setText(R.string.wallter_user_open_service_renew);
            }

        } else {
            // Reached when no record or no privacy block is loaded: this shows the no-grade icon,
            // grade text 0 and the default open texts.
            vipIconView.setImageDrawable(UiUtils.getDrawable(R.drawable.bg_vip_grade_not));
            VipHelper.setVipGradeText(0, vipNameView);

            walletOpenButton.setText(com.torleto.jtycore.R.string.member_btn_open);
            openCButton.setText(com.torleto.jtycore.R.string.member_btn_open_up);
        }

        // The tip is set whenever a record exists, independent of the icon branch above; while
        // vipInfo is null the tip keeps its layout text.
        if (vipInfo != null) {
            // 疾速灵敏
            if (GuardPermission.isActiveGuard(vipInfo.privacy)) {
                vipTipView.setText(UiUtils.formatString(R.string.member_fash_speen_tip));

            } else {
                vipTipView.setText(com.torleto.jtycore.R.string.member_fash_speen_no);
            }

        }

    }

    /**
     * Cache first, then network. Each call builds a new dispatcher, so repeated pipe events can
     * start loads that overlap.
     */
    void loadVipInfo() {
        EventDispatcher eventDispatcher = new EventDispatcher();
        eventDispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage message) {
                vipInfo = ChatCache.getInstance().loadUser(UserSession.userId, true);

                // A cached record whose isEnabled() is false is shown at once and no fetch
                // follows; a missing record, or one whose isEnabled() is true, falls through to
                // fetchUserInfo.
                if (vipInfo != null && !vipInfo.isEnabled()) {
                    post2(new Runnable() {
                        @Override
                        public void run() {
                            refreshVipInfo();
                        }
                    });
                }

                if (vipInfo == null || vipInfo.isEnabled()) {
                    EventMessage  localResult = UserApi.fetchUserInfo(UserSession.userId, true);
                    // Only a result whose first value equals true replaces vipInfo and posts a
                    // refresh. When the fetch fails after a cached record with isEnabled() true,
                    // no refresh is posted at all.
                    if (localResult.getFirst().equals(true)) {
                        vipInfo = (UserDetail)localResult.getSecond();

                        post2(new Runnable() {
                            @Override
                            public void run() {
                                refreshVipInfo();
                            }
                        });
                    }
                }
            }
        });

        eventDispatcher.dispatchDeferred();
    }

    // 加载可用的服务
    void loadServiceList() {

        EventDispatcher eventDispatcher = new EventDispatcher();
        eventDispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage message) {
                try {

                    // A non-empty cached settings list is shown straight away, before the wallet
                    // call.
                    NoticeList noticeList = SettingsCache.loadSettings();
                    if (noticeList != null && noticeList.size() > 0) {
                        showPrivilegeList(noticeList);
                    }


                    // Checked both before and after the blocking loadWallet call, so no list is
                    // posted once the activity is stopped or destroyed.
                    if (getBaseActivity().isStoppedOrDestroyed()) {
                        return;
                    }

                    message = PaymentService.loadWallet();
                    if (getBaseActivity().isStoppedOrDestroyed()) {
                        return;
                    }

                    if ((boolean) message.getFirst()) {
                        noticeList = (NoticeList) message.getSecond();

                        showPrivilegeList(noticeList);
                        return;
                    }

                    // Even when the first value is false, a third value equal to true still makes
                    // the second value usable as the list.
                    if (message.getThird() != null) {
                        if (message.getThird().equals(true)) {
                            noticeList = (NoticeList) message.getSecond();
                            showPrivilegeList(noticeList);

                            return;
                        }
    				}

                } catch (Exception e) {
                    // Any exception ends the callback here, which also skips the empty-view update
                    // below.
                    AppLogs.logException(e);
                    return;
                }

                try {
                    // Reached only when the wallet load neither succeeded nor flagged usable data:
                    // if the adapter already reports privileges the empty view is hidden,
                    // otherwise it gets setDuideIco(1).
                    post2( new Runnable() {
                        @Override
                        public void run() {
                            if (privilegeAdapter.getPrivilegeCount() > 0) {
                                emptyDataView.setVisibility(View.GONE);
                            } else {
                                emptyDataView.setDuideIco(1);
                            }
                        }
                    });

                } catch (Exception e) {
                }
            }
        });

        eventDispatcher.dispatchDeferred();
    }

    /**
     * The list is captured as final and read inside the posted runnable. A list with no entries
     * switches the empty view to type 3 with the "no service" messages and leaves the adapter as
     * it is.
     */
    void showPrivilegeList(final NoticeList noticeList) {
        post2(new Runnable() {
            @Override
            public void run() {
                if (noticeList.size() > 0) {
                    // 最多显示5条特权，再加一个“更多”入口
                    List<Notice> temp = noticeList.list.subList(0, Math.min(5, noticeList.list.size()));

                    // A synthetic entry whose id -1 makes the item click handler open the full
                    // privilege list.
                    Notice noticeMore = new Notice();

                    noticeMore.id = -1;
                    noticeMore.title = UiUtils.formatString(com.torleto.jtycore.R.string.member_privilter_go);
                    noticeMore.status = 0;
                    noticeMore.iconRes = R.drawable.ico_vip_server_more;

                    temp.add(noticeMore);

                    // Replaces the adapter data as a whole, so the cached call and the wallet call
                    // do not pile up entries.
                    privilegeAdapter.setNewData(temp);
                    emptyDataView.setVisibility(View.GONE);

                } else {

                    emptyDataView.setDuideType(3, false);
                    emptyDataView.setMessage(R.string.wallter_user_open_service_empty);
                    emptyDataView.setMessage2(R.string.wallter_user_open_service_empty2);
                }
            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        // The null check covers the case where bindData stopped before initViews.
        if (adBannerLayout != null) {
            adBannerLayout.destroyWebBanner();
        }
    }

    private void registerPipeEvents() {
        // Both subscriptions ignore data that is not an Intent and match on the "nofince" extra,
        // which defaults to -1, so an intent without that extra never matches.
        SubscriptionRegistry list = new SubscriptionRegistry();
        // 监听vip信息更新

        list.subscribe(183, new IdEventCallback() {
            @Override
            public void onEvent(Integer id, Object data, Object typeValue) {
                if (!(data instanceof Intent)) {
                    return;
                }

                Intent intent = (Intent)data;
                if (intent.getIntExtra("nofince", -1) == 171) {
                    // Re-runs the whole cache-then-network membership load, which ends in
                    // refreshVipInfo.
                    loadVipInfo();

                }
            }
        });

        // 监听广告消息事件

        list.subscribe(194, new IdEventCallback() {
            @Override
            public void onEvent(Integer id, Object data, Object typeValue) {
                if (!(data instanceof Intent)) {
                    return;
                }

                Intent intent = (Intent)data;
                if (intent.getIntExtra("nofince", -1) == 170) {
                    if (adBannerLayout != null) {
                        // The same banner calls as in initViews.
                        adBannerLayout.addWebBanner(6);
                        adBannerLayout.addBanner(7, false);
                    }
                }

            }
        });

        super.registerListener(list);
    }

    @Override
    public void pause() {
        // Banners pause and resume with the presenter; the null check covers the failed permission
        // path.
        super.pause();
        if (adBannerLayout != null) {
            adBannerLayout.pauseBanners();
        }
    }

    @Override
    public void resume() {
        super.resume();
        if (adBannerLayout != null) {
            adBannerLayout.resumeBanners();
        }
    }

}

/*
 * Lists the VIP privileges available up to the grade given by the intent's "type" extra. Types
 * outside 1 to 4 close the screen. Privileges come from SettingsCache when it holds any, otherwise
 * from PaymentService.loadWallet, inside a deferred EventDispatcher callback. showPrivileges keeps
 * the items whose vipGrade does not exceed the type, then uses post2 either to fill the adapter or
 * to show a guide icon on the empty view. Tapping an item opens its detail page through
 * DeepLinkRouter.
 */
package com.torleto.client.ui.payment;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.service.PaymentService;
import com.torleto.client.storage.SettingsCache;
import com.torleto.client.model.asset.Notice;
import com.torleto.client.model.asset.NoticeList;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.adapter.user.VipPrivilegeListAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.tools.AppLogs;

import java.util.ArrayList;

/**
 * VIP特权列表界面
 */
public class VipPrivilegeListView extends BaseUiView {
    private RecyclerView recyclerView;
    private VipPrivilegeListAdapter privilegeAdapter;
    EmptyDataDuideUser emptyView;

    /**
     * Highest grade shown; items with vipGrade at or below it are kept.
     */
    int vipType = 0;

    public VipPrivilegeListView(BaseActivity act) {
        super(act);
    }

    @Override
    public void bindData(Object data) {
        vipType = getIntent2().getIntExtra("type", 0);
        // Only types 1 to 4 are accepted. A missing extra reads as 0 and is rejected. Returning
        // before inflateLayout means no views or listeners are created.
        if (vipType <= 0 || vipType >= 5) {
            DialogHelper.showTipById(getBaseActivity(), com.torleto.jtycore.R.string.vip_privilege_list_error);
            getBaseActivity().finish();
            return;
        }

        inflateLayout(R.layout.view_show_vip_privilegelist);

        initRecyclerView();
        bindListeners();
        loadPrivileges();
    }

    @Override
    public void resume() {
        // Reloads on every resume, so the cache or the server is read again each time the view
        // returns.
        loadPrivileges();

        super.resume();
    }

    private void initRecyclerView() {
        emptyView = (EmptyDataDuideUser) findView(R.id.data_list_load);

        recyclerView = (RecyclerView) findView(R.id.data_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseActivity());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration decoration = new DividerItemDecoration(getBaseActivity(), 1);
        decoration.setDrawTop(true);
        recyclerView.addItemDecoration(decoration);
        emptyView.setLinkedView(recyclerView);

        privilegeAdapter = new VipPrivilegeListAdapter(getBaseActivity(), 0);
        recyclerView.setAdapter(privilegeAdapter);
    }

    private void bindListeners() {
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPrivileges();
            }
        });

        privilegeAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // A null item is ignored. Otherwise the notice id is passed to the detail page as
                // a string intent.
                Notice notice = (Notice) privilegeAdapter.getItem(position);
                if (notice != null) {
                    DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_vipPrivilegItemInfo, IntentFactory.idStringIntent(notice.id));
                }
            }
        });

        findView(R.id.bar_title_action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().finish();
            }
        });
    }

    EventCallback loadListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage em) {
            if (em.sticky) {
                return;
            }
            try {
                // A non-empty cached list is shown and the network is skipped entirely.
                NoticeList nl = SettingsCache.loadSettings();
                if (nl != null && nl.size() > 0) {
                    showPrivileges(nl, true);
                    return;
                }

                // The activity's state is checked before and after the network call, so nothing is
                // posted for a stopped or destroyed screen.
                if (getBaseActivity().isStoppedOrDestroyed()) {
                    return;
                }

                EventMessage rs = PaymentService.loadWallet();
                if (getBaseActivity().isStoppedOrDestroyed()) {
                    return;
                }
                if ((Boolean) rs.getFirst()) {
                    showPrivileges((NoticeList) rs.getSecond(), false);
                } else {
                    // A failure whose third value is true still shows the returned list.
                    if (rs.getThird() != null && rs.getThird().equals(true)) {
                        showPrivileges((NoticeList) rs.getSecond(), false);
                    } else {
                        try {
                            post2(new Runnable() {
                                @Override
                                public void run() {
                                    // Otherwise, privileges already on screen stay and the empty
                                    // view is hidden. With none, the empty view shows guide icon
                                    // 1.
                                    if (privilegeAdapter.getPrivilegeCount() > 0) {
                                        emptyView.setVisibility(View.GONE);
                                    } else {
                                        emptyView.setDuideIco(1);
                                    }
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
                AppLogs.logException(e);
            }
        }
    };

    private void loadPrivileges() {
        // Clearing the empty view first resets it before each load; the load itself then runs in
        // loadListener.
        emptyView.clear();

        EventDispatcher ed = new EventDispatcher();
        ed.setCallback(loadListener);
        ed.dispatchDeferred();
    }

    /**
     * 将转换后的通知列表展示到界面上
     */
    void showPrivileges(final NoticeList param, final boolean cache) {
        ArrayList<Notice> privilegeList = new ArrayList<>();
        for (Notice item : param.list) {
            if (item.vipGrade <= vipType) {
                privilegeList.add(item);
            }
        }

        post2(new Runnable() {
            @Override
            public void run() {
                if (privilegeList.size() > 0) {
                    privilegeAdapter.setNewData(privilegeList);
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setDuideIco(3);
                }
            }
        });
    }
}

/*
 * Shows the cached list of article categories with the caller's current choice marked, and returns
 * the tapped category to the calling activity. bindData first builds the title bar and list, then
 * reads the preselected id from the launching intent, then builds the adapter, because the adapter
 * needs both the list view and that id. A tap looks up the category at the tapped position, puts
 * its id and name into an OK result and finishes the activity.
 */
package com.torleto.client.ui.article.detail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.config.ListFileCache;
import com.torleto.client.model.classify.OrderInfo;
import com.torleto.client.tools.RecyclerUtils;
import com.torleto.client.ui.adapter.paper.PaperClassifySelectAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.BaseActivity;

import java.util.ArrayList;

/**
 * 美文分类选择页
 */
public class PaperClassifySelectPage extends BaseUiView {
    private RecyclerView recyclerView;
    private PaperClassifySelectAdapter adapter;
    private ArrayList<OrderInfo> cates = new ArrayList<>();
    private long cateId = 0L;

    public PaperClassifySelectPage(BaseActivity context) {
        super(context);
    }

    @Override
    public void bindData(Object data) {
        initViews();
        // Read before setupAdapter so the adapter gets the preselected id; an absent extra gives
        // 0, which the contribute page treats as no category chosen.
        cateId = getIntent2().getLongExtra("", 0L);
        setupAdapter();
    }

    private void initViews() {
        inflateLayout(R.layout.view_titlebar_recycerview);
        recyclerView = (RecyclerView) findView(R.id.control_titlebar_recycerview);
        ((TextView) findView(R.id.bar_title_text)).setText(R.string.selectPaperCate);
        LinearLayoutManager manager = new LinearLayoutManager(getBaseActivity());
        recyclerView.setLayoutManager(manager);
        RecyclerUtils.addDivider(recyclerView, true);
    }

    private void setupAdapter() {
        // This same list backs both the adapter and the click lookup, so a tapped position maps
        // straight to an entry here.
        cates = ListFileCache.loadFinePushCategories();
        adapter = new PaperClassifySelectAdapter(cates, cateId);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(itemClickListener);
    }

    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int i) {
            // Only an index equal to the tapped position matches, so a position outside 0..size-1
            // finishes nothing; with five categories, a tap at 2 returns the third one.
            for (int idx = 0; idx < cates.size(); idx++) {
                if (i == idx) {
                    OrderInfo info = cates.get(idx);
                    finishWithCate(info);
                    break;
                }
            }
        }
    };

    private void finishWithCate(OrderInfo cate) {
        Intent data = new Intent();
        // The id and the display name go back under the two keys that PaperContributePage reads
        // when request code 177 returns.
        data.putExtra("", cate.orderId);
        data.putExtra("name", cate.orderSign);
        getBaseActivity().setResult(Activity.RESULT_OK, data);
        getBaseActivity().finish();
    }
}

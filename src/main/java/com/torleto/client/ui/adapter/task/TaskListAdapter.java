/*
 * Renders a list of LevelInfo tasks, one row each, inside a BaseQuickAdapter. convert casts every
 * data object to LevelInfo and passes it to bindItem. bindItem fills the icon and title, picks the
 * status button's text and background, rebuilds the row of reward badges from scratch, and
 * registers the icon and button for child clicks. Those clicks go to the child-click listener that
 * the constructor installs. createRewardView inflates reward badges anew on every bind, so each
 * rebind of a recycled row discards and recreates them.
 */
package com.torleto.client.ui.adapter.task;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.model.task.LevelInfo;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.NumberFormats;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class TaskListAdapter extends BaseQuickAdapter {

    /**
     * Holds the same list reference that the constructor receives and hands to the base adapter.
     */
    private List<LevelInfo> tasks;


    TripleArgEventCallback platformEvent = null;
    BaseQuickAdapter.OnItemChildClickListener itemChildClickListener = new BaseQuickAdapter.OnItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

            switch (view.getId()) {
                case R.id.item_task_ico:
                case R.id.rll_item_task_btn:
                    break;
            }
        }
    };

    @Override
    protected void convert(BaseViewHolder helper, Object v) {
        // The base class is raw, so items arrive as Object; any element that is not a LevelInfo
        // throws ClassCastException here.
        LevelInfo item = (LevelInfo) v;
        bindItem(helper, item);
    }


    public TaskListAdapter(int layoutResId, @Nullable List<LevelInfo> data) {
        // Every row inflates adapter_task_list.
        super(R.layout.adapter_task_list, data);

        this.tasks = data;
        // Without this listener, the clicks registered in bindClickListeners would have nowhere to
        // go.
        this.setOnItemChildClickListener(itemChildClickListener);
    }

    protected void bindItem(BaseViewHolder holder, LevelInfo item) {
        if (item instanceof LevelInfo) {
            LevelInfo taskItem = (LevelInfo) item;
            bindTaskInfo(holder, taskItem);
            bindRewards(holder, taskItem);
            bindClickListeners(holder);
        }
    }

    private void bindTaskInfo(BaseViewHolder holder, LevelInfo taskItem) {
        ImageLoaderUtil.loadPlaceholderImage(mContext,
                (ImageView) holder.getView(R.id.item_task_ico),
                taskItem.getIcon(), R.drawable.btn_task_default_ico);

        holder.setText(R.id.item_task_name, taskItem.getTitle());

        // Three button states, checked in order: a non-empty label always gives the to-make text
        // on the purple background, and otherwise progress decides.
        if (!StringUtils.isEmptySafe(taskItem.getLabel())) {
            holder.setText(R.id.item_task_btn, UiUtils.getString(R.string.task_to_make));
            ((TextView) holder.getView(R.id.item_task_btn)).setTextColor(UiUtils.getColor(R.color.DCCellTextColor));
            holder.getView(R.id.rll_item_task_btn).setBackground(UiUtils.getDrawable(R.drawable.btn_purple_task_list_item));
        } else {
            // Reaching the limit counts as done. For example, current 3 with completeLimit 3 shows
            // task_ok and clears the background, while current 2 keeps the purple unfinished
            // button.
            if (taskItem.getCurrent() >= taskItem.getCompleteLimit()) {
                holder.setText(R.id.item_task_btn, UiUtils.getString(R.string.task_ok));
                ((TextView) holder.getView(R.id.item_task_btn)).setTextColor(UiUtils.getColor(R.color.DCCellTextColor));
                holder.getView(R.id.rll_item_task_btn).setBackground(null);
            } else {
                holder.setText(R.id.item_task_btn, UiUtils.getString(R.string.task_unok));
                ((TextView) holder.getView(R.id.item_task_btn)).setTextColor(UiUtils.getColor(R.color.DCCellTextColor));
                holder.getView(R.id.rll_item_task_btn).setBackground(UiUtils.getDrawable(R.drawable.btn_purple_task_list_item));
            }
        }


    }

    private void bindRewards(BaseViewHolder holder, LevelInfo taskItem) {
        ((LinearLayout) holder.getView(R.id.item_lly)).removeAllViews();
        int maxItems = 4;
        int count = 0;

        // Each reward with a positive value adds one badge, in the fixed order X, Y, speed,
        // offset, height, ratio, and zero or negative values add nothing. Amounts go through
        // formatTwoDecimals and get a "+" prefix in createRewardView.
        if (taskItem.getX() > 0) {
            LinearLayout view = createRewardView(R.drawable.vv_ico_glodben, NumberFormats.formatTwoDecimals(taskItem.getX()));
            ((LinearLayout) holder.getView(R.id.item_lly)).addView(view);
            count++;
        }

        if (taskItem.getY() > 0) {
            LinearLayout view = createRewardView(R.drawable.vv_ico_glodvalue, NumberFormats.formatTwoDecimals(taskItem.getY()));
            ((LinearLayout) holder.getView(R.id.item_lly)).addView(view);
            count++;
        }

        if (taskItem.getSpeed() > 0) {
            LinearLayout view = createRewardView(R.drawable.vv_ico_proifmoney, NumberFormats.formatTwoDecimals(taskItem.getSpeed()));
            ((LinearLayout) holder.getView(R.id.item_lly)).addView(view);
            count++;
        }

        if (taskItem.getOffset() > 0) {
            LinearLayout view = createRewardView(R.drawable.vv_ico_charm, NumberFormats.formatTwoDecimals(taskItem.getOffset()));
            ((LinearLayout) holder.getView(R.id.item_lly)).addView(view);
            count++;
        }

        // Height and ratio are added only while count is at most maxItems. count rises by one per
        // badge already added, so with all four earlier rewards present count is 4 and this check
        // still passes.
        if (count <= maxItems && taskItem.getHeight() > 0) {
            LinearLayout view = createRewardView(R.drawable.vv_ico_know, NumberFormats.formatTwoDecimals(taskItem.getHeight()));
            ((LinearLayout) holder.getView(R.id.item_lly)).addView(view);
            count++;
        }

        if (count <= maxItems && taskItem.getRatio() > 0) {
            LinearLayout view = createRewardView(R.drawable.vv_ico_wealth, NumberFormats.formatTwoDecimals(taskItem.getRatio()));
            ((LinearLayout) holder.getView(R.id.item_lly)).addView(view);
        }
    }

    private LinearLayout createRewardView(int iconResId, String amount) {
        // Inflated with a null parent, so the layout root's own parameters are not applied; the
        // params built below supply the width and right margin instead.
        LinearLayout rewardView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.item_level_task_num, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so this gap is 5 raw pixels, not dp.
        params.setMargins(0, 0, 5, 0);
        rewardView.setLayoutParams(params);

        ImageView icon = (ImageView) rewardView.findViewById(R.id.iv_item_img);
        TextView text = (TextView) rewardView.findViewById(R.id.tv_item_num);
        // The single-float setTextSize is in sp, while the 3 in setPadding is in pixels.
        text.setTextSize(10);
        text.setPadding(3, 0, 0, 0);
        icon.setImageResource(iconResId);
        text.setText("+" + amount);

        return rewardView;
    }

    private void bindClickListeners(BaseViewHolder holder) {
        // These ids must match the ones tested in itemChildClickListener for their clicks to be
        // handled there.
        holder.addOnClickListener(R.id.rll_item_task_btn);
        holder.addOnClickListener(R.id.item_task_ico);
    }


}

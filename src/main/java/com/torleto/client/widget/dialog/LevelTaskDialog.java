/*
 * Shows one of three reward or task popups, chosen by the type passed to the constructor: 1 for a
 * level-up, 2 for a finished task and 3 for the stored task list. The constructor inflates the
 * layout and looks up its views. updateLayoutForType then shows the parts for that type, and
 * bindButtons attaches default click handling. For types 1 and 2, callers then call
 * showLevelUpInfo or showTaskFinishInfo, which fill in rewards, experience and the action button
 * and replace the default button handler. Reward amounts become icon-and-number views split over
 * up to two rows, and that row count plus the experience bar decide the card height. The click
 * handlers close the dialog through cancel, which records task-list closes, stops the experience
 * animation and resumes the TaskDispatcher.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.storage.CallQuotaStore;
import com.torleto.client.task.dispatch.TaskDispatcher;
import com.torleto.client.task.dispatch.TaskSubmitter;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.TextTagContext.TextTagHelper;
import com.torleto.client.model.task.LevelInfo;
import com.torleto.client.model.task.LevelReward;
import com.torleto.client.model.task.TaskReward;
import com.torleto.client.ui.adapter.task.TaskListAdapter;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.widget.ExpProgressBar;
import com.torleto.platform.libs.NumberFormats;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Level / Task Dialog
 */
public class LevelTaskDialog extends BaseDialog {

    private RelativeLayout dialogView, bgLayout, titleLayout, taskListLayout, expLayout, buttonLayout;
    private LinearLayout contentLayout, levelUpHintLayout, itemGroup1, itemGroup2;
    private TextView titleView, finishTaskText, levelUpHintText, levelUpText, buttonText;
    private ImageView closeButton;

    private RecyclerView recyclerView;
    /**
     * Backing list handed to the task adapter; item-click positions index straight into it, so it
     * must remain the same list object the adapter displays.
     */
    private List<LevelInfo> taskList = new ArrayList<>();
    private TaskListAdapter taskAdapter;

    private ExpProgressBar expProgressBar;
    /**
     * Kept to inflate reward views, build the list's layout manager and route reward links.
     */
    private Context ownerContext;

    /**
     * Only 1, 2 and 3 get a layout branch; any other value leaves the inflated layout untouched,
     * and only 3 makes cancel bump the stored task-dialog count.
     */
    private int dialogType;

    public LevelTaskDialog(Context context, int type) {
        super(context);
        this.ownerContext = context;
        this.dialogType = type;
        // With a null context no views are inflated or looked up.
        if (dialogView == null && context != null) {
            dialogView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_level_task, null);

            this.bgLayout = (RelativeLayout) dialogView.findViewById(R.id.layout_bg);
            this.contentLayout = (LinearLayout) dialogView.findViewById(R.id.layout_content);
            this.titleLayout = (RelativeLayout) dialogView.findViewById(R.id.layout_title);
            this.titleView = (TextView) dialogView.findViewById(R.id.tv_title);

            this.finishTaskText = (TextView) dialogView.findViewById(R.id.tv_task_finish);

            this.levelUpHintLayout = (LinearLayout) dialogView.findViewById(R.id.layout_level_up_hint);
            this.levelUpHintText = (TextView) dialogView.findViewById(R.id.tv_level_up_hint);
            this.levelUpText = (TextView) dialogView.findViewById(R.id.tv_level_up);

            this.itemGroup1 = (LinearLayout) dialogView.findViewById(R.id.lly_item_group_1);
            this.itemGroup2 = (LinearLayout) dialogView.findViewById(R.id.lly_item_group_2);

            this.expLayout = (RelativeLayout) dialogView.findViewById(R.id.rll_exp);
            this.expProgressBar = (ExpProgressBar) dialogView.findViewById(R.id.epb_exp_bar);

            this.buttonLayout = (RelativeLayout) dialogView.findViewById(R.id.layout_btn);
            this.buttonText = (TextView) dialogView.findViewById(R.id.tv_btn);

            this.closeButton = (ImageView) dialogView.findViewById(R.id.btn_close);
        }

        // Both calls read the views found above, so they must run after the lookups.
        updateLayoutForType();
        bindButtons();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content fills the dialog's width and wraps its height.
        super.setContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void show() {
        // Set before super.show so a tap outside never closes this dialog. Once it is showing, the
        // inherited window is stretched to full width, wraps its height and is centred vertically.
        setCanceledOnTouchOutside(false);
        super.show();

        WindowManager.LayoutParams layoutParams = window.getAttributes();

        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        window.setAttributes(layoutParams);
    }

    private void updateLayoutForType() {

        // Each type reveals its own title, hint or list section and button text.
        switch (dialogType) {
            case 1:
                titleView.setText(UiUtils.getString(R.string.task_level_up_la));
                levelUpHintLayout.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.VISIBLE);
                buttonText.setText(UiUtils.getString(R.string.level_up_commit));

                break;

            case 2:
                titleView.setText(UiUtils.getString(R.string.task_complete));

                finishTaskText.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.VISIBLE);
                buttonText.setText(UiUtils.getString(R.string.task_more));
                break;

            case 3:
                // The task list views are looked up only here, so recyclerView stays null for
                // types 1 and 2, and loadTasks and setupAdapter are reached only from this branch.
                taskListLayout = (RelativeLayout) dialogView.findViewById(R.id.layout_task_list);
                recyclerView = dialogView.findViewById(R.id.m_recycler_view);
                recyclerView.setLayoutManager(new LinearLayoutManager(ownerContext));

                titleView.setText(UiUtils.getString(R.string.my_task));

                taskListLayout.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);

                // One LayoutParams object is shared by bgLayout and contentLayout, so the
                // background and the content get the same 300x320 dp box, centred horizontally
                // with a 15 dp top margin.
                RelativeLayout.LayoutParams relParams =
                        new RelativeLayout.LayoutParams(
                                ScreenAdapter.dpToPxInt(300),
                                ScreenAdapter.dpToPxInt(320)
                        );
                relParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                relParams.setMargins(0, ScreenAdapter.dpToPxInt(15), 0, 0);

                bgLayout.setLayoutParams(relParams);
                contentLayout.setLayoutParams(relParams);

                loadTasks();
                break;
        }
    }

    /**
     * The first call creates the adapter over taskList and attaches it; later calls only refresh
     * it. The child-click listener is set again on every call.
     */
    private void setupAdapter() {
        if (taskAdapter == null) {
            taskAdapter = new TaskListAdapter(0, taskList);
            recyclerView.setAdapter(taskAdapter);
        } else {
            taskAdapter.notifyDataSetChanged();
        }
        taskAdapter.setOnItemChildClickListener(itemChildClickListener);
    }

    /**
     * Appends the stored tasks without clearing taskList first, then binds or refreshes the
     * adapter.
     */
    private void loadTasks() {
        taskList.addAll(CallQuotaStore.getTaskList());
        setupAdapter();
    }

    BaseQuickAdapter.OnItemChildClickListener itemChildClickListener = new BaseQuickAdapter.OnItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            switch (view.getId()) {
                case R.id.rll_item_task_btn:
                    // A task whose label is empty does nothing and leaves the dialog open.
                    // Otherwise the label is turned into a link, routed, and the dialog closes.
                    if (!StringUtils.isEmptySafe(taskList.get(position).getLabel())) {
                        DeepLinkRouter.handleLinkFull(getContext(), TextTagHelper.buildBaseUrl(taskList.get(position).getLabel()),
                                true, true, null);
                        LevelTaskDialog.this.cancel();
                    }
                    break;

                // The task icon opens the routine-task screen and closes the dialog.
                case R.id.item_task_ico:
                    DeepLinkRouter.navigate(getContext(), ServerTag.open_user_routine_task, null);
                    LevelTaskDialog.this.cancel();
                    break;
            }
        }
    };

    /**
     * These are default handlers only. showLevelUpInfo and showTaskFinishInfo later replace the
     * listener on buttonLayout.
     */
    private void bindButtons() {

        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.layout_btn:
                        cancel();
                        break;

                    case R.id.btn_close:
                        cancel();
                        break;

                    // In the task-list type a title tap navigates to the routine-task screen but
                    // leaves the dialog open; in other types it does nothing.
                    case R.id.layout_title:
                        if (dialogType == 3) {
                            DeepLinkRouter.navigate(getContext(), ServerTag.open_user_routine_task, null);
                        }
                        break;

                    default:
                        break;
                }
            }
        };

        buttonLayout.setOnClickListener(onClickListener);
        closeButton.setOnClickListener(onClickListener);
        titleLayout.setOnClickListener(onClickListener);
    }

    /**
     * A null reward returns before anything is shown. Otherwise it fills the level text, adds the
     * reward views, optionally shows the experience bar, sizes the card and sets up the action
     * button.
     */
    public void showLevelUpInfo(LevelReward info) {
        if (info == null) {
            return;
        }

        levelUpText.setText(String.valueOf(info.level));
        levelUpHintText.setText(UiUtils.formatString(R.string.level_up_level_hint, info.level));

        RelativeLayout.LayoutParams relParams;

        // vis is the number of positive reward amounts, from 0 to 6; four or more means a second
        // reward row.
        int vis = addRewardViews(info.goldBean, info.goldValue, info.profitMoney, info.charmValue, info.knowValue, info.activeValue);

        // The experience row appears only when all three experience values are positive. Card
        // heights: 290 or 330 dp with the bar and 270 or 310 dp without, for one or two reward
        // rows. For example, with the bar and two rewards the height is 290 dp.
        if (info.expValue > 0 && info.nextExpValue > 0 && info.thisExpValue > 0) {
            expLayout.setVisibility(View.VISIBLE);
            expProgressBar.updateExp((int) info.nextExpValue, info.thisExpValue, info.expValue);

            if (vis < 4) {
                relParams =
                        new RelativeLayout.LayoutParams(
                                ScreenAdapter.dpToPxInt(300),
                                ScreenAdapter.dpToPxInt(290)
                        );
            } else {
                relParams =
                        new RelativeLayout.LayoutParams(
                                ScreenAdapter.dpToPxInt(300),
                                ScreenAdapter.dpToPxInt(330)
                        );
            }
        } else {
            if (vis < 4) {
                relParams =
                        new RelativeLayout.LayoutParams(
                                ScreenAdapter.dpToPxInt(300),
                                ScreenAdapter.dpToPxInt(270)
                        );
            } else {
                relParams =
                        new RelativeLayout.LayoutParams(
                                ScreenAdapter.dpToPxInt(300),
                                ScreenAdapter.dpToPxInt(310)
                        );
            }
        }
        relParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relParams.setMargins(ScreenAdapter.dpToPxInt(30), ScreenAdapter.dpToPxInt(15), ScreenAdapter.dpToPxInt(30), 0);

        bgLayout.setLayoutParams(relParams);
        contentLayout.setLayoutParams(relParams);

        // With a link, the button shows btnName and routes the link without closing the dialog,
        // and the close button is revealed so the user can still leave. Without a link, the button
        // just closes.
        if (!StringUtils.isEmptySafe(info.link)) {
            buttonText.setText(info.btnName);

            buttonLayout.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            DeepLinkRouter.handleLinkFull(ownerContext, TextTagHelper.buildBaseUrl(info.link),
                                    true, true, null);
                        }
                    });

            closeButton.setVisibility(View.VISIBLE);
        } else {
            buttonLayout.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            cancel();
                        }
                    });
        }
    }

    /**
     * Mirrors showLevelUpInfo for a finished task, with smaller card heights and different button
     * behaviour.
     */
    public void showTaskFinishInfo(TaskReward info) {
        if (info == null) {
            return;
        }

        finishTaskText.setText(UiUtils.formatString(R.string.task_finish_hint, info.taskName));
        RelativeLayout.LayoutParams relParams;

        int vis = addRewardViews(info.goldBean, info.goldValue, info.profitValue, info.charmValue, info.knowValue, info.activeValue);

        // Heights here are 240 or 290 dp with the experience bar and 230 or 260 dp without it. For
        // example, no bar and five rewards give 260 dp.
        if (info.expValue > 0 && info.nextExpValue > 0 && info.thisExpValue > 0) {
            expLayout.setVisibility(View.VISIBLE);
            expProgressBar.updateExp((int) info.nextExpValue, info.thisExpValue, info.expValue);

            if (vis < 4) {
                relParams =
                        new RelativeLayout.LayoutParams(
                                ScreenAdapter.dpToPxInt(300),
                                ScreenAdapter.dpToPxInt(240)
                        );
            } else {
                relParams =
                        new RelativeLayout.LayoutParams(
                                ScreenAdapter.dpToPxInt(300),
                                ScreenAdapter.dpToPxInt(290)
                        );
            }
        } else {
            if (vis < 4) {
                relParams =
                        new RelativeLayout.LayoutParams(
                                ScreenAdapter.dpToPxInt(300),
                                ScreenAdapter.dpToPxInt(230)
                        );
            } else {
                relParams =
                        new RelativeLayout.LayoutParams(
                                ScreenAdapter.dpToPxInt(300),
                                ScreenAdapter.dpToPxInt(260)
                        );
            }
        }

        relParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relParams.setMargins(ScreenAdapter.dpToPxInt(30), ScreenAdapter.dpToPxInt(15), ScreenAdapter.dpToPxInt(30), 0);

        bgLayout.setLayoutParams(relParams);
        contentLayout.setLayoutParams(relParams);

        // Unlike the level-up case, following the link also closes the dialog.
        if (!StringUtils.isEmptySafe(info.tagLink)) {
            buttonText.setText(info.btnName);

            buttonLayout.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            DeepLinkRouter.handleLinkFull(ownerContext, TextTagHelper.buildBaseUrl(info.tagLink),
                                    true, true, null);

                            LevelTaskDialog.this.cancel();
                        }
                    });
        } else {
            // Without a link, the button submits through TaskSubmitter with these fixed arguments
            // and then closes.
            buttonLayout.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            TaskSubmitter.submitTask(2, null, false, true);

                            LevelTaskDialog.this.cancel();
                        }
                    });
        }

        // The close button is shown whichever button branch ran.
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Adds one view per positive amount and returns how many were added. Views are appended to the
     * groups and earlier ones are never removed.
     */
    private int addRewardViews(float itemGoldBean, float itemGoldValue, float itemProfitMoney, float itemCharmValue, float itemKnowValue, float itemActiveValue) {
        int index = 0;

        // The first row is revealed if any amount is positive, because every set of rewards begins
        // there.
        if (itemGoldBean > 0 || itemGoldValue > 0 || itemProfitMoney > 0 || itemCharmValue > 0 || itemKnowValue > 0 || itemActiveValue > 0) {
            itemGroup1.setVisibility(View.VISIBLE);
        }

        // The first three kinds always land in group 1, so by the time charm is checked, index is
        // at most 3.
        if (itemGoldBean > 0) {
            LinearLayout itemGoldBeanLayout = createRewardView(R.drawable.vv_ico_glodben, itemGoldBean);
            itemGroup1.addView(itemGoldBeanLayout);
            index++;
        }

        if (itemGoldValue > 0) {
            LinearLayout itemGotValueLayout = createRewardView(R.drawable.vv_ico_glodvalue, itemGoldValue);
            itemGroup1.addView(itemGotValueLayout);
            index++;
        }

        if (itemProfitMoney > 0) {
            LinearLayout itemProfitMoneyLayout = createRewardView(R.drawable.vv_ico_proifmoney, itemProfitMoney);
            itemGroup1.addView(itemProfitMoneyLayout);
            index++;
        }

        // index is raised before placement, so an item goes to group 2 once it is the fourth or
        // later. Example: bean, charm, know and active positive give indexes 1, 2, 3 and 4, so
        // only active moves to row 2 and the method returns 4.
        if (itemCharmValue > 0) {
            index++;
            LinearLayout itemCharmValueLayout = createRewardView(R.drawable.vv_ico_charm, itemCharmValue);
            if (index > 3) {
                itemGroup2.setVisibility(View.VISIBLE);
                itemGroup2.addView(itemCharmValueLayout);
            } else {
                itemGroup1.addView(itemCharmValueLayout);
            }
        }

        if (itemKnowValue > 0) {
            index++;
            LinearLayout itemKnowValueLayout = createRewardView(R.drawable.vv_ico_know, itemKnowValue);
            if (index > 3) {
                itemGroup2.setVisibility(View.VISIBLE);
                itemGroup2.addView(itemKnowValueLayout);
            } else {
                itemGroup1.addView(itemKnowValueLayout);
            }
        }

        if (itemActiveValue > 0) {
            index++;
            LinearLayout itemActiveValueLayout = createRewardView(R.drawable.vv_ico_wealth, itemActiveValue);
            if (index > 3) {
                itemGroup2.setVisibility(View.VISIBLE);
                itemGroup2.addView(itemActiveValueLayout);
            } else {
                itemGroup1.addView(itemActiveValueLayout);
            }
        }

        return index;
    }

    private LinearLayout createRewardView(int icoId, double value) {
        // Inflated without a parent, so the view's layout params are set explicitly: wrap content
        // with 10 dp on each side.
        LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(ownerContext).inflate(R.layout.item_level_task_num, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(ScreenAdapter.dpToPxInt(10), 0, ScreenAdapter.dpToPxInt(10), 0);
        itemLayout.setLayoutParams(params);

        ImageView ico = (ImageView) itemLayout.findViewById(R.id.iv_item_img);
        TextView num = (TextView) itemLayout.findViewById(R.id.tv_item_num);
        // This padding is 6 raw pixels, not converted from dp.
        num.setPadding(6, 0, 0, 0);
        ico.setImageResource(icoId);
        // The float amount is widened to double and shown with a plus sign, formatted by
        // NumberFormats.formatTwoDecimals.
        num.setText("+" + NumberFormats.formatTwoDecimals(value));
        return itemLayout;
    }

    @Override
    public void cancel() {
        if (dialogType == 3) {
            // Only closing the task-list type increases the stored count, by one on each cancel
            // call.
            int taskCount = CallQuotaStore.getTaskDialogCount() + 1;
            CallQuotaStore.setTaskDialogCount(taskCount);
        }

        if (expProgressBar != null) {
            // expProgressBar is null only when the constructor had no context.
            expProgressBar.stopAnimation();
        }

        // The dispatcher is resumed before the base cancel runs, on every close that goes through
        // cancel.
        TaskDispatcher.getInstance().resume();
        super.cancel();
    }
}

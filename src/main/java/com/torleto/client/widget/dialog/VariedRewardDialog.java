/*
 * Shows a reward dialog that lists one or more task rewards, either as a single detailed row or as
 * a RecyclerView list. The constructor inflates the layout and binds one shared click listener. A
 * caller then fills the shared rewardItems list through showRewardInfo (from a RewardBox) or
 * showRewardSummary (from a TaskReward), and each sets the title, text and buttons. When the box
 * status or summary animation equals 1, an open layout appears first. Tapping its button posts
 * message 0 to the handler, which plays three flips in a row before message 1 reveals the main
 * content. Cancelling resumes the TaskDispatcher singleton.
 */
package com.torleto.client.widget.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.raldedor.packet.R;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.model.task.RewardBox;
import com.torleto.client.model.task.RewardItem;
import com.torleto.client.model.task.TaskReward;
import com.torleto.client.task.dispatch.TaskDispatcher;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.LinkTagHandler;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.TextTagContext.TextTagHelper;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.face.FaceImageGetter;
import com.torleto.client.tools.face.FaceType;
import com.torleto.client.ui.adapter.dialog.DialogVariedRewardAdapter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class VariedRewardDialog extends BaseDialog {
    /**
     * Stays null when the constructor receives a null context, because the view setup is skipped
     * in that case.
     */
    private Context dialogContext;
    /**
     * Field initializers run before the constructor body, so this is still null when the
     * constructor checks it; that check effectively tests only the context.
     */
    private RelativeLayout rootView = null;
    // 左按钮
    private RelativeLayout buttonLayout;
    // 右按钮
    private RelativeLayout secondaryButtonLayout;

    private TextView titleText;
    private TextView secondaryTitleText;
    private TextView contentText;
    private TextView buttonText;
    private TextView secondaryButtonText;

    private LinearLayout mainLayout;
    private RelativeLayout topLayout;
    private RelativeLayout openLayout;

    private ImageView closeButton;
    private RelativeLayout openButton;
    private RecyclerView recyclerView;
    private LinearLayout taskLayout;
    private TextView taskNameText;
    private TextView taskDescText;
    private ImageView taskIcon;

    /**
     * Read by the click listener for the left button. Only showRewardInfo assigns it, so after
     * showRewardSummary alone it stays null and the left button opens the routine task page
     * instead.
     */
    private String actionLink;
    /**
     * Read by the right button; when it is empty, a click on that button does nothing.
     */
    private String secondaryLink;
    /**
     * Created on the first list display and bound to rewardItems itself, so later additions appear
     * after notifyDataSetChanged.
     */
    DialogVariedRewardAdapter rewardAdapter;
    /**
     * Both show methods append to this list and nothing clears it, so calling them again on the
     * same dialog adds to the earlier items.
     */
    private List<RewardItem> rewardItems = new ArrayList<>();
    /**
     * Set to null in cancel, so text rendering after cancellation gets a null tag handler.
     */
    private LinkTagHandler textTagBuilder = null;
    FaceImageGetter faceDrawable = null;

    /**
     * Counts completed flips of the open button and is never reset; the third completed flip
     * triggers the reveal.
     */
    private int flipCount = 0;

    public VariedRewardDialog(Context context) {
        super(context);
        if (rootView == null && context != null) {
            this.dialogContext = context;
            rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_varied_reward, null);
            buttonLayout = rootView.findViewById(R.id.layout_btn);
            secondaryButtonLayout = rootView.findViewById(R.id.layout_btn2);

            titleText = rootView.findViewById(R.id.tv_title);
            secondaryTitleText = rootView.findViewById(R.id.tv_title2);
            contentText = rootView.findViewById(R.id.tv_content);
            buttonText = rootView.findViewById(R.id.tv_btn);
            secondaryButtonText = rootView.findViewById(R.id.tv_btn2);

            mainLayout = rootView.findViewById(R.id.layout_main);
            closeButton = rootView.findViewById(R.id.btn_close);
            topLayout = rootView.findViewById(R.id.layout_top);
            openLayout = rootView.findViewById(R.id.layout_open);
            openButton = rootView.findViewById(R.id.btn_open);
            recyclerView = rootView.findViewById(R.id.m_recycler_view);
            // The layout manager is set here, before any adapter is attached in updateRewardList.
            recyclerView.setLayoutManager(new LinearLayoutManager(dialogContext));

            taskLayout = rootView.findViewById(R.id.layout_task_content);
            taskIcon = rootView.findViewById(R.id.iv_ico);
            taskNameText = rootView.findViewById(R.id.tv_complete_task_name);
            taskDescText = rootView.findViewById(R.id.tv_complete_task_content);
        }
        // Must run after dialogContext is assigned above, because the tag handler is built from
        // it.
        initTextTagBuilder();
        bindClickListeners();
    }

    private void initTextTagBuilder() {
        textTagBuilder = new LinkTagHandler(dialogContext);
        // 默认标签显示白色
        textTagBuilder.setTagColor(ServerTag.NONE, UiUtils.getColor(R.color.white));
    }

    private void bindClickListeners() {
        // One listener serves all four clickable views and dispatches on the view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_close) {
                    cancel();
                } else if (id == R.id.btn_open) {
                    // Posting message 0 starts the flip chain through the handler instead of
                    // animating directly, so later flips and the final reveal go through the same
                    // message path.
                    handler.sendMessage(handler.obtainMessage(0));
                } else if (id == R.id.layout_btn) {
                    // 有链接时按链接跳转，否则打开日常任务
                    if (!StringUtils.isEmptySafe(actionLink)) {
                        // Both buttons build a full URL from the stored tag link and route it; the
                        // dialog is not cancelled here.
                        DeepLinkRouter.handleLinkFull(getContext(), TextTagHelper.buildBaseUrl(actionLink), true, true, null);
                    } else {
                        DeepLinkRouter.navigate(dialogContext, ServerTag.open_user_routine_task, null);
                    }
                } else if (id == R.id.layout_btn2) {
                    if (!StringUtils.isEmptySafe(secondaryLink)) {
                        DeepLinkRouter.handleLinkFull(getContext(), TextTagHelper.buildBaseUrl(secondaryLink), true, true, null);
                    }
                }
            }
        };
        closeButton.setOnClickListener(clickListener);
        buttonLayout.setOnClickListener(clickListener);
        secondaryButtonLayout.setOnClickListener(clickListener);
        openButton.setOnClickListener(clickListener);
    }

    /**
     * Events from the reward adapter: code 1 cancels the dialog, and any other code is ignored.
     */
    IntEventCallback adapterListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int what, Object data) {
            switch (what) {
                case 1:
                    cancel();
                    break;
            }
        }
    };

    private void updateRewardList() {
        // The first call attaches a new adapter; later calls only refresh it, since it already
        // holds this same list.
        if (rewardAdapter == null) {
            rewardAdapter = new DialogVariedRewardAdapter(0, rewardItems);
            rewardAdapter.setListener(adapterListener);
            recyclerView.setAdapter(rewardAdapter);
        } else {
            rewardAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 展示任务奖励，单条奖励复用布局，多条以列表展示
     */
    public void showRewardInfo(RewardBox reward) {
        // Appended before the branch below, so a single-item box shows the first accumulated item,
        // which is the box's own item only on a fresh dialog.
        rewardItems.addAll(reward.rewardItems);

        // The choice uses the box's item count, not the accumulated list size. With zero items and
        // an empty list, get(0) throws IndexOutOfBoundsException, so at least one item is
        // required.
        if (reward.rewardItems.size() > 1) {
            // 超过一个就展示列表
            updateRewardList();
            taskLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            // 隐藏列表，复用之前的布局，展示单条
            showRewardItem(rewardItems.get(0));
            taskLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        // An empty title leaves both title views with the layout's default text.
        if (!StringUtils.isEmptySafe(reward.title)) {
            titleText.setText(reward.title);
            secondaryTitleText.setText(reward.title);
        }
        // A non-empty remark is rendered with face images and link tags; visibility is not reset
        // to visible in that branch.
        if (StringUtils.isEmptySafe(reward.remark)) {
            contentText.setVisibility(View.GONE);
        } else {
            FaceHelper.setFaceTextByGroup(null, contentText, reward.remark, getFaceDrawable(FaceType.DefaultFace), textTagBuilder);
        }

        // The link is stored even when the button is hidden, but a hidden button cannot be
        // clicked.
        actionLink = reward.tagLink1;
        if (StringUtils.isEmptySafe(reward.btnName1)) {
            buttonLayout.setVisibility(View.GONE);
        } else {
            buttonText.setText(reward.btnName1);
        }

        secondaryLink = reward.tagLink2;
        // Unlike the first button, this one is explicitly made visible again when it has a name.
        if (StringUtils.isEmptySafe(reward.btnName2)) {
            secondaryButtonLayout.setVisibility(View.GONE);
        } else {
            secondaryButtonText.setText(reward.btnName2);
            secondaryButtonLayout.setVisibility(View.VISIBLE);
        }

        // Status 1 shows the unopened state. The main and top layouts become INVISIBLE, not GONE,
        // so they keep their size while the open layout covers them.
        if (reward.status == 1) {
            openLayout.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.INVISIBLE);
            topLayout.setVisibility(View.INVISIBLE);
        } else {
            openLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds reward rows from the totals: one row each for a positive gold bean, gold value and
     * profit amount, plus one combined row for the four other values. For example, goldBean 10 and
     * expValue 5 give two rows, so the list is shown.
     */
    public void showRewardSummary(TaskReward reward) {
        if (reward.goldBean > 0) {
            RewardItem gold =new RewardItem();
            gold.setGoldBeanValue(reward.goldBean);
            rewardItems.add(gold);
        }
        if (reward.goldValue > 0) {
            RewardItem values = new RewardItem();
            values.setGoldValueAmount(reward.goldValue);
            rewardItems.add(values);
        }
        if (reward.profitValue > 0) {
            RewardItem profits = new RewardItem();
            profits.setProfitAmount(reward.profitValue);
            rewardItems.add(profits);
        }
        // The four values are packed into one item's goldBean, goldValue, profitValue and unused
        // fields rather than getting separate rows.
        if (reward.expValue > 0 || reward.charmValue > 0 || reward.wealthValue > 0 || reward.knowValue > 0) {
            RewardItem rewardItem = new RewardItem();
            rewardItem.goldBean = reward.expValue;
            rewardItem.goldValue = reward.charmValue;
            rewardItem.profitValue = reward.wealthValue;
            rewardItem.unused = reward.knowValue;
            rewardItems.add(rewardItem);
        }

        // Here the accumulated size decides. If every value is zero and the list was empty, get(0)
        // throws, so at least one positive value is required.
        if (rewardItems.size() > 1) {
            // 超过一个就展示列表
            updateRewardList();
            taskLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            // 隐藏列表，复用之前的布局，展示单条
            showRewardItem(rewardItems.get(0));
            taskLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // The title is always the fixed reward string, whatever the task is.
        titleText.setText(R.string.red_envelopes_reward);
        secondaryTitleText.setText(R.string.red_envelopes_reward);
        if (StringUtils.isEmptySafe(reward.taskName)) {
            contentText.setVisibility(View.GONE);
        } else {
            FaceHelper.setFaceTextWithOptions(contentText, UiUtils.formatString(R.string.task_finish_hint2, reward.taskName), getFaceDrawable(FaceType.DefaultFace), textTagBuilder);
        }

        // Animation flag 1 starts in the unopened state, the same way status 1 does in
        // showRewardInfo.
        if (reward.animation == 1) {
            openLayout.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.INVISIBLE);
            topLayout.setVisibility(View.INVISIBLE);
        } else {
            openLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks profit, then VIP grade, then gold bean, then gold value, and only the first positive
     * one is shown. An item with both profit 5 and gold bean 3 displays as a profit reward. Each
     * branch uses the item's own title when it is non-empty, otherwise a formatted default.
     */
    private void showRewardItem(RewardItem reward) {
        if (reward.getProfitAmount() > 0) {
            // 收益奖励
            showRewardItemDetail(reward, 0);
            taskIcon.setImageResource(R.drawable.vv_ico_proifmoney);
            if (StringUtils.isEmptySafe(reward.getTitle())) {
                FaceHelper.setFaceTextWithOptions(taskNameText, UiUtils.formatString(R.string.task_profit_value_title, reward.getProfitAmount()), getFaceDrawable(FaceType.DefaultFace), textTagBuilder);
            } else {
                FaceHelper.setFaceTextWithOptions(taskNameText, reward.getTitle(), getFaceDrawable(FaceType.DefaultFace), textTagBuilder);
            }
        } else if (reward.getVipGrade() > 0) {
            // 显示vip名称，需要显示详情（有效期信息）
            showRewardItemDetail(reward, 1);
            taskIcon.setImageResource(VipHelper.getVipBackground(reward.getVipGrade()));
            if (StringUtils.isEmptySafe(reward.getTitle())) {
                FaceHelper.setFaceTextWithOptions(taskNameText, VipHelper.getGradeName(reward.getVipGrade(), true), getFaceDrawable(FaceType.DefaultFace), textTagBuilder);
            } else {
                FaceHelper.setFaceTextWithOptions(taskNameText, reward.getTitle(), getFaceDrawable(FaceType.DefaultFace), textTagBuilder);
            }
        } else if (reward.getGoldBeanValue() > 0) {
            // 金豆数量
            showRewardItemDetail(reward, 0);
            taskIcon.setImageResource(R.drawable.vv_ico_glodben);
            if (StringUtils.isEmptySafe(reward.getTitle())) {
                FaceHelper.setFaceTextWithOptions(taskNameText, UiUtils.formatString(R.string.task_gold_bean_title, reward.getGoldBeanValue()), getFaceDrawable(FaceType.DefaultFace), textTagBuilder);
            } else {
                FaceHelper.setFaceTextWithOptions(taskNameText, reward.getTitle(), getFaceDrawable(FaceType.DefaultFace), textTagBuilder);
            }
        } else if (reward.getGoldValueAmount() > 0) {
            // 金币值
            showRewardItemDetail(reward, 0);
            taskIcon.setImageResource(R.drawable.ico_packet_flow);
            if (StringUtils.isEmptySafe(reward.getTitle())) {
                FaceHelper.setFaceTextWithOptions(taskNameText, UiUtils.formatString(R.string.task_gold_value_title, reward.getGoldValueAmount()), getFaceDrawable(FaceType.DefaultFace), textTagBuilder);
            } else {
                FaceHelper.setFaceTextWithOptions(taskNameText, reward.getTitle(), getFaceDrawable(FaceType.DefaultFace), textTagBuilder);
            }
        } else {
            showRewardItemDetail(reward, 0);
            // The fallback loads the icon from getContent with a default placeholder and uses
            // getTitle even when it is empty.
            ImageLoaderUtil.loadPlaceholderImage(getContext(), taskIcon, reward.getContent(), R.drawable.btn_task_default_ico);
            FaceHelper.setFaceTextWithOptions(taskNameText, reward.getTitle(), getFaceDrawable(FaceType.DefaultFace), textTagBuilder);
        }
    }

    /**
     * A non-empty getIcoUrl value is rendered as text in the description, not loaded as an image.
     * Without it, mode 1 shows the validity days and any other mode hides the description.
     */
    private void showRewardItemDetail(RewardItem reward, int modelType) {
        if (StringUtils.isEmptySafe(reward.getIcoUrl())) {
            if (modelType == 1) {
                FaceHelper.setFaceTextWithOptions(taskDescText, UiUtils.formatString(R.string.task_vip_term_of_validity, reward.getDay()), getFaceDrawable(FaceType.DefaultFace), textTagBuilder);
                taskDescText.setVisibility(View.VISIBLE);
            } else {
                taskDescText.setVisibility(View.GONE);
            }
        } else {
            FaceHelper.setFaceTextWithOptions(taskDescText, reward.getIcoUrl(), getFaceDrawable(FaceType.DefaultFace), textTagBuilder);
            taskDescText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Produces the same visibility as the non-animated case in the show methods.
     */
    private void showMainLayout() {
        openLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
        topLayout.setVisibility(View.VISIBLE);
    }

    private void playFlipAnimation() {
        // Each call builds a new 0 to 180 degree Y rotation lasting 500 ms, so every flip starts
        // again from 0. Three chained flips take about 1.5 s before the reveal.
        ObjectAnimator flip = ObjectAnimator.ofFloat(openButton, "rotationY", 0f, 180f);
        flip.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                flipCount++;
                // After flips 1 and 2 the count is below 3 and another flip is posted; after flip
                // 3, message 1 shows the main layout.
                if (flipCount < 3) {
                    handler.sendMessage(handler.obtainMessage(0));
                } else {
                    handler.sendMessage(handler.obtainMessage(1));
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        flip.setDuration(500).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the view inflated in the constructor: full width, height wrapping its content.
        super.setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void show() {
        setCanceledOnTouchOutside(false);
        super.show();
        // The width is applied after super.show, once the window is being shown, so the dialog
        // spans ScreenAdapter.screenWidth.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ScreenAdapter.screenWidth;
        getWindow().setAttributes(params);
    }

    @Override
    public void cancel() {
        super.cancel();
        textTagBuilder = null;
        // Cancelling by any route, including adapter event 1 and the close button, resumes the
        // task dispatcher.
        TaskDispatcher.getInstance().resume();
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the dialog. Message 0 runs a flip and message 1 reveals the content. Calling super
     * afterwards keeps normal handleMessage dispatch.
     */
    Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    playFlipAnimation();
                    break;

                case 1:
                    showMainLayout();
                    break;
            }
            super.dispatchMessage(msg);
        }
    };

    /**
     * Lazily creates one shared getter and resets its large size to 25 by 25 on every call.
     */
    FaceImageGetter getFaceDrawable(FaceType faceType) {
        if (faceDrawable == null) {
            faceDrawable = new FaceImageGetter(false);
        }
        faceDrawable.setLargeSize(25, 25);
        return faceDrawable;
    }

}

/*
 * Shows a short-lived notice that a task was completed, with at most three reward icons and
 * amounts. setTaskData must run before show() because it adds the reward views to the layout.
 * show() places the window near the top and posts a message that cancels the dialog after 3
 * seconds. Every cancel resumes the TaskDispatcher before closing.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.task.TaskReward;
import com.torleto.client.task.dispatch.TaskDispatcher;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.libs.NumberFormats;
import com.torleto.platform.tools.UiUtils;

public class TaskCompleteDialog extends BaseDialog {
    private LinearLayout rootView = null;
    private Context dialogContext;
    private LinearLayout itemGroup;
    private TextView titleView;
    public TaskCompleteDialog(Context context) {
        super(context);
        if (rootView == null && context != null) {
            this.dialogContext = context;
            this.rootView = (LinearLayout) LayoutInflater.from(this.dialogContext).inflate(R.layout.dialog_complete_common_task, null);
            this.itemGroup = (LinearLayout) this.rootView.findViewById(R.id.lly_item_group);
            this.titleView = (TextView) this.rootView.findViewById(R.id.tv_complete_task_name);
        }
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content width is the popup width computed below, with height wrapping the content.
        super.setContentView(this.rootView, new ViewGroup.LayoutParams(this.getPopupWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    int getPopupWidth() {
        // Four fifths of the screen width: a 1080 px screen gives 1080 - 216 = 864.
        return ScreenAdapter.screenWidth  - ScreenAdapter.screenWidth / 5;
    }
    public void show() {
        WindowManager.LayoutParams attributes = this.window.getAttributes();
        attributes.alpha = 1.0f;
        attributes.gravity = Gravity.TOP;
        // The window sits one seventh of the screen height below the top, e.g. 274 px on a 1920 px
        // screen.
        attributes.y = ScreenAdapter.screenHeight/7;
        setWindowParams(attributes);
        // Outside touches do not close the dialog; the 3-second timer does.
        setCanceledOnTouchOutside(false);
        this.window.setWindowAnimations(R.style.RILODialogAnimation);
        super.show();
        // The message with what = 1 is the one the handler below turns into cancel().
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the dialog; what = 1 cancels before normal dispatch continues.
     */
    Handler handler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            if(msg.what==1){
                 cancel();
            }
            super.dispatchMessage(msg);
        }
    };

    public void setTaskData(TaskReward taskReward) {
        // A null reward leaves the title and reward row unchanged.
        if (taskReward != null) {
            this.titleView.setText(UiUtils.formatString(R.string.task_finish_hint2, new Object[]{taskReward.taskName}));
            addRewards(taskReward.goldBean, taskReward.goldValue, taskReward.profitValue, taskReward.charmValue, taskReward.knowValue, taskReward.wealthValue);
        }
    }

    /**
     * The first three currencies are added whenever positive; charm, know and wealth are added
     * only while the count stays at or under three, and return skips any remaining ones. Example:
     * if gold bean, gold value and profit are positive, num is 3 and a positive charm returns at
     * once. So at most three items ever appear.
     */
    private void addRewards(float priceGoodvalues, float moneyGoodvalues, float priceMoney, float priceCharm, float priceKnow, float priceWealth) {
        int num = 0;
        // The reward row becomes visible only if some amount is positive; otherwise its visibility
        // stays as the layout set it.
        if (priceGoodvalues > 0 || moneyGoodvalues > 0 || priceMoney > 0 || priceCharm > 0 || priceKnow > 0 || priceWealth > 0) {
            itemGroup.setVisibility(View.VISIBLE);
        }
        if (priceGoodvalues > 0) {
            LinearLayout item = createRewardItem(R.drawable.vv_ico_glodben, priceGoodvalues);
            this.itemGroup.addView(item);
            num++;
        }
        if (moneyGoodvalues > 0) {
            LinearLayout item = createRewardItem(R.drawable.vv_ico_glodvalue, moneyGoodvalues);
            this.itemGroup.addView(item);
            num++;
        }
        if (priceMoney > 0) {
            LinearLayout item = createRewardItem(R.drawable.vv_ico_proifmoney, priceMoney);
            this.itemGroup.addView(item);
            num++;
        }

        if (priceCharm > 0) {
            LinearLayout item = createRewardItem(R.drawable.vv_ico_charm, priceCharm);
            // The item is built before this check and simply discarded when it would be the
            // fourth.
            if (num + 1 > 3) {
                return;
            } else {
                num++;
                this.itemGroup.addView(item);
            }
        }
        if (priceKnow > 0) {
            LinearLayout item = createRewardItem(R.drawable.vv_ico_know, priceKnow);
            if (num + 1 > 3) {
                return;
            } else {
                num++;
                this.itemGroup.addView(item);
            }
        }
        if (priceWealth > 0 ) {
            LinearLayout item = createRewardItem(R.drawable.vv_ico_wealth, priceWealth);
            if (num +1 > 3) {
                return;
            } else {
                this.itemGroup.addView(item);
            }
        }
    }

    /**
     * Builds one reward chip: 3 dp side margins, a 14 dp icon, and text of "+" followed by the
     * amount formatted to two decimals.
     */
    private LinearLayout createRewardItem(int id,double price) {
        LinearLayout item = (LinearLayout) LayoutInflater.from(this.dialogContext).inflate(R.layout.item_level_task_num, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(ScreenAdapter.dpToPxInt(3), 0, ScreenAdapter.dpToPxInt(3), 0);
        item.setLayoutParams(layoutParams);
        ImageView icon = (ImageView) item.findViewById(R.id.iv_item_img);
        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(ScreenAdapter.dpToPxInt(14), ScreenAdapter.dpToPxInt(14));
        icon.setLayoutParams(iconLayoutParams);
        TextView price2 = (TextView) item.findViewById(R.id.tv_item_num);
        price2.setPadding(6, 0, 0, 0);
        price2.setTextColor(UiUtils.getColor(R.color.app_default_user_vip));
        price2.setTextSize(12.0f);
        icon.setImageResource(id);
        price2.setText("+" + NumberFormats.formatTwoDecimals(price));
        return item;
    }

    public void cancel() {
        // Resumes the dispatcher first, on every cancel including the timed one.
        TaskDispatcher.getInstance().resume();
        super.cancel();
    }
}

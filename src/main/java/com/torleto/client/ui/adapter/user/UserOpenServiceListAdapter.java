/*
 * Lists Goods entries as service subscriptions, each with an icon, title, remaining-time text and
 * renew button. bindService sets the texts and button visibility from the item's status and stores
 * the row's position as the button's tag. The constructor's child-click listener reads that tag
 * and looks up the item. If the item's flag is positive, the listener builds an intent and routes
 * it through DeepLinkRouter with the open_vip tag. vipType is shared state written by both binding
 * and clicking, so it holds the flag of whichever item touched it last.
 */
package com.torleto.client.ui.adapter.user;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.model.asset.Goods;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.vip.VipHelper;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.Date;
import java.util.List;

public class UserOpenServiceListAdapter extends BaseQuickAdapter {
    private Context context;
    /**
     * Starts at -1 and is overwritten with the flag of each bound or clicked item.
     */
    private int vipType = -1;

    @Override
    protected void convert(BaseViewHolder helper, Object v) {
        Goods item = (Goods) v;
        bindService(helper, item);
    }


    public UserOpenServiceListAdapter(Context context, @Nullable List<Goods> data) {
        super(R.layout.adapter_user_open_service_item, data);
        this.context = context;
        setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()) {
                    case R.id.wallter_recharge: {
                        Object o = view.getTag();
                        // The tag is checked to be an Integer that maps to an item before use,
                        // since it was set at bind time.
                        if (o != null && o instanceof Integer && UserOpenServiceListAdapter.this.getItem((Integer) o) != null) {
                            vipType = ((Goods) UserOpenServiceListAdapter.this.getItem((Integer) o)).flag;

                            // A flag of zero or below opens nothing.
                            if (vipType > 0) {
                                Intent i = IntentFactory.typeTargetIntent(vipType, false);
                                DeepLinkRouter.navigate(UserOpenServiceListAdapter.this.context, ServerTag.open_vip, i);
                            }


                        }
                    }
                    break;

                }
            }
        });
    }

    protected void bindService(BaseViewHolder holder, Goods item) {

        vipType = item.flag;
        ((ImageView) holder.getView(R.id.iv_user_vip_ico)).setImageResource(VipHelper.getVipBgDrawable(item.flag));
        // An empty title falls back to the grade name derived from the flag.
        if (TextUtils.isEmpty(item.title)) {
            holder.setText(R.id.item_title, VipHelper.getGradeName(item.flag, true));
        } else {
            holder.setText(R.id.item_title, item.title);
        }
        // Statuses 1, 3 and 4 show the remaining time, 2 shows a fixed text, and any other status
        // clears the field.
        if (item.status == 1 || item.status == 3 || item.status == 4) {
            holder.setText(R.id.item_time, formatRemainingTime(item.systemAt, item.expireAt));
        } else if (item.status == 2) {
            holder.setText(R.id.item_time, R.string.wallter_user_open_service_ext);
        } else {
            holder.setText(R.id.item_time, "");
        }
        // setGone(id, true) keeps the button visible: statuses 2, 3 and 4 show it with the renew
        // text, and all others hide it.
        if (item.status == 2 || item.status == 3) {
            holder.setText(R.id.wallter_recharge, R.string.wallter_user_open_service_renew);
            holder.setGone(R.id.wallter_recharge, true);
        } else if (item.status == 4) {
            if (TextUtils.isEmpty(item.btnName)) {
                holder.setText(R.id.wallter_recharge, R.string.wallter_user_open_service_renew);
            } else {
                holder.setText(R.id.wallter_recharge, R.string.wallter_user_open_service_renew);
            }
            holder.setGone(R.id.wallter_recharge, true);
        } else {
            holder.setGone(R.id.wallter_recharge, false);
        }

        // The tag and the click registration together let the constructor's listener find this
        // row's item.
        holder.setTag(R.id.wallter_recharge, holder.getAdapterPosition());
        holder.addOnClickListener(R.id.wallter_recharge);
    }

    /**
     * Converts both times with DateUtils.toDate, takes the gap in whole seconds and picks a unit:
     * under an hour gives minutes, under a day gives hours, and anything longer gives days, each
     * truncated by integer division. For example, a 5400-second gap is not under 3600 but is under
     * 86400, so it yields 5400 / 3600 = 1 hour. Returns an empty string when the end time converts
     * to null.
     */
    private static String formatRemainingTime(long start, long end) {
        Date data1 = DateUtils.toDate(start);//开始时间
        Date data2 = DateUtils.toDate(end);//结束时间

        if (data2 != null) {
            int x = (int) ((data2.getTime() - data1.getTime()) / 1000);
            if (x < 60 * 60) {
                return UiUtils.formatString(R.string.wallter_user_open_service_time_sen, x / 60);
            } else if (x < 24 * 60 * 60) {
                return UiUtils.formatString(R.string.wallter_user_open_service_time_hou, x / (60 * 60));
            } else {
                return UiUtils.formatString(R.string.wallter_user_open_service_time_day, x / (24 * 60 * 60));
            }
        }
        return "";

    }
}

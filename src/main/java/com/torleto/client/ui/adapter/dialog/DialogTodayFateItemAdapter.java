/*
 * Shows a list of users, each with an avatar, a name tinted by guard status and a tick mark.
 * checkedStates maps each position to whether its tick shows; all positions start checked. No
 * shown code changes it after the constructor; the field is public, so a caller can flip entries
 * and then rebind. Tapping a row sends event 1, its position and its user through the listener.
 * setOnItemActionListener must therefore be called before any row can be tapped.
 */
package com.torleto.client.ui.adapter.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldedor.packet.R;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.vip.GuardPermission;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.tools.UiUtils;

import java.util.HashMap;
import java.util.List;

public class DialogTodayFateItemAdapter extends RecyclerView.Adapter {
    private Context context;
    List<UserDetail> fates;
    /**
     * Keys are the positions 0 to n-1 of the constructor's list. Every position that gets bound
     * must have an entry, because bindHolder unboxes the value.
     */
    public HashMap<Integer, Boolean> checkedStates;
    TripleArgEventCallback listener = null;

    public DialogTodayFateItemAdapter(Context context, List<UserDetail> fates) {
        this.context = context;
        this.fates = fates;
        checkedStates = new HashMap<>();
        // fates must be non-null here, and its size fixes which keys exist.
        for (int i = 0; i < fates.size(); i++) {
            checkedStates.put(i, true);
        }

    }

    class TodayFateViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private ImageView selectIcon;
        private TextView nameText;
        private RelativeLayout itemLayout;


        TodayFateViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_ico);
            selectIcon = itemView.findViewById(R.id.iv_select);
            nameText = itemView.findViewById(R.id.tv_user_name);
            itemLayout = itemView.findViewById(R.id.layout_item);
        }
    }

    /******************************************************
     * 功能实现方法
     ******************************************************/
    public void setOnItemActionListener(TripleArgEventCallback listener) {
        this.listener = listener;
    }

    /******************************************************
     * adapter虚函数
     ******************************************************/
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((TodayFateViewHolder) viewHolder, i);
    }

    public TodayFateViewHolder createHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_today_fate_item, viewGroup, false);
        return new TodayFateViewHolder(view);
    }

    public void bindHolder(TodayFateViewHolder holder, final int position) {
        ImageLoaderUtil.loadWithTypeAndRadius(context,4,holder.avatar, fates.get(position).nickname,8);
        FaceHelper.setFaceText(holder.nameText, fates.get(position).name);
        // The Boolean is unboxed, so a missing key for this position throws rather than counting
        // as unchecked.
        if (checkedStates.get(position)) {
            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the tick's space, so names stay aligned whether or
            // not a row is checked.
            holder.selectIcon.setVisibility(View.INVISIBLE);
        }
        //守护用户的名字使用粉色
        if(GuardPermission.isActiveGuard(fates.get(position).privacy)){
            holder.nameText.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
        }else {
            holder.nameText.setTextColor(UiUtils.getColor(R.color.DCCellTextColor));
        }

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position and user are captured at bind time; the last argument is always
                // null.
                listener.onTripleEvent(1, position,fates.get(position),null);
            }
        });
    }

    @Override
    public int getItemCount() {
        return fates.size();
    }
}

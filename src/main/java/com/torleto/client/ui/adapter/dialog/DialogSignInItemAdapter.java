/*
 * Renders the days of a sign-in from SignInInfo's item list, each with an icon, a title and an
 * index. Rows whose zero-based position is below the week-day count show the signed-in overlay.
 * Row count follows the item list, and a null list gives zero rows.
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
import com.torleto.client.model.activity.SignInInfo;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.platform.events.TripleArgEventCallback;

public class DialogSignInItemAdapter extends RecyclerView.Adapter {
    private Context context;
    private SignInInfo signInData;
    TripleArgEventCallback listener = null;

    public DialogSignInItemAdapter(Context context, SignInInfo signInData) {
        this.context = context;
        this.signInData = signInData;
    }

    /**
     * Holds the four views looked up once when the row is inflated, so binding avoids repeated
     * findViewById calls.
     */
    class SignInViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView index;
        private TextView text;
        private RelativeLayout signOkLayout;

        SignInViewHolder(View itemView) {
            super(itemView);
            index = itemView.findViewById(R.id.tv_index);
            icon = itemView.findViewById(R.id.iv_ico);
            text = itemView.findViewById(R.id.tv_text);
            signOkLayout = itemView.findViewById(R.id.layout_sign_ok);
        }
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
        // The cast holds because createHolder always produces a SignInViewHolder.
        bindHolder((SignInViewHolder) viewHolder, i);
    }

    public SignInViewHolder createHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_signin_item, viewGroup, false);
        return new SignInViewHolder(view);
    }

    public void bindHolder(SignInViewHolder holder, final int position) {
        // Matches getItemCount, which returns 0 for a null list, so the per-position lookups below
        // only run when the list has items.
        if (signInData.items != null && signInData.items.size() > 0) {
            ImageLoaderUtil.loadUserHeader(context, holder.icon, signInData.items.get(position).getIcoUrl());
            holder.text.setText(signInData.items.get(position).getTitle());
            // Appending an empty string turns the index into text; given as an int, setText would
            // treat it as a string resource id.
            holder.index.setText(signInData.items.get(position).getIndex() + "");
            // Example: a week day of 3 marks positions 0, 1 and 2 as signed and hides the overlay
            // from position 3 on.
            if (position < signInData.getWeekDay()) {
                holder.signOkLayout.setVisibility(View.VISIBLE);
            } else {
                holder.signOkLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return signInData.items == null ? 0 : signInData.items.size();
    }
}

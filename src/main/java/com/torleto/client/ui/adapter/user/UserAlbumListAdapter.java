/*
 * Binds AlbumItem entries as photo tiles. Each tile loads its image and reads a like count and
 * liked state from one of three stores, chosen by the item's type. It then sets the delete button,
 * money or review text, paid mark, lock, profit icon and video play icon. editMode is fixed at
 * construction and decides whether tiles show owner controls (delete button, status text) or the
 * viewer's paid-content mark. Those branches record their outcome in showMark, showLock and
 * showProfit, and a final block turns the flags into visibility.
 */
package com.torleto.client.ui.adapter.user;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.cache.StoreRegistry;
import com.torleto.client.storage.ItemCache;
import com.torleto.client.model.album.AlbumItem;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class UserAlbumListAdapter extends BaseQuickAdapter {

    /**
     * true shows the delete button and review status; false shows the paid mark for items not yet
     * flagged in ItemCache.
     */
    boolean editMode = false;

    @Override
    protected void convert(BaseViewHolder helper, Object v) {
        AlbumItem item = (AlbumItem) v;
        bindAlbumPhoto(helper, item);
    }


    public UserAlbumListAdapter(@Nullable ArrayList<AlbumItem> data, boolean editMode) {
        super(R.layout.adapter_user_album_photo_item, data);
        this.editMode = editMode;
    }


    protected void bindAlbumPhoto(BaseViewHolder holder, AlbumItem item) {

        ImageLoaderUtil.loadAlbumImage(mContext, (ImageView) holder.getView(R.id.album_item_img), item.mediaUrl);
        // Types 1, 2 and 3 each use their own store, passing the item's id together with its
        // praiseCount, and pick the liked icon from that store's isEnabled for the id. Any other
        // type gets only the normal icon and no count text.
        switch (item.type) {
            case 1: {
                holder.setText(R.id.item_album_praise_num, String.valueOf(StoreRegistry.getModeStore().getValue(item.id, item.praiseCount)));
                holder.setImageResource(R.id.item_album_praise, StoreRegistry.getModeStore().isEnabled(item.id)?R.drawable.ico_thumbsup_press:R.drawable.btn_thumbsup_while);
                break;
            }
            case 2: {
                holder.setText(R.id.item_album_praise_num, String.valueOf(StoreRegistry.getRouteStore().getLevel(item.id, item.praiseCount)));
                holder.setImageResource(R.id.item_album_praise, StoreRegistry.getRouteStore().isEnabled(item.id)?R.drawable.ico_thumbsup_press:R.drawable.btn_thumbsup_while);
                break;
            }
            case 3: {
                holder.setText(R.id.item_album_praise_num, String.valueOf(StoreRegistry.getScoreStore().getValue(item.id, item.praiseCount)));
                holder.setImageResource(R.id.item_album_praise, StoreRegistry.getScoreStore().isEnabled(item.id)?R.drawable.ico_thumbsup_press:R.drawable.btn_thumbsup_while);
                break;
            }
            default: {
                holder.setImageResource(R.id.item_album_praise, R.drawable.ico_thumbsup_normal);
                break;
            }

        }
        boolean showMark = false;
        boolean showLock = false;
        boolean showProfit = false;
        if (editMode) {

            // Status 1 shows the money amount, 0 the waiting-for-review text and 3 the
            // review-error text.
            if (item.status == 1) {
                holder.setText(R.id.item_album_money, UiUtils.formatString(R.string.album_money_text, item.money));

            } else if (item.status == 0) {
                holder.setText(R.id.item_album_money, UiUtils.getString(R.string.wait_for_examine));

            } else if (item.status == 3) {
                holder.setText(R.id.item_album_money, UiUtils.getString(R.string.examine_err2));

            } else {
                holder.getView(R.id.item_album_money).setVisibility(View.GONE);
            }
            holder.getView(R.id.album_item_del).setVisibility(View.VISIBLE);
            holder.getView(R.id.item_album_money).setVisibility(View.VISIBLE);
            holder.getView(R.id.album_item_img_mark).setVisibility(View.GONE);
            // Registers the delete button for child clicks so the adapter's item-child listener
            // receives them.
            holder.addOnClickListener(R.id.album_item_del);
            // Only edit mode can show the profit icon, and only for charged items.
            showProfit = item.isCharge;

        } else {
            holder.getView(R.id.album_item_del).setVisibility(View.GONE);
            holder.getView(R.id.item_album_money).setVisibility(View.GONE);
            // A charged item keeps the mark until ItemCache reports its id as flagged.
            if (item.isCharge && !ItemCache.isFlagSet(item.id)) {
                holder.getView(R.id.album_item_img_mark).setVisibility(View.VISIBLE);
                showMark = true;
            } else {
                holder.getView(R.id.album_item_img_mark).setVisibility(View.GONE);
                showMark = false;
            }
            showLock = false;
        }

        // setGone(id, true) shows the view and setGone(id, false) sets it GONE, so a marked tile
        // shows the lock and hides the play icon.
        if (showMark) {
            holder.setGone(R.id.album_item_video_play, false);
            holder.setGone(R.id.album_item_lock, true);
        } else {
            holder.setGone(R.id.album_item_lock, showLock);
            holder.setGone(R.id.iv_profit_ico, showProfit);

            // Only type 2 gets the play icon; every other type hides it.
            if (item.type == 2) {
                holder.setGone(R.id.album_item_video_play, true);
            } else {
                holder.setGone(R.id.album_item_video_play, false);
            }
        }
    }

    /**
     * Returns 0 instead of throwing when the base adapter holds no list.
     */
    public int getPhotoCount() {
        List<AlbumItem> mlist = getData();
        if (mlist == null)
            return 0;
        else
            return mlist.size();
    }
}

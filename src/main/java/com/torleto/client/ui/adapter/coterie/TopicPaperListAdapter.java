/*
 * Binds each item into a row with its title, summary, up to three cover images, the poster's name
 * and avatar, and one line that joins distance and relative time. Cover height is recomputed from
 * the parent's width each time a holder is created. Every bind then applies it to the covers it
 * fills. The viewer's saved location is read once in the constructor and reused by every bind. The
 * mode given at construction decides which of the vote, like, state and more views show. Taps on
 * the like and more views go through the base adapter's child-click mechanism, so the caller
 * handles them there.
 */
package com.torleto.client.ui.adapter.coterie;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.cache.StoreHolder;
import com.torleto.client.storage.LocationTable;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.location.ActionResult;
import com.torleto.client.platform.location.DistanceUtils;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.vip.GuardPermission;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class TopicPaperListAdapter extends BaseQuickAdapter<ItemDetail, BaseViewHolder> {
    private int mode = 0; //模式 0:浏览模式 1:编辑模式
    private @Nullable
    List<ItemDetail> papers;
    /**
     * Stays 0 until the first onCreateViewHolder call; binding runs only on holders created after
     * that, so covers never get height 0 from here.
     */
    private int coverHeight = 0;
    private ActionResult currentUser = null;

    public TopicPaperListAdapter(@Nullable List<ItemDetail> papers,int mode) {
        super(R.layout.adapter_coterie_paper_listitem, papers);
        this.papers = papers;
        this.mode = mode;
        // May be null; bindInfo then shows only the relative time, without a distance or
        // hidden-location prefix.
        currentUser = LocationTable.loadLocation();
    }

    @Override
    protected void convert(BaseViewHolder helper, ItemDetail item) {
        bindPaper(helper, item);
    }

    protected void bindPaper(BaseViewHolder helper, @Nullable ItemDetail item) {
        // The instanceof test also rejects null, so a null entry leaves the recycled row's
        // previous content in place.
        if (item instanceof ItemDetail) {
            // Fixed slot order; bindCovers fills slots from index 0, so the first images always
            // land in the leftmost covers.
            ImageView[] covers = new ImageView[] {
                helper.getView(R.id.cover1),
                helper.getView(R.id.cover2),
                helper.getView(R.id.cover3)
            };
            bindInfo(helper, item);
            // A null or empty cover list hides the whole image area, so bindCovers is only reached
            // with at least one cover.
            if (item.covers != null && item.covers.size() > 0) {
                bindCovers(item, covers);
                helper.getView(R.id.rl_article_image).setVisibility(View.VISIBLE);
            } else {
                helper.getView(R.id.rl_article_image).setVisibility(View.GONE);
            }
            bindUser(helper, item);
            bindClickListeners(helper);
        }
    }
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Recomputing before every holder is created keeps coverHeight in step with the current
        // parent's padding.
        updateCoverSize(parent);
        return super.onCreateViewHolder(parent, viewType);
    }

    private void updateCoverSize(ViewGroup parent) {
        // Example: screenWidth 1080, parent padding 30 on each side and dpToPxInt(5) equal to 15
        // give 1080 - 30 - 30 - 30 = 990.
        int contentWidth = ScreenAdapter.screenWidth - parent.getPaddingLeft() - parent.getPaddingRight() - ScreenAdapter.dpToPxInt(5) * 2;
        // Integer math divides by 3 first, so 990 gives 330 * 165 / 188 = 289; each cover keeps a
        // 165:188 height-to-width ratio of a third of the row.
        coverHeight = contentWidth / 3 * 165 / 188;
    }
    private void applyCoverHeight(ImageView imageView) {
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.height = coverHeight;
        imageView.setLayoutParams(layoutParams);
    }
    private void bindUser(BaseViewHolder helper, ItemDetail item) {
        // item.price supplies the display name, the privacy value checked for guard status, and
        // the nickname passed as the avatar source.
        if (item != null && item.price != null) {
            FaceHelper.setDefaultText(helper.getView(R.id.tv_user), item.price.name);
            //守护用户的名字使用VIP颜色
            if(GuardPermission.isActiveGuard(item.price.privacy)){
                ((TextView)helper.getView(R.id.tv_user)).setTextColor(mContext.getResources().getColor(R.color.app_default_user_vip));
            }else {
                ((TextView)helper.getView(R.id.tv_user)).setTextColor(mContext.getResources().getColor(R.color.DCCellTextColor));
            }
            // Casting to Object picks the loadWithType overload that takes a generic source.
            ImageLoaderUtil.loadWithType(mContext, 0, helper.getView(R.id.iv_user), (Object) item.price.nickname);
        }
    }
    private void bindCovers(ItemDetail item, ImageView[] covers) {
        int count = 0;
        // count is the smaller of the slot count and the image count: 5 images fill 3 slots, while
        // 2 images fill slots 0 and 1.
        if (covers.length >= item.covers.size()) {
            count = item.covers.size();
        } else {
            count = covers.length;
        }
        for (int i = 0; i < count; i++) {
            covers[i].setVisibility(View.VISIBLE);
            ImageLoaderUtil.loadCoteriePaperImage(mContext, covers[i], item.covers.get(i));
            applyCoverHeight(covers[i]);
        }
        // Unused slots are made INVISIBLE rather than GONE, so the filled covers keep their
        // one-third width instead of stretching. This also clears images left over from a recycled
        // row.
        if (count < 3) {
            for (int i = count; i < 3; i++) {
                covers[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    private void bindInfo(BaseViewHolder helper, ItemDetail item) {
        helper.setGone(R.id.iv_article_video_play, false);
        FaceHelper.setDefaultText(helper.getView(R.id.tv_article_list_title), item.title);
        FaceHelper.setDefaultText(helper.getView(R.id.tv_article_list_sub_title), item.resume);
        if (currentUser != null){
            // Distance is shown only when both item coordinates are positive and neither viewer
            // coordinate equals 200; otherwise the hidden-location text is shown instead.
            if (item.longitude > 0 && item.latitude > 0 &&
                    currentUser.getLatitude() != 200 && currentUser.getLongitude() != 200){
                // The distance text and the relative time are joined with an empty string, so any
                // spacing must come from the formatters or the resources.
                helper.setText(R.id.tv_date_time,DistanceUtils.formatDistance(DistanceUtils.distance(currentUser.getLatitude(),currentUser.getLongitude(),item.latitude, item.longitude)) + "" + DateUtils.formatRelativeSeconds(item.createAt));
            }else {
                helper.setText(R.id.tv_date_time,UiUtils.getString(R.string.loction_text_hide)+ "" + DateUtils.formatRelativeSeconds(item.createAt));
            }
        }else {
            helper.setText(R.id.tv_date_time, DateUtils.formatRelativeSeconds(item.createAt));
        }
        // The shown like and comment counts come from the level store, which is given the item's
        // id along with the item's own counts.
        helper.setText(R.id.tv_like, String.valueOf(StoreHolder.getLevelStore().getCount(item.id, item.praiseNum)));
        helper.setText(R.id.tv_vote, String.valueOf(StoreHolder.getLevelStore().queryRemote(item.id, item.commentNum)));
        // The icons switch to their pressed form according to the store's per-id state, not any
        // field of the item.
        helper.setImageResource(R.id.iv_vote, StoreHolder.getLevelStore().checkRemote(item.id) ?
                R.drawable.ico_discuss_press
                : R.drawable.ico_discuss_normal);
        helper.setImageResource(R.id.iv_like, StoreHolder.getLevelStore().isActive(item.id) ?
                R.drawable.ico_thumbsup_press
                : R.drawable.ico_thumbsup_normal);
        // Mode 0 never touches rl_like or tv_state. Any mode other than 0 or 1 changes none of
        // these views, so a recycled row keeps the visibility set by its previous binding.
        if (mode == 0) {
            helper.getView(R.id.rl_vote).setVisibility(View.VISIBLE);
            helper.getView(R.id.iv_more).setVisibility(View.GONE);
        } else if (mode == 1) {
            // Status 0 hides the vote and like groups and shows the state label; any other status
            // shows the counters again.
            if (item.status == 0) {
                helper.getView(R.id.rl_vote).setVisibility(View.GONE);
                helper.getView(R.id.rl_like).setVisibility(View.GONE);
                helper.getView(R.id.tv_state).setVisibility(View.VISIBLE);
            } else {
                helper.getView(R.id.rl_vote).setVisibility(View.VISIBLE);
                helper.getView(R.id.rl_like).setVisibility(View.VISIBLE);
                helper.getView(R.id.tv_state).setVisibility(View.GONE);
            }
            helper.getView(R.id.iv_more).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only registers the view ids; the actual handling is whatever child-click listener the caller
     * sets on the adapter.
     */
    private void bindClickListeners(BaseViewHolder helper) {
        helper.addOnClickListener(R.id.iv_like);
        helper.addOnClickListener(R.id.tv_like);
        helper.addOnClickListener(R.id.iv_more);
    }
    /**
     * Counts the list passed to the constructor, returning 0 when it is null.
     */
    public int getPaperCount(){
        return papers == null ? 0 :papers.size();
    }
}

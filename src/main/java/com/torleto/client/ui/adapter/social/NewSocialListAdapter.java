/*
 * Renders a grid of UserDetail cards in adapter_new_social_item, sizing each card from the screen
 * width so that two fit per row. onCreateViewHolder recomputes the size from the parent's padding
 * before the library inflates the holder. convertItem then applies that stored height to the card
 * layout and its image on every bind, so sizing has to run before the first bind. The view fields
 * are overwritten on each bind and hold only the views of the row bound last. getDataCount gives
 * SquareListHost callers the list size, or 0 when there is no list.
 */
package com.torleto.client.ui.adapter.social;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.UserLoginStatusLayout;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class NewSocialListAdapter extends BaseQuickAdapter implements SquareListHost {
    /**
     * Reassigned on every bind, like the other view fields here, so each holds only the row bound
     * last.
     */
    private TextView realAuthIcon;
    private TextView sexView;

    private ImageView itemImage;
    private RelativeLayout itemLayout;

    /**
     * Set by updateItemSize. Both stay 0 until the first holder is created, so a bind before that
     * would give zero-height cards.
     */
    private int imageHeight = 0;
    private int itemHeight = 0;

    public NewSocialListAdapter(@Nullable List data) {
        super(R.layout.adapter_new_social_item, data);
    }

    @Override
    public void setActionListener(TripleArgEventCallback listener) {

    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        convertItem(helper, (UserDetail) item);
    }

    protected void convertItem(BaseViewHolder helper, UserDetail item) {
        // Stored before applyItemHeight so that each recycled card is resized to the current
        // itemHeight.
        itemImage = helper.getView(R.id.social_item_img);
        itemLayout = helper.getView(R.id.layout_social_item);

        applyItemHeight(itemImage, itemLayout);

        ImageLoaderUtil.loadWithType(mContext,2,((ImageView) helper.getView(R.id.social_item_img)), item.nickname);
        FaceHelper.setDefaultText((TextView) helper.getView(R.id.tv_user_nickname),item.name);

        // Guard members get the VIP nickname colour and the background image chosen by
        // privacy.level. Others get white text and no icon, which also clears state left on a
        // recycled card.
        if (GuardPermission.isActiveGuard(item.privacy)){
            ((TextView)helper.getView(R.id.tv_user_nickname)).setTextColor(UiUtils.getColor(R.color.app_default_user_vip2 ));

            helper.setImageResource(R.id.iv_user_vip_ico,VipHelper.getVipBackground(item.privacy.level));
            helper.getView(R.id.iv_user_vip_ico).setVisibility(View.VISIBLE);
        }else {
            ((TextView)helper.getView(R.id.tv_user_nickname)).setTextColor(UiUtils.getColor(R.color.white));
            helper.getView(R.id.iv_user_vip_ico).setVisibility(View.GONE);
        }

        Drawable d ;
        sexView = helper.getView(R.id.tv_user_sex);
        // The sortOrder value becomes the badge text, prefixed with a space to keep it apart from
        // the icon.
        sexView.setText(" " + item.sortOrder);
        if (item.memberType==1){
            d = mContext.getResources().getDrawable(R.drawable.ico_sex_male_while);
            sexView.setBackgroundResource(R.drawable.shape_round_sex_man);
        }else {
            d = mContext.getResources().getDrawable(R.drawable.ico_sex_female_while);
            sexView.setBackgroundResource(R.drawable.shape_round_sex_women);
        }
        // Unlike the list adapters, the icon bounds are fixed at 8 by 11 dp converted to pixels,
        // not scaled from the drawable's own size.
        d.setBounds(0, 0, ScreenAdapter.dpToPxInt(8), ScreenAdapter.dpToPxInt(11));
        sexView.setCompoundDrawables(d, null, null, null);

        realAuthIcon = helper.getView(R.id.iv_real_ico);
        // verifyStatus 1 or 3 shows the real-name icon, drawn at 11 by 11 dp; any other value
        // hides it.
        if (item.verifyStatus == 1 || item.verifyStatus == 3) {
            Drawable d1 = mContext.getResources().getDrawable(R.drawable.tip_auth_real_ico_while);
            d1.setBounds(0, 0, ScreenAdapter.dpToPxInt(11), ScreenAdapter.dpToPxInt(11));
            realAuthIcon.setCompoundDrawables(d1, null, null, null);
            realAuthIcon.setVisibility(View.VISIBLE);
        } else {
            realAuthIcon.setVisibility(View.GONE);
        }

        if(item.isMemberActive()){
            helper.getView(R.id.iv_pay_ico).setVisibility(View.VISIBLE);
        }else {
            helper.getView(R.id.iv_pay_ico).setVisibility(View.GONE);
        }

        ((UserLoginStatusLayout)(helper.getView(R.id.tv_online_status))).setType(item);

        // INVISIBLE rather than GONE keeps the signature's space, so cards with and without a
        // signature keep the same layout.
        if (item.voice!=null) {
            if(item.voice.body!=null){
                FaceHelper.setDefaultText((TextView) helper.getView(R.id.tv_user_usersign),item.voice.body);
                helper.getView(R.id.tv_user_usersign).setVisibility(View.VISIBLE);
            }else {
                helper.getView(R.id.tv_user_usersign).setVisibility(View.INVISIBLE);
            }
        }else {
            helper.getView(R.id.tv_user_usersign).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getDataCount() {
        List<UserDetail> chatItems = getData();
        return (chatItems == null) ? 0 : chatItems.size();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Runs before the library inflates the holder, so itemHeight is ready for the convertItem
        // call that follows. The size is recomputed for each new holder, not for each bind.
        updateItemSize(parent);
        return super.onCreateViewHolder(parent, viewType);
    }

    // two columns with a 5dp gap on each side of an item
    private void updateItemSize(ViewGroup parent) {
        // Worked example: with screenWidth 1080 px, no parent padding and 5 dp = 15 px, the width
        // is 1080 - 30 = 1050, halved to 525. itemHeight is then 525, and imageHeight is
        // 525*165/188 = 460 after integer division.
        int itemWidth = ScreenAdapter.screenWidth-parent.getPaddingLeft()-parent.getPaddingRight()-ScreenAdapter.dpToPxInt(5)*2;
        itemWidth = itemWidth/2;
        itemHeight = itemWidth;
        imageHeight = itemHeight*165/188;
    }

    private void applyItemHeight(ImageView image, RelativeLayout layout) {
        ViewGroup.LayoutParams layoutParam = layout.getLayoutParams();
        // The card and its image both take itemHeight. setLayoutParams is called so the changed
        // height takes effect in the next layout pass.
        layoutParam.height = itemHeight;
        layout.setLayoutParams(layoutParam);

        ViewGroup.LayoutParams layoutParam1 = image.getLayoutParams();
        layoutParam1.height = itemHeight;
        image.setLayoutParams(layoutParam1);
    }

}

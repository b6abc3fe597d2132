/*
 * Binds UserDetail entries into cells whose image height is derived from the RecyclerView's width
 * and padding, and forwards no clicks. onCreateViewHolder computes that height into a shared field
 * before the library creates a holder, and bindUserItem later applies it to the row's image before
 * loading it, so creation must precede binding for the height to be set. The rest of the binding
 * mirrors the other list adapters: nickname colour from the guard check, the memberType icon,
 * optional constellation text and badges.
 */
package com.torleto.client.ui.adapter.social;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.widget.UserLoginStatusLayout;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class SocialListAdapter  extends BaseQuickAdapter implements SquareListHost {
    /**
     * Written by computeItemHeight on each holder creation and read by applyImageHeight on each
     * bind; it stays 0 until the first holder is created.
     */
    private int itemImageHeight;

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindUserItem(helper, (UserDetail)item);
    }

    protected void bindUserItem(BaseViewHolder helper, final UserDetail item){
        avatarView = (ImageView) helper.getView(R.id.social_item_img);
        // The height is set before the image request, so each recycled view takes the height
        // current at bind time.
        applyImageHeight(avatarView);
        ImageLoaderUtil.loadWithType(mContext, 2, (ImageView) helper.getView(R.id.social_item_img), (Object) item.nickname);

        FaceHelper.setDefaultText((TextView) helper.getView(R.id.tv_user_nickname), item.name);

        if(GuardPermission.isActiveGuard(item.privacy)){
            ((TextView)helper.getView(R.id.tv_user_nickname)).setTextColor(UiUtils.getColor(R.color.app_default_user_vip2));
        }else{
            ((TextView)helper.getView(R.id.tv_user_nickname)).setTextColor(UiUtils.getColor(R.color.DCCellTextColor));
        }

        sexView = (TextView)helper.getView(R.id.tv_user_sex);
        // sortOrder gets a leading space here, while the other adapters prefix an empty string.
        sexView.setText(" " + item.sortOrder);
        Drawable drawable;
        // memberType 1 picks the ico_sex_male_while icon and the shape_round_sex_man background;
        // any other value gets the female pair.
        if(item.memberType == 1){
            drawable = mContext.getResources().getDrawable(R.drawable.ico_sex_male_while);
            sexView.setBackgroundResource(R.drawable.shape_round_sex_man);
        }else{
            drawable = mContext.getResources().getDrawable(R.drawable.ico_sex_female_while);
            sexView.setBackgroundResource(R.drawable.shape_round_sex_women);
        }
        drawable.setBounds(0, 0, ScreenAdapter.dpToPxInt(8), ScreenAdapter.dpToPxInt(12));//必须设置图片大小，否则不显示
        sexView.setCompoundDrawables(drawable, null, null, null);

        if(TextUtils.isEmpty(item.backgroundUrl)){
            helper.getView(R.id.tv_user_constellation).setVisibility(View.GONE);
        }else{
            helper.getView(R.id.tv_user_constellation).setVisibility(View.VISIBLE);
            helper.setText(R.id.tv_user_constellation, String.valueOf(item.backgroundUrl));
        }

        // isStatusNormal decides the real-name badge here, unlike the explicit verifyStatus test
        // in SmallSquareAdapter.
        if(item.isStatusNormal()){
            helper.getView(R.id.iv_real_ico).setVisibility(View.VISIBLE);
        }else{
            helper.getView(R.id.iv_real_ico).setVisibility(View.GONE);
        }

        if(item.isMemberActive()){
            helper.getView(R.id.iv_pay_ico).setVisibility(View.VISIBLE);
        }else{
            helper.getView(R.id.iv_pay_ico).setVisibility(View.GONE);
        }

        ((UserLoginStatusLayout)(helper.getView(R.id.tv_online_status))).setType(item);
    }
    /**
     * avatarView and sexView hold only the views of the row bound last; each bind overwrites them.
     */
    private ImageView avatarView;
    private TextView sexView;

    protected SocialListAdapter() {
        super(0);
    }

    /**
     * The listener is ignored, and bindUserItem registers no child click ids, so this adapter
     * emits no action events.
     */
    @Override
    public void setActionListener(TripleArgEventCallback listener){
    }

    @Override
    public int getDataCount(){
        List<UserDetail> data = getData();
        return (data == null) ? 0 : data.size();
    }
    /**
     * Computes the item image height from the parent before creating the holder.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Recomputed for each holder, so a change in parent padding affects later binds, while
        // rows already bound keep their old height until they are rebound.
        computeItemHeight(parent);
        BaseViewHolder vh =  super.onCreateViewHolder(parent, viewType);
        return vh;
    }
    //按比例计算图片高度
    private void computeItemHeight(ViewGroup parent){
        // Two columns across the width, minus side padding and a 5dp gap counted twice, then
        // scaled by 165/188. Integer math runs left to right: width 1080, no padding and 15px for
        // 5dp give (1080-30)/2 = 525, 525*165 = 86625, and 86625/188 = 460.
        itemImageHeight = (ScreenAdapter.screenWidth - parent.getPaddingLeft()
                - parent.getPaddingRight() - ScreenAdapter.dpToPxInt(5)*2)/2 * 165 / 188;
    }
    private void applyImageHeight(ImageView imageView){
        ViewGroup.LayoutParams param = imageView.getLayoutParams();
        // Mutates the view's existing params object, so the inflated image view must already carry
        // layout params.
        param.height = itemImageHeight;
        imageView.setLayoutParams(param);
    }
}

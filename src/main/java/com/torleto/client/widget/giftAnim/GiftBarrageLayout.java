/*
 * Shows one animated gift notice, built from a GiftBarrageItem: the sender's avatar, name, a fixed
 * title, the gift icon and a counter. The phases run as a chain: the avatar scales in, its end
 * slides in the content area, name and title, and the end of the content slide starts the counter
 * bounces. The counter's current value lives in giftNumText's tag, and the item is kept as this
 * view's tag. Each bounce's end refreshes the item's last time and moves the counter on until it
 * passes the item's count, then marks the item as a combo.
 */
package com.torleto.client.widget.giftAnim;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.gift.GiftBarrageItem;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.widget.CircleImageView;
import com.torleto.jtycore.R;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

/**
 * 礼物动画效果展示View
 */
public class GiftBarrageLayout extends RelativeLayout {
    private CircleImageView userHeader;
    private ChangeTextView giftNumText;
    private TextView userNameText;
    private TextView giftTitleText;
    private ImageView giftIcon;
    private RelativeLayout contentLayout;
    private GiftBarrageItem item;
    /**
     * These animation fields are static, so all instances share them; each construction reloads
     * all four and attaches new listeners bound to its own views.
     */
    private static TranslateAnimation giftInAnimation;//区域划出
    private static ScaleAnimation giftImgScaleAnimation;//图片从小到大
    private static TranslateAnimation giftUserInAnimation;//用户信息划出
    private static TranslateAnimation giftTitleInAnimation; //标题信息划出

    /**
     * 构造方法
     * @param context
     * @param item 礼物实体
     */
    public GiftBarrageLayout(Context context, GiftBarrageItem item) {
        super(context);
        this.item = item;
        // init reads item straight away, so item must be assigned before it runs.
        init();
    }

    public GiftBarrageLayout(Context context,
                                        AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GiftBarrageLayout(Context context, AttributeSet attrs,
                                        int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        //动画初始化
        giftInAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.gift_in);
        giftImgScaleAnimation = (ScaleAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.gift_img_scale);
        giftUserInAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.gift_user_in);
        giftTitleInAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.gift_title_in);

        //view初始化
        LayoutInflater.from(getContext()).inflate(com.raldedor.packet.R.layout.layout_gift_barrage, this);
        // LinearLayout parameters are set, so the parent must accept LinearLayout.LayoutParams.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        giftNumText = (ChangeTextView) findViewById(com.raldedor.packet.R.id.tv_gift_num);
        userNameText = (TextView) findViewById(com.raldedor.packet.R.id.tv_user_name);
        giftTitleText = (TextView) findViewById(com.raldedor.packet.R.id.tv_gift_title);
        giftIcon = (ImageView) findViewById(com.raldedor.packet.R.id.iv_gift_ico);
        contentLayout = (RelativeLayout) findViewById(com.raldedor.packet.R.id.layout_content);
        userHeader = (CircleImageView)findViewById(com.raldedor.packet.R.id.iv_user_header);

        //赋值view内容
        giftTitleText.setText(UiUtils.formatString(com.raldedor.packet.R.string.chating_send_gift, new Object[]{}));
        // The item's own name and avatar are used only when both are non-empty; if either is
        // missing, both come from the user cache instead.
        if(!StringUtils.isEmptySafe(item.getSenderName()) && !StringUtils.isEmptySafe(item.getSenderAvatar())){
            FaceHelper.setFaceText(userNameText, item.getSenderName());
            ImageLoaderUtil.loadWithType(getContext(), 1, userHeader, item.getSenderAvatar());
        } else {
            // The timestamp serves as the key for the cache lookup; at zero or below, name and
            // avatar stay as the layout left them.
            if (item.getTimestamp() > 0) {
                UserDetail user = ChatCache.getInstance().loadUser(item.getTimestamp(), true);
                FaceHelper.setFaceText(userNameText, user.name);
                ImageLoaderUtil.loadWithType(getContext(), 1, userHeader, user.nickname);
            }
        }
        ImageLoaderUtil.loadObject(getContext(), giftIcon, item.getGiftIcon());
        //开启动画
        userHeader.startAnimation(giftImgScaleAnimation);
        // The tag holds the counter value that is shown next; it starts at 1 and playScaleBounce
        // increments it.
        giftNumText.setTag(1);

        //View扩展属性设置
        item.setLastTime(System.currentTimeMillis());
        // Making the item the view's tag lets the bounce listener reach it through getTag() and
        // update its last time and combo flag.
        setTag(item);
        // Listeners go on the shared animations after startAnimation; a scale animation only
        // advances when the view is drawn, so its end callback comes later.
        setupAnimationListeners();
    }

    /**
     * 配置动画侦听器
     */
    private void setupAnimationListeners() {
        //图片从小到大的动画
        giftImgScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // The content area only becomes visible here, once the avatar has finished
                // growing, and its three slide-ins start together.
                contentLayout.setVisibility(View.VISIBLE);
                contentLayout.startAnimation(giftInAnimation);
                userNameText.startAnimation(giftUserInAnimation);
                giftTitleText.startAnimation(giftTitleInAnimation);
            }
        });

        //控件划出动画
        giftInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                giftNumText.setVisibility(View.VISIBLE);
                // The first value shown is the tag set in init, so the counter starts at "1".
                giftNumText.setText(""+ giftNumText.getTag());
                playScaleBounce(giftNumText);//礼物数量展开动画
            }
        });
    }

    /**
     * 播放弹跳动画效果
     * @param view
     */
    public void playScaleBounce(final View view) {
        // Each bounce shrinks the view from 1.8 times its size down to normal, and the overshoot
        // interpolator makes it dip slightly below 1 before settling.
        final ObjectAnimator scaleIn_X = ObjectAnimator.ofFloat(view, "scaleX", 1.8f, 1f);
        final ObjectAnimator scaleIn_Y = ObjectAnimator.ofFloat(view, "scaleY", 1.8f, 1f);

        final AnimatorSet set = new AnimatorSet();
        // The duration applies to both scale animators in the set, so one bounce lasts 300 ms.
        set.setDuration(300);
        set.setInterpolator(new OvershootInterpolator());
        set.playTogether(scaleIn_X, scaleIn_Y);
        set.start();

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ((GiftBarrageItem)GiftBarrageLayout.this.getTag()).setLastTime(System.currentTimeMillis());
                // The counter moves on only after a bounce ends, so numbers appear one per bounce.
                // For example, with count 3 the view shows 1, 2 and 3, then the tag becomes 4 and
                // the chain stops.
                giftNumText.setTag(((Integer)giftNumText.getTag() + 1));
                // A count below 1 still gets the single bounce for "1", because that first bounce
                // is started from the slide-in listener before any comparison.
                if((Integer)giftNumText.getTag() <= ((GiftBarrageItem)GiftBarrageLayout.this.getTag()).getCount()){
                    giftNumText.setText(""+ giftNumText.getTag());
                    playScaleBounce(giftNumText);
                } else {
                    ((GiftBarrageItem)GiftBarrageLayout.this.getTag()).setCombo(true);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
}

/*
 * Builds the parts of a tip dialog as separate views: title header, background header, text body,
 * checkbox, guard message, and one- or two-button bars. Each inflate method inflates a layout and
 * keeps its child views in fields; the matching setter or query reads those fields, so a section
 * must be inflated before it is filled. Taps reach the single listener as onTripleEvent code 1 for
 * the first button, 2 for the second button and 3 for the spannable body text. The body text field
 * and the first-button field are each shared by two sections, so the latest inflate decides which
 * view the setters change.
 */
package com.torleto.client.tools;

import android.content.Context;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.LinkTagHandler;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceEntry;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.face.FaceImageGetter;
import com.torleto.client.tools.face.FaceType;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.CircleImageView;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

public class TipDialogView {
    private Context context;

    /**
     * May stay null; every click handler checks it at click time, so setListener can also be
     * called after inflating.
     */
    private TripleArgEventCallback eventListener;

    /**
     * Created lazily by whichever of setContent or setGuardContent runs first, then reused, so its
     * tag colour comes from that first call.
     */
    private LinkTagHandler tagConfig = null;

    public TipDialogView(Context context) {
        this.context = context;
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public TipDialogView setListener(TripleArgEventCallback listener)
    {
        eventListener = listener;

        return this;
    }

    ////////////////////////////////////带标题的布局///////////////////////
    public View inflateTitleView() {
        // Inflated without a parent; the caller attaches the returned view.
        View view = LayoutInflater.from(context).inflate(R.layout.widget_dialog_tips_title, null);
        // The four title views are kept for setTitleInfo, and inflating again replaces them.
        smallHeaderLayout = view.findViewById(R.id.layout_small_header);
        headerImage = view.findViewById(R.id.iv_user_header);
        smallHeaderImage = view.findViewById(R.id.iv_user_small_header);
        nameText = view.findViewById(R.id.tv_name);

        return view;
    }

    private RelativeLayout smallHeaderLayout;
    private CircleImageView headerImage;
    private CircleImageView smallHeaderImage;
    private TextView nameText;

    /**
     * Requires inflateTitleView first. An empty big header URL loads the default header drawable,
     * an empty nick name hides the name, and an empty small header URL hides the whole
     * small-header layout.
     */
    public void setTitleInfo(String bigHeaderUrl, String nickName, String smallHeaderUrl) {
        if (!StringUtils.isEmptySafe(bigHeaderUrl)) {
            ImageLoaderUtil.loadWithType(context, 1, (ImageView) headerImage, (Object) bigHeaderUrl);
        } else {
            ImageLoaderUtil.loadWithType(context, 1, headerImage, R.drawable.bg_user_misu_header);
        }

        if (!StringUtils.isEmptySafe(nickName)) {
            FaceHelper.setDefaultText(nameText, nickName);
        } else {
            nameText.setVisibility(View.GONE);
        }

        if (!StringUtils.isEmptySafe(smallHeaderUrl)) {
            ImageLoaderUtil.loadWithType(context, 1, (ImageView) smallHeaderImage, (Object) smallHeaderUrl);
            smallHeaderLayout.setVisibility(View.VISIBLE);
        } else {
            smallHeaderLayout.setVisibility(View.GONE);
        }
    }

    //////////////////////////////////////不带标题的布局///////////////////
    public View inflateBgTitleView() {
        View view = LayoutInflater.from(context).inflate(R.layout.widget_dialog_tips_title2, null);
        RelativeLayout bgLayout = view.findViewById(R.id.layout_bg);
        // Replaces the layout's params with full width, wrap content and 10 dp margins on left,
        // top and right, with no bottom margin.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(ScreenAdapter.dpToPxInt(10), ScreenAdapter.dpToPxInt(10), ScreenAdapter.dpToPxInt(10), 0);
        bgLayout.setLayoutParams(layoutParams);

        bgImage = view.findViewById(R.id.iv_user_header);

        return view;
    }

    private ImageView bgImage;
    /**
     * Does nothing unless inflateBgTitleView has run. Member type 1 for the session user picks the
     * man image; any other value picks the woman image.
     */
    public void updateSayHiImage() {
        if (bgImage != null) {
            if (ChatCache.getInstance().loadUser(UserSession.userId.longValue(), true).memberType == 1) {
                bgImage.setImageDrawable(UiUtils.getDrawable(R.drawable.dialog_top_say_hi_man));
            } else {
                bgImage.setImageDrawable(UiUtils.getDrawable(R.drawable.dialog_top_say_hi_woman));
            }
        }
    }

    ////////////正文布局//////////////////
    public View inflateTextContentView(int topMarginDp, int bottomMarginDp) {
        View view = LayoutInflater.from(context).inflate(R.layout.widget_dialog_tips_text_content, null);
        RelativeLayout titleLayout = view.findViewById(R.id.layout_bg);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // topMarginDp and bottomMarginDp are converted to pixels, and the side margins are fixed
        // at 25 dp.
        layoutParams.setMargins(ScreenAdapter.dpToPxInt(25), ScreenAdapter.dpToPxInt(topMarginDp), ScreenAdapter.dpToPxInt(25), ScreenAdapter.dpToPxInt(bottomMarginDp));
        titleLayout.setLayoutParams(layoutParams);

        contentText = view.findViewById(R.id.tv_text_content);
        contentText2 = view.findViewById(R.id.tv_text_content2);

        return view;
    }

    private TextView contentText;
    private TextView contentText2;

    FaceImageGetter faceHelper = null;
    /**
     * Requires an inflated body text view. With inSpannable the content is parsed for face images
     * and link tags, and the text becomes clickable, reporting code 3; otherwise it is set as
     * plain text. The view is made visible either way.
     */
    public void setContent(String content, boolean inSpannable) {
        if (inSpannable) {
            if (tagConfig == null) {
                tagConfig = new LinkTagHandler(context);
                tagConfig.setTagColor(ServerTag.NONE, UiUtils.getColor(R.color.DCPinkColor));
            }

            FaceEntry entry = new FaceEntry();
            Spanned lastSpaned = FaceHelper.toSpanned(
                    FaceHelper.getFaceKey(FaceType.DefaultFace, 0), content, true,
                    getFaceHelper(FaceType.DefaultFace), entry, tagConfig);

            contentText.setText(lastSpaned);
            contentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (eventListener != null) {
                        eventListener.onTripleEvent(3, null, null, null);
                    }
                }
            });
        } else {
            contentText.setText(content);
        }
        contentText.setVisibility(View.VISIBLE);
    }

    public void setContentSecond(String content) {
        // Only inflateTextContentView sets contentText2, so this is a no-op until that section has
        // been inflated.
        if (contentText2 != null) {
            contentText2.setText(content);
            contentText2.setVisibility(View.VISIBLE);
        }
    }

    public TextView getContentText() {
        return contentText;
    }

    ///////////checkbox内容布局/////////////////
    public View inflateCheckboxView() {
        View view = LayoutInflater.from(context).inflate(R.layout.widget_dialog_tips_checkbox, null);
        RelativeLayout titleLayout = view.findViewById(R.id.layout_bg);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(ScreenAdapter.dpToPxInt(25), ScreenAdapter.dpToPxInt(20), 0, 0);
        titleLayout.setLayoutParams(layoutParams);

        checkBox = view.findViewById(R.id.cb_checkbox);

        return view;
    }

    private CheckBox checkBox;

    /**
     * Returns false when inflateCheckboxView has not run.
     */
    public boolean isChecked() {
        if (checkBox != null) {
            return checkBox.isChecked();
        }

        return false;
    }

    /////单按钮布局+上方灰底提示语///////
    public View inflateBtnView() {
        View view = LayoutInflater.from(context).inflate(R.layout.widget_dialog_tips_btn, null);

        btn1 = view.findViewById(R.id.tv_btn1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onTripleEvent(1, null, null, null);
                }
            }
        });

        return view;
    }

    private TextView btn1;

    public void setBtnText(String btn1Text) {
        // An empty text keeps the layout's own label, and the button stays visible, unlike
        // setTwoBtnText, which hides it.
        if (!StringUtils.isEmptySafe(btn1Text)) {
            btn1.setText(btn1Text);
        }
    }

    //守护的提示语//
    public View inflateGuardContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.widget_dialog_tips_guard_content, null);
        RelativeLayout titleLayout = view.findViewById(R.id.layout_bg);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(ScreenAdapter.dpToPxInt(25), ScreenAdapter.dpToPxInt(20), ScreenAdapter.dpToPxInt(25), 0);
        titleLayout.setLayoutParams(layoutParams);

        contentText = view.findViewById(R.id.tv_text_content);
        hintText = view.findViewById(R.id.tv_text_content_hint);

        return view;
    }

    private TextView hintText;

    public void setGuardContent(String hint, String userName, String giftCount, String giftName) {
        if (tagConfig == null) {
            tagConfig = new LinkTagHandler(context);
            // The colour comes from the core module's R rather than this module's.
            tagConfig.setTagColor(ServerTag.NONE, UiUtils.getColor(com.torleto.jtycore.R.color.Violet));
        }

        FaceEntry entry = new FaceEntry();
        String content;
        // Only an exactly empty gift name picks the shorter format that leaves it out; a null name
        // takes the other branch.
        if ("".equals(giftName)) {
            content = UiUtils.formatString(R.string.guard_dialog_tips_content2, userName, giftCount);
        } else {
            content = UiUtils.formatString(R.string.guard_dialog_tips_content, userName, giftCount, giftName);
        }
        Spanned lastSpaned = FaceHelper.toSpanned(
                FaceHelper.getFaceKey(FaceType.DefaultFace, 0), content, true,
                getFaceHelper(FaceType.DefaultFace), entry, tagConfig);

        contentText.setText(lastSpaned);
        contentText.setVisibility(View.VISIBLE);
        hintText.setText(hint);
    }

    /////双按钮布局+上方灰底提示语///////
    public View inflateTwoBtnView() {
        View view = LayoutInflater.from(context).inflate(R.layout.widget_dialog_tips_two_btn, null);

        btn1 = view.findViewById(R.id.tv_btn1);
        btn2 = view.findViewById(R.id.tv_btn2);
        btnHint1 = view.findViewById(R.id.tv_btn_hint1);
        btnHint2 = view.findViewById(R.id.tv_btn_hint2);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onTripleEvent(1, null, null, null);
                }
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onTripleEvent(2, null, null, null);
                }
            }
        });

        return view;
    }

    private TextView btn2;
    private TextView btnHint1;
    private TextView btnHint2;

    /**
     * Requires inflateTwoBtnView. An empty text for either button hides that button.
     */
    public void setTwoBtnText(String btn1Text, String btn2Text, String hint1, String hint2) {
        if (!StringUtils.isEmptySafe(btn1Text)) {
            btn1.setText(btn1Text);
        } else {
            btn1.setVisibility(View.GONE);
        }

        if (!StringUtils.isEmptySafe(btn2Text)) {
            btn2.setText(btn2Text);
        } else {
            // With the second button gone, the layout is adjusted. If there is a first hint, it
            // gets 50 dp top and 5 dp bottom margins and is centred. If not, button 1 gets 60 dp
            // side margins and a 30 dp top margin.
            btn2.setVisibility(View.GONE);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (!StringUtils.isEmptySafe(hint1)) { //用提示文本修饰下
                layoutParams.setMargins(0, ScreenAdapter.dpToPxInt(50), 0, ScreenAdapter.dpToPxInt(5));
                btnHint1.setLayoutParams(layoutParams);
                btnHint1.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                layoutParams.setMargins(ScreenAdapter.dpToPxInt(60), ScreenAdapter.dpToPxInt(30), ScreenAdapter.dpToPxInt(60), 0);
                btn1.setLayoutParams(layoutParams);
            }
        }

        if (!StringUtils.isEmptySafe(hint1)) {
            btnHint1.setText(hint1);
        } else {
            btnHint1.setVisibility(View.GONE);
        }

        if (!StringUtils.isEmptySafe(hint2)) {
            btnHint2.setText(hint2);
        } else {
            btnHint2.setVisibility(View.GONE);
        }
    }

    /// faceHeper///////
    FaceImageGetter getFaceHelper(FaceType type) {
        if (null == faceHelper) {
            faceHelper = new FaceImageGetter(false);
        }
        // The getter is shared by setContent and setGuardContent and is created once. Its large
        // face size is reset to 25 by 25 on every call.
        faceHelper.setLargeSize(25, 25);

        return faceHelper;
    }

}

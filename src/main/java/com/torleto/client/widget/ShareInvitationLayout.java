/*
 * An invitation panel. It inflates the share layout and hides the SMS row when there is no usable
 * SMS text. It fills a text gallery from a string array resource. One click listener handles the
 * panel's views: it opens a share channel, copies the user's code or opens an invite-code dialog.
 * Confirming the dialog starts an EventDispatcher that uses eventListener twice. On a non-sticky
 * event it enqueues the binding request built from inviteCode. On a sticky event it shows the
 * result. So inviteCode must be stored before the dispatch starts.
 */
package com.torleto.client.widget;

import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.raldedor.packet.R;
import com.torleto.client.storage.ShareInfoProvider;
import com.torleto.client.model.BaseParam;
import com.torleto.client.model.Share.ShareConfig;
import com.torleto.client.model.Share.ShareTypeModel;
import com.torleto.client.service.ConfigService;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ShareHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.widget.dialog.InputDialog;
import com.torleto.client.widget.mygallery.TextGalleryView;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 邀请 界面
 */
public class ShareInvitationLayout extends LinearLayout {
    /**
     * Kept from initViews and used later for the share calls, the clipboard service, tips and the
     * input dialog.
     */
    private Context context;
    private TextView moreView;
    private TextView myCodeView,copyView,inputCodeButton;

    private LinearLayout wxFriendLayout,wxCircleLayout,msgLayout;
    private TextGalleryView userListGallery;
    private InputDialog inputCodeDialog;
    /**
     * Written by dialogListener just before a dispatch and read by eventListener when the request
     * is built; this field is the only link between the two.
     */
    private String inviteCode;


    public ShareInvitationLayout(Context context){
        super(context);
        initViews(context);
    }
    public ShareInvitationLayout(Context context,@Nullable AttributeSet attrs){
        super(context,attrs);
        initViews(context);
    }
    public ShareInvitationLayout(Context context,@Nullable AttributeSet attrs,int defStyleAttr){
        super(context,attrs,defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        this.context = context;
        // Passing this as the root attaches the inflated children to this layout, so the lookups
        // below search this view's own tree.
        View view = View.inflate(context, R.layout.widget_share_invitation,this);
        moreView = (TextView)view.findViewById(R.id.tv_share_more);
        myCodeView = (TextView) view.findViewById(R.id.tv_share_my_code);
        copyView = view.findViewById(R.id.tv_share_copy);
        inputCodeButton = view.findViewById(R.id.btn_share_input_code);
        wxFriendLayout = view.findViewById(R.id.lly_share_wx_f);
        wxCircleLayout = view.findViewById(R.id.lly_share_wx_c);
        msgLayout = view.findViewById(R.id.lly_share_msg);

        userListGallery = view.findViewById(R.id.tgv_user_list);

        // Runs after every view is found, because initData hides msgLayout and fills the gallery,
        // and setClickListeners registers a listener on each found view.
        initData();
        setClickListeners();

    }

    private void initData(){
        //没有短信省略 短信
        String market = ShareInfoProvider.getSmsText();
        // Hides the SMS row when the text is null, empty or longer than 140 characters; for
        // example, 141 characters hide it. Only setShareMsgLayout can show it again.
        if (market == null||market.isEmpty()||market.length()>140){
            msgLayout.setVisibility(GONE);
        }
        // Each string becomes a BaseParam with only name set, kept in array order; an empty array
        // gives the gallery an empty list.
        String[] arr = PlatformContext.getApplication().getResources().getStringArray(com.torleto.jtycore.R.array.share_rotation_play);
        BaseParam param;
        List<BaseParam> result = new ArrayList<>();
        for (String s: arr) {
            param = new BaseParam();
            param.name = s;
            result.add(param);
        }
        userListGallery.setItems(result);
    }

    private void setClickListeners(){
        // A single listener serves all seven registered views and picks its action by view id; a
        // click on the code text itself matches no case and ends in default.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareConfig shareConfig;
                switch (view.getId()){
                    case R.id.tv_share_more:
                        DeepLinkRouter.navigate(getContext(), ServerTag.open_share,null);
                        break;
                    case R.id.lly_share_wx_f:
                        // The config is fetched again on every click and its type is set before
                        // sharing; a null config makes the click do nothing.
                        shareConfig = ShareInfoProvider.getShareConfig();
                        if (shareConfig != null){
                            shareConfig.setType(ShareTypeModel.weixinFirnd);
                            ShareHelper.prepareAndShare(context,shareConfig);
                        }
                        break;
                    case R.id.lly_share_wx_c:
                        shareConfig = ShareInfoProvider.getShareConfig();
                        if (shareConfig != null){
                            shareConfig.setType(ShareTypeModel.weixinCircle);
                            ShareHelper.prepareAndShare(context,shareConfig);
                        }
                        break;
                    case R.id.lly_share_msg:
                        shareConfig = ShareInfoProvider.getShareConfig();
                        if (shareConfig != null){
                            shareConfig.setType(ShareTypeModel.sms);
                            ShareHelper.prepareAndShare(context,shareConfig);
                        }
                        break;
                    case R.id.tv_share_copy:
                        //复制到剪切板
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setText(myCodeView.getText());
                        DialogHelper.showTipById(context,R.string.clipboard_copy_success);
                        break;

                    case R.id.btn_share_input_code:
                        // The dialog is created on the first click and reused after that; its
                        // title is set again before each show.
                        if (inputCodeDialog != null){
                            inputCodeDialog.setTitle(R.string.share_input_invitation_code);
                            inputCodeDialog.show();
                        }else {
                            inputCodeDialog = new InputDialog(context);
                            inputCodeDialog.disableCancel(false);
                            inputCodeDialog.setTitle(R.string.share_input_invitation_code);
                            inputCodeDialog.setButtons(DialogType.ok, dialogListener);
                            inputCodeDialog.show();
                        }

                        break;
                    default:
                        break;
                }
            }
        };
        moreView.setOnClickListener(listener);
        myCodeView.setOnClickListener(listener);
        copyView.setOnClickListener(listener);
        inputCodeButton.setOnClickListener(listener);
        wxFriendLayout.setOnClickListener(listener);
        wxCircleLayout.setOnClickListener(listener);
        msgLayout.setOnClickListener(listener);
    }

    /**
     * Goes on only for an ok pick with non-null data, a non-empty code and a code-view text that
     * parses to a non-zero long. For example, "12345" with input "AB9" starts a dispatch, while
     * "abc" parses to the default 0 and stops it.
     */
    InputDialog.OnPickListener dialogListener = new InputDialog.OnPickListener() {
        @Override
        public void onPick(DialogPick pick, InputDialog dlg, Object requestData, Object userData) {
            if (pick == DialogPick.ok && requestData!=null) {
                inviteCode = (String)requestData;
                long l = StringUtils.parseLongOr(myCodeView.getText().toString(), 0);
                if (l != 0 && !StringUtils.isEmptySafe(inviteCode)){
                    // A new dispatcher is made for each confirmed code, with eventListener given
                    // as both of its callbacks.
                    EventDispatcher dispatcher = new EventDispatcher();
                    dispatcher.setCallbacks(eventListener, eventListener);     // receives the result
                    dispatcher.dispatchDeferred();
                }
            }
        }
    };

    private EventCallback eventListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            if (!event.sticky) {                    // first pass: queue the binding request
                // Builds the request from the inviteCode stored by dialogListener, so a later
                // submission overwrites it before its own dispatch.
                EventMessage msg = ConfigService.syncTime(inviteCode,true);
                event.getDispatcher().enqueue(msg);
                event.getDispatcher().sendToHandler();
            }
            else if (event.getFirst() != null) {    // result pass: show the outcome
                // A first value of false shows the second value as the message; true shows the
                // success tip and hides the input button; any other first value shows nothing.
                if (event.getFirst().equals(false))
                    DialogHelper.showTip(context, event.getSecond().toString());
                else if (event.getFirst().equals(true)) {
                    DialogHelper.showTipById(context,R.string.share_binding_invitation_code_ok);
                    setInputCodeItemVisibility(false);
                }
            }
        }
    };

    /**
     * Shows or removes the invite-code button; it is also called after a binding succeeds.
     */
    public void setInputCodeItemVisibility(boolean show){
        inputCodeButton.setVisibility(show?View.VISIBLE:View.GONE);
    }
    /**
     * Lets the owner show the SMS row again after initData has hidden it, or hide it.
     */
    public void setShareMsgLayout(boolean visibility){
        msgLayout.setVisibility(visibility?VISIBLE:GONE);
    }

}

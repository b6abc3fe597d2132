/*
 * Runs a complaint screen in which the user picks a reason from a drop-down list, types text and
 * contact details, and attaches photos chosen in a separate grid activity. bindData inflates the
 * layout, fills the shared request from intent extras and wires one click listener. The commit
 * button validates input, copies the fields into the request, shows a progress dialog and starts
 * an EventDispatcher whose callback sends the report, uploads each photo and sends the report
 * again with the photo tokens. That callback reports progress, errors and success only by posting
 * messages to handler7, which drives the dialog. sendState and startTime together mark the current
 * send, so a cancelled send stops posting results.
 */
package com.torleto.client.ui.feedback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.data.options.UserInfoOptions;
import com.torleto.client.service.ConfigService;
import com.torleto.client.service.ContentApi;
import com.torleto.client.model.DialogButton;
import com.torleto.client.model.media.MediaRequest;
import com.torleto.client.model.param.ParamInfo;
import com.torleto.client.model.param.SessionParam;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.ui.activity.ImageSelect.ImageSelectGridActivity;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.ImageSelect.ImageSelectHelper;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.client.widget.dialog.DriftListDialog;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.ResultCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.Media.ImageCompressor;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 投诉视图
 */
public class FeedbackView extends BaseDialogPresenter
{
    //region Variables
    private LinearLayout photoLayout;
    private RelativeLayout customTypeLayout;
    private TextView customTypeText;
    private ImageView customIcon;
    private ImageView photoView;//添加图片按钮
    private EditText contentInput;
    private EditText phoneInput;
    private LinearLayout otherLayout;
    private EditText qqInput;
    private EditText wxInput;
    private EditText emailInput;
    private TextView commitButton;

    /**
     * Picker session reused across picks; pickImages creates it on first use with a limit of 6,
     * and onActivityResult reads the selection back from it.
     */
    private ImageSelectSession imagePicker;
    /**
     * Starts at 1 because child 0 of photoLayout is always kept, since onActivityResult removes
     * only children from index 1 on. addPhotoView also uses the current value as the new
     * thumbnail's view id.
     */
    private int photoIndex = 1;//下一张图片在布局中的位置
    /**
     * Goes up once per thumbnail added and down once per delete tap; pickImages checks it, and the
     * send callback uses it as the progress maximum.
     */
    int photoCount = 0;
    /**
     * Renewed on every commit; the send callback copies it into a local mark and stops as soon as
     * the two differ, so a send started earlier cannot post results for a later one.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Filled from the picker session in onActivityResult, trimmed by thumbnail delete taps, and
     * set to null after a successful send.
     */
    private ArrayList<MediaRequest> photoList = new ArrayList<>();
    /**
     * Shared by bindData (extras), the reason picker (type), the commit click (text fields) and
     * the send callback, which sets step and mediaList and posts it.
     */
    ParamInfo request = null;
    /**
     * Set to 1 on commit and back to 0 by the cancel confirmation, the error message and the
     * success message; every stage of the send callback requires 1 to go on.
     */
    private int sendState = 0;//0:无 ,1:req
    boolean sending = false;
    //endregion

    private List<String> typeNames = new ArrayList<>();

    public FeedbackView(BaseActivity activity)
    {
        super(activity);
    }

    @Override
    public void bindData(Object data)
    {
        // The layout must be inflated before initViews, because findView looks the controls up in
        // it, and request must exist before the extras are written into it.
        inflateLayout(R.layout.view_freeback);
        request = new ParamInfo();
        initViews();//控件初始化
        // Extras arrive as strings and an unparsable or missing value yields -1. Example: "m_key"
        // = "abc" gives -1, so the key falls back to the logged-in user id.
        int id = StringUtils.parseIntegerOr(getIntent2().getStringExtra("m_key"), -1);
        if (id > 0)
            request.key = id;
        else
            request.key = UserSession.userId.longValue();
        // Type and source are overwritten only by positive values; otherwise the request keeps
        // whatever the ParamInfo constructor set.
        id = StringUtils.parseIntegerOr(getIntent2().getStringExtra("m_type"), -1);
        if (id > 0)
            request.type = id;
        id = StringUtils.parseIntegerOr(getIntent2().getStringExtra("m_source"), -1);
        if (id > 0)
            request.source = id;
        // Prefilled text goes both into the request and into the input box, so the user can edit
        // it before committing.
        String text = getIntent2().getStringExtra("m_content");
        if (!StringUtils.isEmptySafe(text)) {
            request.content = text;
            contentInput.setText(text);
        }
        loadTypeNames();
        bindClicks();
    }

    /**
     * 1、控件初始化
     */
    private void initViews()
    {
        photoLayout = (LinearLayout) findView(R.id.freeback_photo_layout);
        customTypeLayout = (RelativeLayout) findView(R.id.view_freeback_custom);
        customTypeText = (TextView) findView(R.id.view_freeback_custom_content);
        customIcon = (ImageView) findView(R.id.view_freeback_custom_icon);
        photoView = (ImageView) findView(R.id.freeback_photo);
        contentInput = (EditText) findView(R.id.freeback_content);
        phoneInput = (EditText) findView(R.id.freeback_phone);
        otherLayout = (LinearLayout) findView(R.id.freeback_other);
        qqInput = (EditText) findView(R.id.freeback_qq);
        wxInput = (EditText) findView(R.id.freeback_wx);
        emailInput = (EditText) findView(R.id.freeback_email);
        commitButton = (TextView) findView(R.id.commit);
    }

    /**
     * 2、加载投诉类型标题
     */
    private void loadTypeNames()
    {
        UserInfoOptions options = new UserInfoOptions();
        // Appends, so the list holds the options once as long as bindData runs once.
        typeNames.addAll(options.getFreebackOptions());
    }

    /**
     * 3、绑定点击事件:返回,添加图片,自定义选择举报原因,提交
     */
    private void bindClicks()
    {
        // One listener serves all four clickable views and tells them apart by view id.
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switch (view.getId()) {
                    case R.id.bar_title_action_back:
                        //返回
                        getBaseActivity().finish();
                        break;
                    case R.id.freeback_photo:
                        //选图
                        pickImages();
                        break;
                    case R.id.view_freeback_custom:
                        //展开自定义选择举报原因
                        showTypePicker(customTypeLayout);
                        // The arrow points up while the list is open; the pick and cancel handlers
                        // in showTypePicker set it back down.
                        customIcon.setImageResource(R.drawable.btn_more_up);
                        break;
                    case R.id.commit:
                        //发送之前,验证,弹出告示框
                        if (!validateInput()) {
                            return;
                        }
                        //验证,组装request
                        request.content = contentInput.getText().toString().trim();
                        request.phone = phoneInput.getText().toString().trim();
                        request.qq = qqInput.getText().toString().trim();
                        request.weixin = wxInput.getText().toString().trim();
                        request.contact = emailInput.getText().toString().trim();
                        // The state and fresh stamp are set before the dialog and the dispatch so
                        // the callback's guard treats this send as the current one.
                        sendState = 1;
                        startTime = System.currentTimeMillis();
                        showSendingDialog();//发送中,

                        // A new dispatcher is made per commit, and all upload work runs in
                        // sendCallback.
                        EventDispatcher dispatcher = new EventDispatcher();
                        dispatcher.setCallback(sendCallback);//先上次json,再次媒体
                        dispatcher.dispatchDeferred();
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(listener);
        customTypeLayout.setOnClickListener(listener);//自定义选择举报原因
        commitButton.setOnClickListener(listener);// 发送投诉
        photoView.setOnClickListener(listener);// 选择图片
    }

    /**
     * Checks run in order and stop at the first failure, each showing a tip. A reason below 1 is
     * rejected. Reason 1 needs text. A non-empty phone must pass the mobile check, while an empty
     * phone is allowed. Reasons above 1 need text or at least one photo. Example: reason 3, empty
     * text and two photos passes.
     */
    boolean validateInput()
    {
        //检查举报行为是无
        if (request.getType() < 1) {
            DialogHelper.showTip(this.getBaseActivity(), getResources2().getString(R.string.freeback_custom_reason));
            return false;
        }
        //检查: 举报类型为1时,填写投诉内容是否为空
        if (request.getType() == 1 && (contentInput.getText().toString().trim().equals("") || contentInput.getText().toString().trim() == null) ) {
            DialogHelper.showTip(this.getBaseActivity(), getResources2().getString(R.string.freeback_custom_error));
            contentInput.requestFocus();
            return false;
        }
        //检查手机号,当手机号输入框不为空时
        if (phoneInput.getText().toString().trim() != null && !phoneInput.getText().toString().trim().equals("") && !Validator.isMobilePhone(phoneInput.getText().toString().trim())){
            DialogHelper.showTipById(this.getBaseActivity(), R.string.user_login_username_error);
            phoneInput.requestFocus();
            return false;
        }
        //检查: 举报类型大于1时,投诉内容是否为空 && 展示图片是否为空
        if(request.getType() > 1 && StringUtils.isEmptySafe(contentInput.getText().toString().trim()) && photoList != null && photoList.size() <= 0) {
            DialogHelper.showTip(this.getBaseActivity(), getResources2().getString(R.string.freeback_custom_error));
            contentInput.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * 4、选择图片
     */
    private void pickImages()
    {
        //图片的个数
        if(photoCount > 6)
            return;
        //初始化选图器,已存在时复用imagePicker
        if (imagePicker == null) {
            // On first use the session is made with a limit of 6 and emptied.
            imagePicker = ImageSelectHelper.create(6);
            imagePicker.clear();
        }
        else if (imagePicker.getSelectedCount() > 0) {//选图器存在,判断是否有图片了
            // Later opens push photoList back into the session, so photos removed with a
            // thumbnail's delete icon are also gone from the picker.
            ImageSelectHelper.fillSession(photoList, imagePicker);//把多个图片放进选图器
        }
        //定向跳到选图器视图
        Intent intent = new Intent(getBaseActivity(), ImageSelectGridActivity.class);
        //把选图器ID作为值传入intent
        intent.putExtra("pick_instance_id", imagePicker.getInstanceId());
        //再开启一个视图,所以采用startActivityForResult(intent, requestCode)
        getBaseActivity().startActivityForResult(intent, 170);
    }

    /**
     *选完图片回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only result code 1004 with request code 170 rebuilds the thumbnails; any other result
        // code goes to super. Example: three photos picked gives thumbnails at children 1, 2 and
        // 3, leaving photoIndex 4 and photoCount 3.
        if (resultCode == 1004) {
            if (data != null && requestCode == 170) {
                photoCount = 0;//重置图片的个数
                photoIndex = 1;//图片的下标
                ImageSelectHelper.readSession(photoList, imagePicker);//把选中的图片放进photoList
                // Old thumbnails are removed first so that re-picking replaces the row instead of
                // appending to it.
                if (photoLayout.getChildCount() > 1)//取得图片布局中子view的个数 > 1
                    photoLayout.removeViews(1, photoLayout.getChildCount() - 1);//删除除了索引为0的所有图片
                for (MediaRequest media : photoList) {
                    photoLayout.addView(addPhotoView(media.localPath), photoIndex++);//把每张图片添加进布局显示
                }
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 5、自定义选择举报原因
     */
    private void showTypePicker(View view)
    {
        // With no titles loaded no dialog is shown.
        if(typeNames.size() <= 0)
            return;
        ArrayList<DialogButton> buttons = new ArrayList<>(typeNames.size() + 1);

        //1.由typeNames生产Button的标题
        for (int i = 0; i < typeNames.size(); i++) {
            // Each button id equals its list position, so the picked index maps straight back to
            // typeNames.
            buttons.add(new DialogButton(i, typeNames.get(i)));
        }
        //2.选择事件:   设置举报原因,对Button空判断
        final DriftListDialog dialog = new DriftListDialog(this.getContext());
        DriftListDialog.PickListener listener = new DriftListDialog.PickListener()
        {
            @Override
            public void onPick(DialogPick pick, int index, DriftListDialog dialog, Object extra)
            {
                DialogButton button = dialog.findItem(index);
                if (button != null) {
                    customTypeText.setText(button.message);
                    // The picked index is stored as the reason type as it stands; only index 9
                    // shows the QQ, WeChat and email fields.
                    request.type = index;//设置举报原因索引
                    if (index == 9)//index=9时才显示其他联系方式
                        otherLayout.setVisibility(View.VISIBLE);
                    else
                        otherLayout.setVisibility(View.GONE);
                }
                // The arrow is reset even when no button matches the index.
                customIcon.setImageResource(R.drawable.btn_more_down);//箭头向下
            }
        };
        //3.生产dialog
        dialog.setItems(buttons, false);
        dialog.setListener(listener);
        // Dismissing the list without a pick also resets the arrow.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                customIcon.setImageResource(R.drawable.btn_more_down);
            }
        });
        dialog.showAnchored(view);
    }

    /**
     * 6、添加图片
     */
    private RelativeLayout addPhotoView(String path)
    {
        //添加Item数量
        photoCount++;
        // The thumbnail takes the add button's width and height, with a 20 px left gap.
        LinearLayout.LayoutParams linparams = new LinearLayout.LayoutParams(photoView.getLayoutParams().width, photoView.getLayoutParams().height);
        linparams.setMargins(20, 0, 0, 0);
        final RelativeLayout photoItem = new RelativeLayout(getBaseActivity());

        // The id is the position this thumbnail will be inserted at.
        photoItem.setId(photoIndex);
        photoItem.setLayoutParams(linparams);

        ImageView photo = new ImageView(getBaseActivity());
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photo.setLayoutParams(linparams);
        photoItem.addView(photo, linparams);

        // A 5 dp inset places the delete icon in the top-right corner.
        int margin = ScreenAdapter.dpToPxInt(5);

        RelativeLayout.LayoutParams relparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        final ImageView delete = new ImageView(getBaseActivity());

        relparams.topMargin = margin;
        relparams.rightMargin = margin;
        delete.setImageResource(R.drawable.ico_deletepic_b);
        delete.setLayoutParams(relparams);
        // The tag holds the photo path so the click handler can find the matching entry in
        // photoList.
        delete.setTag(path);
        photoItem.addView(delete);
        delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the first entry whose localPath equals the tag is removed, so of two
                // identical paths one stays.
                for(int i = 0; i<photoList.size(); i++){
                    if(v.getTag().equals(photoList.get(i).localPath)){
                        photoList.remove(i);
                        break;
                    }
                }
                photoLayout.removeView(photoItem);
                photoCount--;
            }
        });
        // Passing 0 for both sizes leaves image sizing to ImageLoaderUtil.
        ImageLoaderUtil.loadObjectWithSize((Context) getBaseActivity(), photo, (Object) path, 0, 0);
        return photoItem;
    }

    /**
     * 7、准备发送... ...
     */
    ProgressDialog progressDialog3 = null;
    PickDialog confirmDialog2 = null;
    DialogInterface.OnCancelListener cancelListener = null;
    TripleArgEventCallback resultCallback = null;
    private void showSendingDialog()
    {
        // One progress dialog is kept and reused across sends; mode 3 is used when photos are
        // attached and mode 0 otherwise.
        if (progressDialog3 == null)
            progressDialog3 = new ProgressDialog(getBaseActivity());
        if (photoList != null && photoList.size() > 0)
            progressDialog3.setMode(3);
        else
            progressDialog3.setMode(0);
        // The cancel listener is built once and asks for confirmation before stopping the send.
        if (cancelListener == null) {
            cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    if (confirmDialog2 == null) {
                        confirmDialog2 = new PickDialog(getBaseActivity());
                        confirmDialog2.setMessageRes(R.string.report_cancel_tip);
                        confirmDialog2.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener()
                        {
                            @Override
                            public void onPick(DialogPick pick, PickDialog dialog, Object extra1, Object extra2)
                            {
                                // Confirming sets sendState to 0, so the running send callback
                                // fails its next guard check and returns without posting.
                                if (pick == DialogPick.ok) {
                                    sendState = 0;
                                    sending = false;
                                    progressDialog3.cancel();
                                }
                            }
                        });
                    }
                    confirmDialog2.show();
                }
            };
        }
        // Back and outside taps cannot dismiss the dialog; it closes through cancel calls made
        // from code.
        progressDialog3.setCancelable(false);//能否取消
        progressDialog3.setOnCancelListener(cancelListener);//取消事件
        // Progress starts at zero for every send.
        progressDialog3.setProgress(0, 0);
        progressDialog3.setTitle(R.string.report_sending);//发送中,请耐心等待
        progressDialog3.show();//显示自己提示栏.
    }

    /**
     * 8、发送事件:  先上次json,再次媒体
     */
    private EventCallback sendCallback = new EventCallback()
    {
        @Override
        public void onEvent(EventMessage message)
        {
            // Sticky events are ignored, so only a fresh dispatch starts a send.
            if (message.sticky)
                return;
            boolean hasMedia = false;
            // The stamp is captured once here; each later stage requires sendState 1 and an
            // unchanged startTime, so a cancelled or replaced send exits quietly.
            long mark = startTime;
            if (photoList != null && photoList.size() > 0) {
                hasMedia = true;
                // Message 3 sets the progress maximum to the photo count.
                handler7.sendMessage(handler7.obtainMessage(3, photoCount));
                hasMedia = photoList.size() > 0;
            }
            if (hasMedia) {
                request.step = 1;//只有有图片,才置媒体状态开始上传...
                // With photos and a request that is not yet valid, the report is sent once as type
                // 2 before any upload, and a failure there posts message 1 with the server text.
                if (!request.isValid()) {
                    EventMessage message2 = ConfigService.requestByType(request, 2);//举报内容同步
                    if (sendState == 1 && mark == startTime) {
                        if ((Boolean) message2.getFirst() == false) {
                            handler7.sendMessage(handler7.obtainMessage(1, message2.getSecond().toString()));
                            return;
                        }
                    } else
                        return;
                }
            }
            else
                request.step = 3;

            if (sendState == 1 && mark == startTime)//再次验证
            {
                //没有媒体？则不用走流程...
                if (hasMedia) {
                    request.step = 2;//2是进入媒体上传状态... 接下来是媒体上传!而不是文字上传.
                    ImageCompressor compressor = new ImageCompressor();
                    JSONObject object;
                    JSONArray array = new JSONArray();
                    try {
                        int index = 0;//媒体序号
                        for (MediaRequest media : photoList) {
                            // Entries with forceRefresh set are skipped entirely: they do not
                            // advance index and get no entry in mediaList.
                            if (media.forceRefresh) {
                                continue;
                            }
                            index++;
                            // Only entries whose hasCoins() is false are uploaded; the others are
                            // just shown as 100% and still add their token below.
                            if (media.hasCoins() == false) {
                                media.setKey(((SessionParam) request).key);
                                media.setName(request.name);
                                media.setStartTime(request.getStartTime());//长整型

                                // Each photo posts progress 0, 30 after compression and 100 after
                                // upload. Example: two photos give (1,0), (1,30), (1,100), (2,0),
                                // (2,30), (2,100).
                                handler7.sendMessage(handler7.obtainMessage(4, index, 0));
                                media.setImageType();
                                // Compression targets at most 3,000,000 bytes and 1600 by 1600
                                // pixels; the output path is used only when compress returns 1,
                                // and otherwise no custom path is set.
                                if (compressor.setSource(media.localPath)) {
                                    compressor.setMaxBytes(3000000);
                                    compressor.setMaxSize(1600, 1600);
                                    if (compressor.compress() == 1)
                                        media.setCustomPath(compressor.getOutputPath());
                                }
                                handler7.sendMessage(handler7.obtainMessage(4, index, 30));

                                //上传该媒体
                                EventMessage message2 = ContentApi.sendParamRequest((SessionParam) media, (Handler) null);
                                // The guard is rechecked after the upload returns, since the user
                                // may have cancelled while it ran.
                                if (sendState == 1 && mark == startTime) {
                                    if ((Boolean) message2.getFirst() == false) {
                                        handler7.sendMessage(handler7.obtainMessage(1, message2.getSecond().toString()));
                                        return;
                                    }
                                } else
                                    return;

                                // The compressed temporary file is deleted once its upload has
                                // succeeded.
                                if (media.isCustomPathSet())
                                    compressor.deleteOutputFile();

                                handler7.sendMessage(handler7.obtainMessage(4, index, 100));

                            } else {
                                handler7.sendMessage(handler7.obtainMessage(4, index, 100));
                            }

                            // Each included photo adds one {"url": token} object, and the array is
                            // stored as a string in mediaList.
                            object = new JSONObject();
                            try {
                                object.put("url", media.getToken());//媒体token
                                array.add(object);
                            } catch (JSONException e) {
                                AppLogs.logException(e);
                            }
                        }
                        request.mediaList = array.toString();
                    } catch (Exception ex) {
                        AppLogs.logException(ex);
                        if (sendState == 1 && mark == startTime)
                            handler7.sendMessage(handler7.obtainMessage(1, UiUtils.getString(R.string.freeback_exception)));
                        return;
                    }
                }
                // The final report carries the media list (or none at step 3). A failure posts
                // message 1, and success posts message 2 with the server's second value.
                if (sendState == 1 && mark == startTime) {
                    EventMessage message3 = ConfigService.requestByType(request, 2);//举报内容同步
                    if (sendState == 1 && mark == startTime) {
                        if ((Boolean) message3.getFirst() == false) {
                            handler7.sendMessage(handler7.obtainMessage(1, message3.getSecond().toString()));
                            return;
                        }
                    } else
                        return;
                    handler7.sendMessage(handler7.obtainMessage(2, message3.getSecond().toString()));
                }
            }
        }
    };
    /**
     * Codes: 1 is an error with text, 2 is success, 3 sets the progress maximum from obj, and 4 is
     * per-photo progress with arg1 as the photo number and arg2 as the percent.
     */
    Handler handler7 = new Handler()
    {
        @Override
        public void dispatchMessage(Message msg)        //消息的处理.
        {
            switch (msg.what) {
                case 1:
                    //接口,文字,媒体 发生错误
                    if (confirmDialog2 != null)
                        confirmDialog2.dismiss2(false);
                    // On error the dialogs close, the tip shows the server text and the state
                    // resets so the user can commit again; resultCallback, if set, gets 999004.
                    progressDialog3.cancel();
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    sendState = 0;
                    sending = false;
                    if (resultCallback != null)
                        resultCallback.onTripleEvent(999004, null, null, null);
                    break;
                case 2:
                    //发送接口... 和媒体发送 完成了
                    if (confirmDialog2 != null)
                        confirmDialog2.dismiss2(false);
                    // On success the dialog shows a result and cancels itself from the result
                    // callback; photoList is cleared and the activity closes after 1800 ms.
                    progressDialog3.setTitle(getBaseActivity().getResources().getString(R.string.freeback_custom_ok));
                    progressDialog3.showResult(new ResultCallback()
                    {
                        @Override
                        public void onResult(boolean isOk, Object param)
                        {
                            progressDialog3.cancel();
                        }
                    });
                    sendState = 0;
                    sending = false;
                    photoList = null;
                    if (resultCallback != null)
                        resultCallback.onTripleEvent(999002, null, null, null);
                    getBaseActivity().finishDelayed(1800L);//成功,可以直接退出
                    break;
                case 3:
                    // The maximum comes from photoCount, posted boxed as an Integer.
                    progressDialog3.setMaxProgress(((Integer) msg.obj).intValue());
                    break;
                case 4: //发送媒体进度
                    // resultCallback, if set, also receives each progress step as 999005 with the
                    // photo number and percent.
                    progressDialog3.setProgress(msg.arg1, msg.arg2);
                    //进度调节
                    if (resultCallback != null)
                        resultCallback.onTripleEvent(999005, msg.arg1, msg.arg2, null);
                    break;
                default:
                    break;
            }
            // Calling super keeps normal dispatch, so a message's own callback or handleMessage
            // still runs after the switch.
            super.dispatchMessage(msg);
        }
    };
}

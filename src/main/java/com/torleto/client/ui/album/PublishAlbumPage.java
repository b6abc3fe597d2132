/*
 * Collects one picked photo, a caption and an optional coin price, then publishes them in one
 * deferred sequence and reports the outcome through a Handler. The sending flag links publish to
 * the handler: it is set when a send starts and cleared only when the handler receives the
 * outcome, so taps in between are ignored. The pick session persists between picks and is read
 * back in onActivityResult into the picked list. The first entry of that list is both the preview
 * and the uploaded file. A single param object carries step, charge fields and content through all
 * three calls.
 */
package com.torleto.client.ui.album;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.raldedor.packet.R;
import com.torleto.client.model.media.MediaRequest;
import com.torleto.client.model.param.AlbumParamInfo;
import com.torleto.client.model.param.ListParamInfo;
import com.torleto.client.service.ParamService;
import com.torleto.client.service.RecordApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.ui.activity.ImageSelect.ImageSelectGridActivity;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.ImageSelect.ImageSelectHelper;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.StringUtils;

import java.util.ArrayList;

/**
 * Adds a photo to my album (APublishUserAlbumPhoto, from the album's publish button): a picked
 * picture, a line about it and, when charged, its price in coins. RecordApi.save step 1 gets the
 * upload ticket with the charge settings, the picture goes up under that ticket, and step 2 adds
 * the item to the ticket's draft; the album reloads on the 177 notice (nofince 169).
 */
public class PublishAlbumPage extends BaseDialogPresenter {

    private ImageView photoView;
    private EditText contentEdit;
    private CheckBox chargeBox;
    private EditText moneyEdit;
    /**
     * Created on the first pick and reused, so onActivityResult reads the same selection the
     * picker wrote.
     */
    private ImageSelectSession pickSession;
    /**
     * Only element 0 is previewed and uploaded.
     */
    private final ArrayList<MediaRequest> picked = new ArrayList<MediaRequest>(1);
    /**
     * Reused across publishes; step, money, content and serverId are rewritten on each one.
     */
    private final ListParamInfo param = new ListParamInfo();
    private ProgressDialog progressDialog;
    private boolean sending = false;

    public PublishAlbumPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object data) {
        inflateLayout(R.layout.view_publish_album);
        photoView = (ImageView) findView(R.id.iv_album_photo);
        contentEdit = (EditText) findView(R.id.et_album_content);
        chargeBox = (CheckBox) findView(R.id.cb_album_charge);
        moneyEdit = (EditText) findView(R.id.et_album_money);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                    case R.id.iv_album_photo:
                        pickPhoto();
                        break;
                    case R.id.btn_album_publish:
                        publish();
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(listener);
        photoView.setOnClickListener(listener);
        findView(R.id.btn_album_publish).setOnClickListener(listener);
    }

    private void pickPhoto() {
        if (pickSession == null) {
            pickSession = ImageSelectHelper.createSession();
        }
        Intent intent = new Intent(getBaseActivity(), ImageSelectGridActivity.class);
        intent.putExtra("pick_instance_id", pickSession.getInstanceId());
        // Request code 170 is the one matched in onActivityResult.
        getBaseActivity().startActivityForResult(intent, 170);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a 170 request that ends with result code 1004 updates the selection; every other
        // result, including a cancelled pick, goes to the base presenter.
        if (requestCode == 170 && resultCode == 1004) {
            // The preview changes only when collectSelection reports success and at least one
            // image came back.
            if (ImageSelectHelper.collectSelection(picked, pickSession) && picked.size() > 0) {
                ImageLoaderUtil.loadWithType((Context) getBaseActivity(), -1, photoView, picked.get(0).localPath);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void publish() {
        // Ignores taps while a send is in flight; the handler clears the flag.
        if (sending) {
            return;
        }
        if (picked.isEmpty()) {
            DialogHelper.showTipById(getBaseActivity(), R.string.select_one_image);
            return;
        }
        sending = true;
        param.isCharge = chargeBox.isChecked();
        // The price counts only when charging is ticked. Text that does not parse gives 0, and the
        // long is cast to int. For example, "50" gives 50, while an unticked box gives 0 whatever
        // is typed.
        param.money = param.isCharge ? (int) StringUtils.parseLongOr(moneyEdit.getText().toString(), 0) : 0;
        param.content = contentEdit.getText().toString();
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getBaseActivity());
            progressDialog.setMode(0);
        }
        progressDialog.setTitle(R.string.publish_sending);
        progressDialog.show();
        EventDispatcher dispatcher = new EventDispatcher();
        // Each stage runs only if the previous result's first value is true. The handler therefore
        // receives the result of the first failing stage, or the step-2 result on success.
        dispatcher.setDeferredCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage msg) {
                param.step = 1;
                EventMessage result = RecordApi.save(param);
                if ((boolean) result.getFirst()) {
                    // The upload needs the local file path and image type set on the same param
                    // that step 1 filled.
                    param.setLocalPath(picked.get(0).localPath);
                    param.setImageType();
                    result = ParamService.sendParamRequest(param, null);
                }
                if ((boolean) result.getFirst()) {
                    // the item is the draft the ticket named
                    param.serverId = param.getStartTime();
                    param.step = 2;
                    result = RecordApi.save(param);
                }
                // A what value of 1 means success and 0 means failure; obj is the result's second
                // value, which is shown as the error text.
                handler.sendMessage(handler.obtainMessage((boolean) result.getFirst() ? 1 : 0, result.getSecond()));
            }
        }, new EventMessage(param));
        dispatcher.dispatchDeferred();
    }

    /**
     * Because dispatchMessage is overridden, every message, whether success or failure, first
     * clears sending and closes the dialog.
     */
    private final Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            sending = false;
            progressDialog.cancel();
            if (msg.what == 1) {
                // setPhotoType fills album.type, which is sent as the method extra with the 177
                // notice.
                AlbumParamInfo album = new AlbumParamInfo();
                album.setPhotoType();
                Intent intent = new Intent();
                intent.putExtra("nofince", 169);
                intent.putExtra("method", album.type);
                EventBus.getDefault().postTo(177, intent);
                getBaseActivity().finish();
            } else if (msg.obj != null) {
                DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
            }
        }
    };
}

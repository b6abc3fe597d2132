/*
 * Sends a comment, with or without attached media files, and reports progress and outcome through
 * a progress dialog and an optional callback. sendSelected marks a send as running, stamps
 * startTime, shows the dialog and has an EventDispatcher run uploadListener deferred. The listener
 * fetches an upload token when media is present, uploads each file and stores the returned tokens
 * as JSON on the parameter. It then makes the final request chosen by sendType. Results go to
 * handler as message codes 1 (failure), 2 (success), 3 (file total) and 4 (per-file progress).
 * After every blocking call the listener rechecks state and startTime, so a cancelled or newer
 * send makes the older run stop without reporting.
 */
package com.torleto.client.ui.comment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.R;
import com.torleto.client.cache.BasicStores;
import com.torleto.client.cache.MixedStores;
import com.torleto.client.cache.StoreHolder;
import com.torleto.client.model.DialogButton;
import com.torleto.client.model.media.AuthToken;
import com.torleto.client.model.media.MediaRequest;
import com.torleto.client.model.param.BaseParamInfo;
import com.torleto.client.model.param.MediaTypeParamInfo;
import com.torleto.client.service.ContentApi;
import com.torleto.client.service.DataLoader;
import com.torleto.client.service.DataService;
import com.torleto.client.service.RecordApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.LinkTagHandler;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.face.FaceImageGetter;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.ResultCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.Media.ImageCompressor;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class CommentSender {

	/**
	 * Token returned by the first request when media is present; kept after a failure so a retry
	 * to the same parent reuses it, and cleared on success or when the reply parent changes.
	 */
	AuthToken uploadResult = null;
	BaseParamInfo param = null;
	TripleArgEventCallback callback = null;
	/**
	 * 1 while a send is running and 0 after reset or a handled result; the listener stops at its
	 * next check when this is not 1.
	 */
	private int state = 0;
	/**
	 * Stamp of the current send; the listener captures it and stops if a newer send has replaced
	 * it.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * Selects which request buildSendTask makes (1 to 4) and which store recordSendSuccess
	 * updates.
	 */
	public int sendType = 0;
	/**
	 * Read only when sendType is 3, and only on the first getParam call, to choose the media kind.
	 */
	private int subType = 0;
	/**
	 * Guards against overlapping sends; set in sendSelected and cleared by reset or a handled
	 * result.
	 */
	boolean sending = false;
	Context context;
	ProgressDialog progressDialog = null;
	PickDialog alertDialog = null;
	DialogInterface.OnCancelListener cancelListener = null;
	FaceImageGetter faceParser = null;
	LinkTagHandler tagContext = null;
	ArrayList<DialogButton> messages = null;
	/**
	 * Media entries for the current send; null for a text-only send, and entries with forceRefresh
	 * set are skipped during upload.
	 */
	private ArrayList<MediaRequest> selectedComments=null;

	public CommentSender(Context context,int sendType) {
		this.context=context;
		this.sendType = sendType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}
	public void reset(){
		this.state=0;
		this.sending=false;
	}

	public BaseParamInfo getParam() {
		// The parameter is created once and then reused, so setSubType must be called before the
		// first getParam to take effect. Example: sendType 3 with subType 2 gives a
		// MediaTypeParamInfo of video kind; a subType outside 1 to 3 leaves the kind unset.
		if(param == null){
			if(sendType == 3){
				MediaTypeParamInfo p = new MediaTypeParamInfo();
				switch (subType){
					case 1:
						p.setPhotoKind();
						break;
					case 2:
						p.setVideoKind();
						break;
					case 3:
						p.setSoundKind();
						break;
				}
				param = p;
			} else {
				param = new BaseParamInfo();
			}
		}
		return param;
	}

	public void setCallback(TripleArgEventCallback callback) {
		this.callback = callback;
	}

	/**
	 * 设置回复的对象
	 * @param et 用户输入的控件
	 * @param dataId 上级ID
	 * @param userName 上级昵称
	 */
	public void setReplyTarget(EditText et, long dataId, String userName) {
		// A new parent drops the cached token so the next media send requests a fresh one.
		if(getParam().getParentId() != dataId){
			uploadResult = null;
		}
		getParam().setParentId(dataId);
		// Stores the "@name" prefix on the view so getInputText can strip it from what the user
		// typed.
		et.setTag(R.id.tag_data_id, "@"+userName);
		bindFaceText(et, DeepLinkRouter.toLinkHtml(ServerTag.private_commentParent, "@"+userName));
		// Moves the cursor after the inserted reply prefix before focusing.
		et.setSelection(et.getText().toString().length());
		et.requestFocus();
	}

	public void bindFaceText(EditText et, String str){
		// Both helpers are built lazily once and reused for every later bind.
		if(faceParser==null){
			faceParser = new FaceImageGetter();
		}
		if(tagContext == null){
			tagContext = new LinkTagHandler(PlatformContext.getApplication());
		}
		FaceHelper.setFaceTextByGroup(null, et, str, faceParser, tagContext);
	}

	public String getInputText(EditText et){
		// The prefix is stripped only when a reply parent is set and the text still starts with
		// the stored tag. Example: tag "@Ann" and text "@Ann hi" give " hi" with the space kept;
		// if the user edited the prefix away, the whole text is returned.
		if(param != null && param.getParentId() > 0){
			String util = FaceHelper.toPlainText(et.getText());
			Object obj = et.getTag(R.id.tag_data_id);
			if(obj != null && util.indexOf(obj.toString()) == 0){
				return util.substring(obj.toString().length());
			}
			return util;
		} else {
			return FaceHelper.toPlainText(et.getText());
		}
	}

	/**
	 * 发送最新的评论
	 */
	public synchronized boolean sendNew() {
		return sendSelected(null);
	}

	public synchronized boolean sendSelected(ArrayList<MediaRequest> selectedList) {
		// Returns false without doing anything while a send is running; synchronized so two
		// callers cannot both pass this check.
		if(sending) {
			return false;
		}
		sending = true;
		selectedComments=selectedList;
		state = 1;
		// A fresh stamp makes any older listener still in flight stop at its next check.
		startTime = System.currentTimeMillis();
		showProgress();
		EventDispatcher sg = new EventDispatcher();
		sg.setCallback(uploadListener);
		sg.dispatchDeferred();
		return true;
	}

	private void showProgress() {
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}
		// Mode 3 is used when files are attached, mode 0 for text only.
		if(selectedComments!=null && selectedComments.size()>0){
			progressDialog.setMode(3);
		}else{
			progressDialog.setMode(0);
		}
		// Built once and reused. A cancel before completion asks for confirmation, and only ok
		// resets the sender and closes the dialog. Because the reset makes state 0, the running
		// listener drops its remaining steps.
		if(cancelListener==null){
			cancelListener=new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(!progressDialog.isCompleted()){
						if(alertDialog==null){
							alertDialog = new PickDialog(context);
							alertDialog.setMessageRes(R.string.comment_cancel_tip);
							alertDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
								@Override
								public void onPick(DialogPick p, PickDialog d, Object tag, Object data) {
									if(p == DialogPick.ok) {
										reset();
										progressDialog.cancel();
									}
								}
							});
						}
						alertDialog.show();
					} else{
						progressDialog.cancel();
					}
				}
			};
		}
		progressDialog.setCancelable(false);
		progressDialog.setOnCancelListener(cancelListener);
		// Progress starts from zero on every send.
		progressDialog.setProgress(0, 0);
		progressDialog.setTitle(R.string.comment_sending);
		progressDialog.show();
	}

	private EventMessage buildSendTask() {
		// Called once for the token (stage 1) and once for the final send (stage 2 or 3). The
		// result's first item is the success Boolean, the second a message, the third a payload.
		// Any sendType outside 1 to 4 returns null.
		EventMessage resultMessage = null;
		switch (sendType) {
			case 1:
				resultMessage = ContentApi.loadCount(param);
				break;
			case 2:
				resultMessage = DataLoader.loadDetailByType(param);
				break;
			case 3:
				resultMessage = RecordApi.performAction(param);
				break;
			case 4:
				resultMessage = DataService.loadDetail(param);
				break;
		}
		return resultMessage;
	}

	private EventCallback uploadListener = new EventCallback() {
		@Override
		public void onEvent(EventMessage in) {
			// Sticky events are ignored; only a fresh dispatch starts the work.
			if(!in.sticky) {
				long tSign = startTime;
				//获取需要传递的媒体文件(图片或音频)
				int mediaSize = 0;
				// Only whether mediaSize is above zero is used later. Example: 4 entries with the
				// last flagged gives 3; a single flagged entry gives 0, so the send goes out as
				// text only.
				if(selectedComments!=null && selectedComments.size()>0){
					// The file total sent to the dialog counts every entry, flagged ones included.
					handler.sendMessage(handler.obtainMessage(3, selectedComments.size()));
					if(selectedComments.size() == 1){
						if(!selectedComments.get(0).forceRefresh){
							mediaSize = 1;
						}
					} else {
						if(selectedComments.get(0).forceRefresh){
							mediaSize = selectedComments.size() - 1;
						} else if(selectedComments.get(selectedComments.size()-1).forceRefresh){
							mediaSize = selectedComments.size() - 1;
						}
					}
				}
				if(mediaSize > 0){
					param.stage = 1;
					//1.判断是否需要上传媒体数据
					if(uploadResult == null){
						EventMessage result = buildSendTask();
						// Stops if the send was cancelled or replaced while the request was
						// running.
						if(state != 1 || tSign != startTime){
							return;
						}
						if(!(Boolean) result.getFirst()) {
							handler.sendMessage(handler.obtainMessage(1, result.getSecond().toString()));
							return;
						}
						uploadResult=(AuthToken) result.getThird();
						//接口请求成功
					}
					param.setOwnerId(uploadResult.userId);
				} else {
					// Stage 3 marks a text-only final send.
					param.stage = 3;
				}
				if(state != 1 || tSign != startTime){
					return;
				}
				if(mediaSize > 0){
					param.stage = 2;
					try	{
						int nowIndex=0;
						ImageCompressor compressor = new ImageCompressor();
						JSONArray jsonArray=new JSONArray();
						for (MediaRequest temp:selectedComments) {
							// Flagged entries are neither counted, uploaded nor added to the JSON.
							if(temp.forceRefresh){
								continue;
							}
							// File index is 1-based over unflagged entries. Example: entries
							// [flagged, a, b] report a as 1 and b as 2.
							nowIndex++;
							// An entry for which hasCoins is true is reported as complete without
							// upload, but its token is still added to the JSON below.
							if(temp.hasCoins()){
								handler.sendMessage(handler.obtainMessage(4,nowIndex,100));
							} else {
								handler.sendMessage(handler.obtainMessage(4,nowIndex,0));
								// The upload request takes the server, token and user id from the
								// token result.
								temp.setKey(uploadResult.server);
								temp.setName(uploadResult.token);
								temp.setStartTime(uploadResult.userId);
								temp.setImageType();
								//判断图片是否需要压缩
								if(compressor.setSource(temp.localPath)){
									compressor.setMaxSize(1600, 1600);
									if(compressor.compress() == 1){
										temp.setCustomPath(compressor.getOutputPath());
									}
								}
								// Each file reports 30 percent before its upload and 100 after.
								handler.sendMessage(handler.obtainMessage(4, nowIndex, 30));
								EventMessage result2 = ContentApi.sendParamRequest(temp,null);
								if(state != 1 || tSign != startTime){
									return;
								}
								if(!(Boolean) result2.getFirst()){
									handler.sendMessage(handler.obtainMessage(1,result2.getSecond().toString()));
									return;
								}
								// The temporary compressed file is deleted only after a successful
								// upload; the same compressor is reused for every entry.
								if(temp.isCustomPathSet()){
									compressor.deleteOutputFile();
								}
								handler.sendMessage(handler.obtainMessage(4, nowIndex, 100));
							}
							JSONObject imgInfo=new JSONObject();
							try {
								// Each entry adds {"url": token}, and the whole array is stored on
								// the parameter before the final send.
								imgInfo.put("url",temp.getToken());
								jsonArray.add(imgInfo);
							} catch (JSONException e) {
								AppLogs.logException(e);
							}
						}
						param.setImageJson(jsonArray.toString());
					} catch (Exception ex){
						// Any exception reports a generic failure unless this send has already
						// been cancelled or replaced.
						if(state == 1 && tSign == startTime) {
							handler.sendMessage(handler.obtainMessage(1,UiUtils.getString(R.string.comment_exception)));
						}
						return;
					}
				}
				if(state != 1 || tSign != startTime){
					return;
				}
				EventMessage result = buildSendTask();
				if(state != 1 || tSign != startTime){
					return;
				}
				if(!(Boolean) result.getFirst()) {
					handler.sendMessage(handler.obtainMessage(1, result.getSecond().toString()));
					return;
				}
				//接口请求成功
				recordSendSuccess();
				// The second item of the final result becomes the dialog title on success.
				handler.sendMessage(handler.obtainMessage(2, result.getSecond()));
			}
		}
	};

	Handler handler = new Handler() { 
		@Override 
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
				// Failure closes any pending confirmation and the dialog, shows the text, frees
				// the sender and signals 999004; the token is kept for a retry.
				case 1: {
					if(alertDialog!=null){
						alertDialog.dismiss2(false);
					}
					progressDialog.cancel();
					DialogHelper.showTip(context, msg.obj.toString());
					state = 0;
					sending=false;
					if(callback != null){
						callback.onTripleEvent(999004,null,null,null);
					}
					break;
				}
				// Success uses the server text as title or a default, then clears the token and
				// file list so the next send starts clean, and signals 999003.
				case 2: {
					if(alertDialog!=null){
						alertDialog.dismiss2(false);
					}
					if(msg.obj != null){
						progressDialog.setTitle(msg.obj.toString());
					}else{
						progressDialog.setTitle(context.getResources().getString(R.string.comment_sending_ok));
					}
					progressDialog.showResult(new ResultCallback() {
						@Override
						public void onResult(boolean ok, Object data) {
							progressDialog.cancel();
						}
					});
					uploadResult = null;
					state = 0;
					sending=false;
					selectedComments=null;
					if(callback != null){
						callback.onTripleEvent(999003,null,null,null);
					}
					break;
				}
				case 3: {//更新文件总数
					progressDialog.setMaxProgress((Integer) msg.obj);
					break;
				}
				// Forwards file index and percent to the callback as event 999005.
				case 4: {//更新进度
					progressDialog.setProgress(msg.arg1, msg.arg2);
					if(callback != null){
						callback.onTripleEvent(999005,msg.arg1,msg.arg2,null);
					}
					break;
				}
				// Codes 5 and 6 only show the delete result tips.
				case 5:{
					DialogHelper.showTip(context, context.getResources().getString(R.string.delete_success));
					break;
				}
				case 6:{
					DialogHelper.showTip(context, context.getResources().getString(R.string.delete_fail));
					break;
				}
			}
			// The base dispatch still runs after the switch, so any handleMessage or message
			// callback also runs.
			super.dispatchMessage(msg);
		}  
	}; 
	
	void recordSendSuccess(){
		// For each type, the target's flag is set and a cached count above zero is raised by one
		// (cached 5 becomes 6; 0 stays unset). An Intent then goes to the event bus. Types 3 and 4
		// share the value store; other types do nothing.
		switch (sendType) {
			case 1:
				MixedStores.getCounterStore().sendRemoteFlag(param.getTargetId(), true);
				int cc = MixedStores.getCounterStore().queryRemote(param.getTargetId(),0);
				if(cc>0) {
					MixedStores.getCounterStore().sendRemote(param.getTargetId(), cc+1, false);
				}
				Intent intent = new Intent();
				intent.putExtra("nofince", 168);
				EventBus.getDefault().postTo(171,intent );
				break;
			case 2:
				StoreHolder.getLevelStore().sendRemoteFlag(param.getTargetId(), true);
				int cc2 = StoreHolder.getLevelStore().queryRemote(param.getTargetId(),0);
				if(cc2>0) {
					StoreHolder.getLevelStore().sendRemote(param.getTargetId(), cc2+1, false);
				}
				Intent intent2 = new Intent();
				intent2.putExtra("nofince", 169);
				EventBus.getDefault().postTo(173,intent2);
				break;
			case 3:
			case 4:
				BasicStores.getValueStore().sendRemoteFlag(param.getTargetId(), true);
				int cc3 = BasicStores.getValueStore().queryRemote(param.getTargetId(),0);
				if(cc3>0) {
					BasicStores.getValueStore().sendRemote(param.getTargetId(), cc3+1, false);
				}
				Intent intent3 = new Intent();
				intent3.putExtra("nofince", 169);
				EventBus.getDefault().postTo(189,intent3 );
				break;
		}
	}
}

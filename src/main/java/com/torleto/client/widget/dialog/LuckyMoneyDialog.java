/*
 * Shows a red-packet dialog that starts with a closed envelope and an open button, then flips the
 * button and reveals up to two link buttons. setMoneyInfo fills the title, the remark (rendered
 * with face images and clickable tags) and the reward amount from an OrderInfo, and should be
 * called before the user taps open. Tapping open posts message 0 to the handler, which runs a 500
 * ms rotation. Each finished rotation posts 0 again until three have completed, then posts 1 to
 * show the opened state. Link taps go through DeepLinkRouter, and cancelling also clears and
 * resumes the TaskDispatcher.
 */
package com.torleto.client.widget.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.classify.OrderInfo;
import com.torleto.client.task.dispatch.TaskDispatcher;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.LinkTagHandler;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.TextTagContext.TextTagHelper;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.face.FaceImageGetter;
import com.torleto.client.tools.face.FaceType;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.ServerTagCallback;
import com.torleto.platform.libs.StringUtils;

/**
 * 红包弹窗界面
 */
public class LuckyMoneyDialog extends BaseDialog
{

	private RelativeLayout	rootView	= null;
	// 弹窗标题
	private TextView titleText;
	//备注
	private TextView remarkText;
	// 打开、左、右按钮
	private RelativeLayout openButton, leftButton, rightButton;
	// 关闭按钮
	private ImageView closeButton;
	//红包中奖文案、内容
	private LinearLayout rewardLayout;
	/**
	 * Copied from the OrderInfo in setMoneyInfo. An empty link both hides its button and makes a
	 * tap on it do nothing.
	 */
	private String leftLink , rightLink;
	//红包中奖内容
	private TextView contentText;
	//关闭图片
	private ImageView closeImage;
	//按钮
	private TextView leftButtonText, rightButtonText;
	//红包数据
	private OrderInfo moneyInfo;
	private RelativeLayout openLayout;
	/**
	 * Counts finished flips of the open button. The third one switches to the opened state.
	 */
	private int openCount = 0;
	//点亮备注文字中的tag
	private LinkTagHandler tagContext  = null;
	FaceImageGetter faceHelper = null;
	
	/**
	 * Message 0 runs one flip animation and message 1 shows the opened state. Both are sent from
	 * the click handler or the animator callback, never called directly.
	 */
	Handler handler = new Handler(){

		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				startOpenAnimation();
				break;
			case 1:
				showOpenedState();
				break;
			default:
				break;
			}
			super.dispatchMessage(msg);
		}
	};
	
	public LuckyMoneyDialog(Context context)
	{
		super(context);
		
		if (rootView == null)
		{
			if (context != null)
			{
				rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_reg_give_lucky_money, null);
				contentText = (TextView) rootView.findViewById(R.id.tv_content);
				titleText = (TextView) rootView.findViewById(R.id.tv_title);
				remarkText = (TextView) rootView.findViewById(R.id.tv_remark);
				openButton = (RelativeLayout) rootView.findViewById(R.id.btn_open);
				leftButton  = (RelativeLayout) rootView.findViewById(R.id.layout_btn1);
				leftButtonText = (TextView)rootView.findViewById(R.id.tv_btn1);
				rightButton =(RelativeLayout) rootView.findViewById(R.id.layout_btn2);
				rightButtonText = (TextView)rootView.findViewById(R.id.tv_btn2);
				rewardLayout = (LinearLayout) rootView.findViewById(R.id.reg_ok_reward);
				closeImage = (ImageView) rootView.findViewById(R.id.layout_close);
				openLayout = (RelativeLayout) rootView.findViewById(R.id.layout_open);
				closeButton = (ImageView)rootView.findViewById(R.id.btn_close);
				tagContext = new LinkTagHandler(context);
				tagContext.setListener(new ServerTagCallback()
				{					
					@Override
					public void onServerTagResult(ServerTag type, boolean isGroup, Object tagContext)
					{
						// Routes by the tag's enum name only. The isGroup and tagContext arguments
						// are ignored.
						DeepLinkRouter.handleLinkFull(getContext(), TextTagHelper.buildBaseUrl(type.name()), true, true, null);
					}
				});
			}
		}
		
		// Needs the views found above, so it runs only after inflation.
		bindClickListeners();
	}
	
	//根据红包的类型（金额，收益，积分），显示不同的界面
	private void updateRewardText()
	{
		// Checks income first, then coins, then points, and shows the first positive amount with
		// its unit suffix. For example, income 0 with coins 50 shows 50 followed by the coins
		// label. When all three are zero or less, the text view is hidden.
		if(moneyInfo != null)
		{
			if(moneyInfo.income > 0)
			{
				contentText.setText(moneyInfo.income + "收益");
			}else if(moneyInfo.coins > 0)
			{
				contentText.setText(moneyInfo.coins + "聊币");
			}else if(moneyInfo.points > 0)
			{
				contentText.setText(moneyInfo.points + "积分");
			}else
			{
				contentText.setVisibility(View.GONE);
			}
		}
	}
	
	private void bindClickListeners()
	{
		// One listener is shared by all four buttons and dispatches on the view id. The link
		// buttons do not close the dialog.
		View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
				case R.id.btn_open:
					// Goes through the handler so the animation starts on the handler's thread.
					// Its end callback also reposts to the same handler.
					handler.sendMessage(handler.obtainMessage(0));
					break;
				case R.id.layout_btn1:
					if(!StringUtils.isEmptySafe(leftLink))
					{
						DeepLinkRouter.handleLinkFull(getContext(), TextTagHelper.buildBaseUrl(leftLink), true, true, null);					
					}
					break;
				case R.id.layout_btn2:
					if(!StringUtils.isEmptySafe(rightLink))
					{
						DeepLinkRouter.handleLinkFull(getContext(), TextTagHelper.buildBaseUrl(rightLink), true, true, null);
					}
					break;
				case R.id.btn_close:
					cancel();
					break;

				default:
					break;
				}				
			}
		};
		leftButton.setOnClickListener(clickListener);
		rightButton.setOnClickListener(clickListener);
		closeButton.setOnClickListener(clickListener);
		openButton.setOnClickListener(clickListener);
	}
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Fixes the content width when the dialog is created, while the height wraps the content.
		super.setContentView(rootView, new ViewGroup.LayoutParams(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	int getDialogWidth()
	{
		// Four fifths of the screen width, using integer division. For example, 1080 - 216 = 864.
		return ScreenAdapter.screenWidth-ScreenAdapter.screenWidth/5;
	}
	@Override
	public void show()
	{
		// Reapplied on every show so a tap outside never dismisses the red packet.
		setCanceledOnTouchOutside(false);
		super.show();
	}
	
	/**
	 * Expects a non-null OrderInfo, since its fields are read straight away. INVISIBLE is used for
	 * a missing title or remark so the layout keeps its space.
	 */
	public void setMoneyInfo(OrderInfo redPacketInfo)
	{
		this.moneyInfo = redPacketInfo;
		leftLink = moneyInfo.leftLink;
		rightLink = moneyInfo.rightLink;
		
		if(!StringUtils.isEmptySafe(moneyInfo.title))
		{
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(moneyInfo.title);
		}else
		{
			titleText.setVisibility(View.INVISIBLE);
		}
		if(!StringUtils.isEmptySafe(moneyInfo.description))
		{
			remarkText.setVisibility(View.VISIBLE);
			FaceHelper.setFaceTextByGroup(null, remarkText, moneyInfo.description, getFaceHelper(FaceType.DefaultFace), tagContext);
		}else
		{
			remarkText.setVisibility(View.INVISIBLE);
		}
		updateRewardText();
	}
	/**
	 * Swaps the closed envelope for the opened layout. Each link button appears only when both its
	 * label and its link are non-empty.
	 */
	private void showOpenedState()
	{
		openLayout.setVisibility(View.VISIBLE);
		closeImage.setVisibility(View.INVISIBLE);
		openButton.setVisibility(View.GONE);
		rewardLayout.setVisibility(View.GONE);
		if(!StringUtils.isEmptySafe(moneyInfo.leftButtonText) && !StringUtils.isEmptySafe(leftLink))
		{
			leftButton.setVisibility(View.VISIBLE);
			leftButtonText.setText(moneyInfo.leftButtonText);
		}else
		{
			leftButton.setVisibility(View.GONE);
		}
		if(!StringUtils.isEmptySafe(moneyInfo.rightButtonText) && !StringUtils.isEmptySafe(rightLink))
		{
			rightButton.setVisibility(View.VISIBLE);
			rightButtonText.setText(moneyInfo.rightButtonText);
		}else
		{
			rightButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void cancel(){
		// The shared dispatcher's pending requests are dropped and the dispatcher resumed before
		// the base cancel runs.
		TaskDispatcher.getInstance().clearRequests();
		TaskDispatcher.getInstance().resume();
		super.cancel();
	}


	private void startOpenAnimation()
	{
		// Rotates the open button half a turn around the Y axis. Three runs at 500 ms take about
		// 1.5 s in total.
		ObjectAnimator animator = ObjectAnimator.ofFloat(openButton, "rotationY", 0F, 180F);
		animator.addListener(new Animator.AnimatorListener(){

			@Override
			public void onAnimationCancel(Animator arg0)
			{
				
			}

			@Override
			public void onAnimationEnd(Animator arg0)
			{
				// The count goes 1, 2, 3. The first two ends restart the flip, and the third posts
				// message 1 instead.
				openCount ++;
				if(openCount < 3){
					handler.sendMessage(handler.obtainMessage(0));
				}else{
					handler.sendMessage(handler.obtainMessage(1));
				}
				
			}

			@Override
			public void onAnimationRepeat(Animator arg0)
			{
				
			}

			@Override
			public void onAnimationStart(Animator arg0)
			{
				
			}
			
		});
		animator.setDuration(500).start();
	}
	
	/**
	 * Creates the face image getter on first use. Its large size is set to 25 by 25 on every call.
	 */
	FaceImageGetter getFaceHelper(FaceType type)
	{
		if (faceHelper == null)
			faceHelper = new FaceImageGetter(false);
		faceHelper.setLargeSize(25, 25);
		return faceHelper;
	}
}

/*
 * Shows a filter dialog whose rows depend on the type code given at construction. Types 1, 2, 3
 * and 6 build match-condition rows for sex, age, chat and VIP (type 1 adds location and auth rows,
 * type 2 an LBS row) through a DialogViewFactory, and types 4 and 5 a single option list. The
 * constructor inflates the layout, stretches it to screen width, builds the rows and wires the
 * commit and cancel buttons, and onCreate only attaches the view. On commit the rows are read into
 * one shared MatchCondition, and VIP or auth filters require login. For types 1, 2, 3 and 6 the
 * choice is then recorded and passed to the listener, and the dialog closes.
 */
package com.torleto.client.ui.comment;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.data.options.UserInfoOptions;
import com.torleto.client.storage.AccountManager;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.MatchCondition;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.DialogViewFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.widget.dialog.BaseDialog;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class SelectDialog extends BaseDialog {

	TripleArgEventCallback listener = null;
	private LinearLayout rootView = null;
	/**
	 * Any value outside 1 to 6 builds no rows and leaves contentHelper null.
	 */
	private int dialogType = -1;
	private DialogViewFactory contentHelper;
	/**
	 * One instance reused across commits, so the listener receives the same object each time.
	 */
	private MatchCondition dialogParam = new MatchCondition();
	private Context context2;
	private LinearLayout backgroundView;
	private RelativeLayout layoutContainer;
	private LinearLayout contentContainer;
	private TextView titleView;
	private ImageView commitButton;
	private ImageView cancelButton;
	/**
	 * 0 anchors the dialog at the top and 1 at the bottom; the default is top.
	 */
	private int position=0;

	public SelectDialog(Context context, int type) {
		super(context);
		this.context2 = context;
		this.dialogType = type;

		// rootView is always null at this point, so a null context leaves it null and the lookups
		// below fail; context must not be null.
		if (rootView == null && context != null) {

			rootView = (LinearLayout) LayoutInflater.from(context)
					.inflate(R.layout.dialog_select_layout, null);
		}

		backgroundView = rootView.findViewById(R.id.lly_bg);

		layoutContainer = rootView.findViewById(R.id.rll_layout);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutContainer
				.getLayoutParams();
		params.width = ScreenAdapter.screenWidth;
		layoutContainer.setLayoutParams(params);

		contentContainer = rootView.findViewById(R.id.ll_dialog_layout);
		titleView = rootView.findViewById(R.id.tv_dialog_title);
		commitButton = rootView.findViewById(R.id.commit);
		cancelButton = rootView.findViewById(R.id.cancel);

		// Rows are built only after the containers are looked up, and clicks are bound after the
		// buttons are found.
		setupBackground();
		bindClicks();
	}

	public SelectDialog setListener(TripleArgEventCallback listener) {
		this.listener = listener;
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The inflated view is attached here rather than in the constructor.
		super.setContentView(rootView);
	}

	private void setupBackground() {
		// Types 4 and 5 get top-rounded backgrounds, the others bottom-rounded.
		switch (dialogType) {
		case 1:
			backgroundView.setBackground(UiUtils.getDrawable(R.drawable.dialog_bottom_radius_gray));
			addLocationViews();
			break;
		case 2:
			backgroundView.setBackground(UiUtils.getDrawable(R.drawable.dialog_bottom_radius_gray));
			addTypeTwoViews();
			break;
		case 3:
			backgroundView.setBackground(UiUtils.getDrawable(R.drawable.dialog_bottom_radius_gray));
			addTypeThreeViews();
			break;
		case 4:
			backgroundView.setBackground(UiUtils.getDrawable(R.drawable.dialog_top_radius_gray));
			addTypeFourViews();
			break;
		case 5:
			backgroundView.setBackground(UiUtils.getDrawable(R.drawable.dialog_top_radius_gray));
			addTypeFiveViews();
			break;
			case 6:
				backgroundView.setBackground(UiUtils.getDrawable(R.drawable.dialog_bottom_radius_gray));
				addTypeSixViews();
				break;
		}
	}

	private void bindClicks() {

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {

				case R.id.commit:
					//提交请求
					switch (dialogType)
					{
						case 1:
							if(contentHelper!=null){
								dialogParam.setRaldedorNum(contentHelper.getRaldedorNum());
								dialogParam.setSex(contentHelper.getSexValue());
								dialogParam.ageMin = contentHelper.getAgeMin();
								dialogParam.ageMax = contentHelper.getAgeMax();
								dialogParam.chatType = contentHelper.getChatType();
								dialogParam.vip = contentHelper.getVip();
								dialogParam.auth = contentHelper.getAuth();
								dialogParam.realAuth = contentHelper.getRealAuth();
								// VIP or auth filters need a logged-in user. A refused login
								// breaks out of the inner switch only, so the dialog still closes
								// without notifying the listener.
								if ((dialogParam.vip == 1
										|| dialogParam.auth == 1
										|| dialogParam.realAuth == 1)
									&& !UserSession.requireLogin(context2, true,
										true, 3)) {
									break;
								}
								// Location mode 1 also needs login and a stored area above zero,
								// otherwise a tip is shown and the dialog closes; any other mode
								// stores -1 as the area.
								if(contentHelper.getLocationMode() == 1){
									if(!UserSession.requireLogin(context2, true, true, 3)){
										break;
									}
									int area = UserProfileDao.loadInt17();
									if(area <= 0){
										DialogHelper.showTipById(getContext(),R.string.app_location_err);
										break;
									}
									dialogParam.areaId = area;
								} else {
									dialogParam.areaId = -1;
								}
								// The condition is recorded with the type code before the listener
								// is told.
								AccountManager.recordAction(1, dialogParam.toString());
								if (listener != null) {
									listener.onTripleEvent(
											1,dialogParam,null,null);
								}
							}
							break;
						case 2:
							if(contentHelper!=null){
								// Type 2 reads the LBS row instead of a location and does no area
								// check.
								dialogParam.lbsAt = contentHelper.getLbsAt();
								dialogParam.setSex(contentHelper.getSexValue());
								dialogParam.ageMax = contentHelper.getAgeMax();
								dialogParam.ageMin = contentHelper.getAgeMin();
								dialogParam.chatType = contentHelper.getChatType();
								dialogParam.vip = contentHelper.getVip();
								dialogParam.auth = contentHelper.getAuth();
								dialogParam.realAuth = contentHelper.getRealAuth();
								if ((dialogParam.vip == 1
										|| dialogParam.auth == 1
										|| dialogParam.realAuth == 1)
									&& !UserSession.requireLogin(context2, true,
										true, 3)) {
									break;
								}
								AccountManager.recordAction(2, dialogParam.toString());
								if (listener != null) {
									listener.onTripleEvent(
											2,dialogParam,null,null);
								}
							}
							break;
						case 3:
							if(contentHelper!=null){
								dialogParam.setSex(contentHelper.getSexValue());
								dialogParam.ageMax = contentHelper.getAgeMax();
								dialogParam.ageMin = contentHelper.getAgeMin();
								dialogParam.chatType = contentHelper.getChatType();
								dialogParam.vip = contentHelper.getVip();
								dialogParam.auth = contentHelper.getAuth();
								dialogParam.realAuth = contentHelper.getRealAuth();
								if ((dialogParam.vip == 1
										|| dialogParam.auth == 1
										|| dialogParam.realAuth == 1)
									&& !UserSession.requireLogin(context2, true,
										true, 3)) {
									break;
								}
								AccountManager.recordAction(3, dialogParam.toString());
								if (listener != null) {
									listener.onTripleEvent(
											3,dialogParam,null,null);
								}
							}
							break;
						case 4:
							if(listener!=null){
							// Types 4 and 5 pass event code 1, not their own type, with the
							// selected option ids.
							List<Integer> typeList=contentHelper.getSelectedIds();
							listener.onTripleEvent(1, typeList,null,null);
							}
							break;
						case 5:
							if(listener!=null){
								List<Integer> userTypesList=contentHelper.getSelectedIds();
								listener.onTripleEvent(1, userTypesList,null,null);
							}
							break;
						case 6:
							if(contentHelper!=null){
								dialogParam.setSex(contentHelper.getSexValue());
								dialogParam.ageMin = contentHelper.getAgeMin();
								dialogParam.ageMax = contentHelper.getAgeMax();
								dialogParam.chatType = contentHelper.getChatType();
								dialogParam.vip = contentHelper.getVip();
								dialogParam.auth = contentHelper.getAuth();
								dialogParam.realAuth = contentHelper.getRealAuth();
								if ((dialogParam.vip == 1
										|| dialogParam.auth == 1
										|| dialogParam.realAuth == 1)
									&& !UserSession.requireLogin(context2, true,
										true, 3)) {
									break;
								}
								AccountManager.recordAction(6, dialogParam.toString());
								if (listener != null) {
									listener.onTripleEvent(
											6,dialogParam,null,null);
								}
							}
							break;
					}

					// Commit always closes the dialog, whether or not the listener was called.
					cancel();
					break;
				case R.id.cancel:
					cancel();

					break;
				default:
					break;
				}
			}
		};
		commitButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
	}

	private void addLocationViews() {
		contentHelper = new DialogViewFactory(context2);
		contentContainer.addView(contentHelper.createLocationRow());
		contentContainer.addView(contentHelper.createSexRow());
		contentContainer.addView(contentHelper.createAgeRow());
		contentContainer.addView(contentHelper.createChatRow());
		contentContainer.addView(contentHelper.createVipRow());
		contentContainer.addView(contentHelper.createAuthRow());
	}
	/**
	 * Preloads type 1 rows from a saved condition; a null condition leaves them unchanged.
	 * contentHelper exists only for types 1 to 6, so callers must match the dialog type.
	 */
	public void fillType1(MatchCondition p){
		if(p!=null){
			contentHelper.setRaldedorNum(p.getRaldedorNum());
			contentHelper.setSexCode(p.getSexCode());
			contentHelper.setAgeRange(p.ageMin, p.ageMax);
			contentHelper.setVip(p.vip);
			contentHelper.setAuth(p.auth);
			contentHelper.setRealAuth(p.realAuth);
		}
	}
	/**
	 * For types 4 and 5, pre-selects options by id.
	 */
	public void setSelectedIds(List<Integer> IdList){
		contentHelper.setSelectedIds(IdList);
	}
	private void addTypeTwoViews() {
		contentHelper = new DialogViewFactory(context2);
		contentContainer.addView(contentHelper.createSexRow());
		contentContainer.addView(contentHelper.createLbsRow());
		contentContainer.addView(contentHelper.createAgeRow());
		contentContainer.addView(contentHelper.createChatRow());
		contentContainer.addView(contentHelper.createVipRow());
	}
	public void fillType2(MatchCondition p){
		if(p!=null){
			contentHelper.setSex(p.getSex());
			contentHelper.setLbsAt(p.lbsAt);
			contentHelper.setAgeRange(p.ageMin, p.ageMax);
			contentHelper.setVip(p.vip);
			contentHelper.setAuth(p.auth);
			contentHelper.setRealAuth(p.realAuth);
		}
	}
	private void addTypeThreeViews() {
		contentHelper = new DialogViewFactory(context2);
		contentContainer.addView(contentHelper.createSexRow());
		contentContainer.addView(contentHelper.createAgeRow());
		contentContainer.addView(contentHelper.createChatRow());
		contentContainer.addView(contentHelper.createVipRow());
	}
	public void fillType3(MatchCondition p){
		if(p!=null){
			contentHelper.setSex(p.getSex());
			contentHelper.setAgeRange(p.ageMin, p.ageMax);
			contentHelper.setVip(p.vip);
			contentHelper.setAuth(p.auth);
			contentHelper.setRealAuth(p.realAuth);
		}
	}
	private void addTypeSixViews() {
		contentHelper = new DialogViewFactory(context2);
		contentContainer.addView(contentHelper.createSexRow());
		contentContainer.addView(contentHelper.createAgeRow());
		contentContainer.addView(contentHelper.createChatRow());
		contentContainer.addView(contentHelper.createVipRow());
	}
	public void fillType6(MatchCondition p){
		if(p!=null){
			contentHelper.setSex(p.getSex());
			contentHelper.setAgeRange(p.ageMin, p.ageMax);
			contentHelper.setVip(p.vip);
			contentHelper.setAuth(p.auth);
			contentHelper.setRealAuth(p.realAuth);
		}
	}
	private void addTypeFourViews() {
		UserInfoOptions options = new UserInfoOptions();
		titleView.setText(R.string.title_select);
		contentHelper = new DialogViewFactory(context2);
		// Type 4 shows one option row from the coterie paper options under the select title.
		contentContainer.addView(contentHelper.createOptionRow(options.getCoteriePaperOptions()));
	}
	private void addTypeFiveViews() {
		UserInfoOptions options = new UserInfoOptions();
		titleView.setText(R.string.title_select);
		contentHelper = new DialogViewFactory(context2);
		contentContainer.addView(contentHelper.createOptionRow(options.getDynamicContributeOptions()));
	}

	public void setWindowPosition(int position) {
		this.position= position;
	}
	@Override
	public void show() {
		// Window gravity and animation are set before the base show so they apply to this showing;
		// a position other than 0 or 1 keeps the defaults.
		applyWindowLayout();
		switch (this.position){
			case 0:
				window.setWindowAnimations(R.style.topDialogAnimation);
				break;
			case 1:
				window.setWindowAnimations(R.style.bottomDialogAnimation);
				break;
		}
		super.show();
	}
	void applyWindowLayout(){
		// Full opacity and zero x offset, with gravity taken from the stored position.
		final WindowManager.LayoutParams params = window.getAttributes();
		params.alpha = 1f;
		params.x = 0;
		switch (this.position){
			case 0:
				params.gravity = Gravity.LEFT | Gravity.TOP;
				break;
			case 1:
				params.gravity = Gravity.LEFT | Gravity.BOTTOM;
				break;
		}
		setWindowParams(params);
	}

	@Override
	public void cancel() {
		cancelWith(false);
	}
	/**
	 * Passing true runs the onDismissed hook before the base cancel.
	 */
	public void cancelWith(boolean byButton){
		if(byButton){
			onDismissed();
		}
		super.cancel();
	}

	/**
	 * Empty hook that subclasses can override; it runs only from cancelWith(true).
	 */
	public void onDismissed(){

	}
}

/*
 * Binds feed posts (Stats) into rows of a BaseQuickAdapter, running content, author, image and
 * click-registration steps in that order for each row. The constructor reads the session user's
 * cached profile and the stored location once, so distances use the location known when the
 * adapter was built. An avatar tap opens the author's profile here. Taps on more, sound, say-hello
 * and like are passed to a TripleArgEventCallback with an action code and the position. The list
 * reference is kept so click handling and getDynamicCount can reach posts by position.
 */
package com.torleto.client.ui.adapter.dynamic;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.model.location.ActionResult;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.platform.location.DistanceUtils;
import com.torleto.client.cache.BasicStores;
import com.torleto.client.storage.LocationTable;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.face.FaceImageGetter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.SystemUserHelper;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.ImageNineLayout;
import com.torleto.client.widget.UserLoginStatusLayout;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class DynamicListAdapter extends BaseQuickAdapter<Stats, BaseViewHolder> {
	/**
	 * This is the same list object handed to the base adapter; position lookups in the click
	 * handler rely on it matching the displayed rows.
	 */
	private List<Stats> dynamics;
	TripleArgEventCallback listener = null;

	FaceImageGetter faceHelper = null;
	private ActionResult currentUser = null;

	private int myGender = 0;
	private boolean showExamineState = false;


	OnItemChildClickListener itemChildClickListener = new OnItemChildClickListener() {
		@Override
		public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
			// Action codes sent to the listener are 1 for sound (with the post and the view), 2
			// for more (with the view), 3 for say hello and 4 for like.
			switch (view.getId()) {
				case R.id.iv_more:
					//更多
					if (listener != null) {
						listener.onTripleEvent(2, position, view, null);
					}
					break;
				case R.id.iv_user:
					//用户头像
					if (dynamics != null && dynamics.size() > 0) {
						// The profile opens only for a post that has a target and is either not
						// anonymous (flagB 0) or has a target userId equal to the session user.
						if (dynamics.get(position).target !=  null && (dynamics.get(position).flagB == 0 || dynamics.get(position).target.userId == UserSession.userId)) {
							DeepLinkRouter.navigate(mContext, ServerTag.open_userInfo, IntentFactory.idIndexIntent(dynamics.get(position).target.userId, 0));
						}
					}
					break;
				case R.id.rl_sound_play:
					//声音
					if (listener != null) {
						listener.onTripleEvent(1, position, dynamics.get(position), view);
					}
					break;
				case R.id.rl_sayhello:

					// 搭讪
					if (listener != null) {
						listener.onTripleEvent(3, position, null, null);
					}

					break;
				case R.id.rl_like:
				//	赞
					if (listener != null) {
						listener.onTripleEvent(4, position, null, null);
					}
					break;
				default:
					break;
			}
		}
	};

	public DynamicListAdapter(int layoutResId, @Nullable List<Stats> data, boolean showExamineState) {
		super(R.layout.adapter_dynamic_listitem, data);
		dynamics = data;
		UserDetail result = ChatCache.getInstance().loadUser(UserSession.userId, true);
		if (result != null) {
			myGender = result.gender;
		}

		this.showExamineState = showExamineState;

		// Loaded only here, so rows bound later still measure distance from this location.
		currentUser = LocationTable.loadLocation();
		// This registration routes the child views added in addClickListeners to
		// itemChildClickListener.
		setOnItemChildClickListener(itemChildClickListener);

	}

	public void setListener(TripleArgEventCallback listener) {
		this.listener = listener;
	}


	@Override
	protected void convert(BaseViewHolder helper, Stats item) {
		bindItem(helper, (Stats) item);
	}


	protected void bindItem(BaseViewHolder convertView, Stats dynamic) {
		// instanceof is false only for a null post, so a null item leaves the row as it was.
		if (dynamic instanceof Stats) {


			bindContent(convertView, dynamic);

			bindUser(convertView, dynamic);

			bindImages(convertView, dynamic);

			addClickListeners(convertView);

		}

	}

	private void bindContent(BaseViewHolder convertView, Stats dynamic) {
		if (!StringUtils.isEmptySafe(dynamic.name)) {
			convertView.getView(R.id.tv_content).setVisibility(View.VISIBLE);
			// The post text is rendered through FaceHelper with the single getter returned by
			// getFaceHelper.
			FaceHelper.setFaceTextWithOptions((TextView) convertView.getView(R.id.tv_content), dynamic.name, getFaceHelper(), null);
		} else {
			convertView.getView(R.id.tv_content).setVisibility(View.GONE);
		}

		// 200.0 marks an unknown location
		if (currentUser != null) {
			// Distance shows only when neither post coordinate nor either stored coordinate is
			// 200.0. ratio goes in as latitude and rate as longitude, and the relative time is
			// appended with no separator.
			if (dynamic.rate != 200.0 && dynamic.ratio != 200.0
					&& currentUser.getLatitude() != 200.0 && currentUser.getLongitude() != 200.0) {
				convertView.setText(R.id.tv_date_time, DistanceUtils.formatDistance(DistanceUtils.distance(currentUser.getLatitude(), currentUser.getLongitude(), dynamic.ratio, dynamic.rate)) + "" + DateUtils.formatRelativeSeconds(dynamic.endTime));
			} else {
				convertView.setText(R.id.tv_date_time, UiUtils.getString(R.string.loction_text_hide) + "" + DateUtils.formatRelativeSeconds(dynamic.endTime));
			}
		} else {
			convertView.setText(R.id.tv_date_time, DateUtils.formatRelativeSeconds(dynamic.endTime));
		}

		// The counts and the pressed or normal icons come from the value store keyed by
		// createTime, with the post's own score and count passed alongside.
		convertView.setText(R.id.tv_vote, String.valueOf(BasicStores.getValueStore().queryRemote(dynamic.createTime, dynamic.score)));
		convertView.setText(R.id.tv_like, String.valueOf(BasicStores.getValueStore().getCount(dynamic.createTime, dynamic.count)));

		convertView.setImageResource(R.id.iv_vote, BasicStores.getValueStore().checkRemote(dynamic.createTime) ?
				R.drawable.ico_discuss_press : R.drawable.ico_discuss_normal);
		convertView.setImageResource(R.id.iv_like, BasicStores.getValueStore().isActive(dynamic.createTime) ?
				R.drawable.ico_thumbsup_press : R.drawable.ico_thumbsup_normal);
		// Say hello is hidden when updateTime equals the session user id. Otherwise memberType 1
		// chooses the say-hello icon and text, and any other value chooses the accost ones.
		if (UserSession.userId != dynamic.updateTime) {
			if (dynamic.target.memberType == 1) {
			convertView.setImageDrawable(R.id.iv_sayhello, UiUtils.getDrawable(R.drawable.btn_ico_say_hello));
			convertView.setText(R.id.tv_sayhello, UiUtils.getString(R.string.fate_say_hello));
			} else {
				convertView.setImageDrawable(R.id.iv_sayhello, UiUtils.getDrawable(R.drawable.tar_menu_say_love));
				convertView.setText(R.id.tv_sayhello, UiUtils.getString(R.string.accosted));
			}
			convertView.getView(R.id.rl_sayhello).setVisibility(View.VISIBLE);
		} else {
			convertView.getView(R.id.rl_sayhello).setVisibility(View.GONE);
		}
		// With examine display off, or with flagC 1, the vote and like controls show. Any other
		// flagC shows a state label instead, and values other than 2 and 3 read as pending.
		if (showExamineState && dynamic.flagC != 1) {
			// 审核状态显示
			switch (dynamic.flagC) {
				case 2:
					// 已删除；
					convertView.setText(R.id.tv_dynamic_state, UiUtils.getString(R.string.examine_del));
					break;
				case 3:
					// 已驳回；
					convertView.setText(R.id.tv_dynamic_state, UiUtils.getString(R.string.examine_err));
					break;
				default:
					// 待审；
					convertView.setText(R.id.tv_dynamic_state, UiUtils.getString(R.string.wait_for_examine));
					break;
			}
			convertView.getView(R.id.tv_dynamic_state).setVisibility(View.VISIBLE);
			convertView.getView(R.id.rl_vote).setVisibility(View.GONE);
			convertView.getView(R.id.rl_like).setVisibility(View.GONE);
		} else {
			convertView.getView(R.id.tv_dynamic_state).setVisibility(View.GONE);
			convertView.getView(R.id.rl_vote).setVisibility(View.VISIBLE);
			convertView.getView(R.id.rl_like).setVisibility(View.VISIBLE);
		}
	}

	private void bindUser(BaseViewHolder convertView, Stats dynamic){
		// The author display has three cases. System users get their fixed avatar and name, and
		// anonymous posts (flagB non-zero) from others get a placeholder. All other posts use the
		// target's name, with the avatar loaded from target.nickname.
		if (SystemUserHelper.isSystemUser(dynamic.updateTime)) {
			ImageLoaderUtil.loadWithType(mContext, 1,
					(ImageView) convertView.getView(R.id.iv_user),
					SystemUserHelper.getSystemUserAvatar(dynamic.updateTime));

			FaceHelper.setFaceText((TextView) convertView.getView(R.id.tv_user), SystemUserHelper.getSystemUserName(dynamic.updateTime).trim());

		} else if (dynamic.flagB != 0 && dynamic.updateTime != UserSession.userId) {
			convertView.setImageDrawable(R.id.iv_user, UiUtils.getDrawable(R.drawable.bg_anonym_header));
			convertView.setText(R.id.tv_user, UiUtils.getString(R.string.anonym_user_name));
		} else {
			ImageLoaderUtil.loadWithType(mContext, 0, (ImageView) convertView.getView(R.id.iv_user), (Object) dynamic.target.nickname);
			FaceHelper.setFaceText((TextView) convertView.getView(R.id.tv_user), dynamic.target.name);
		}

		// The name colour is set on every bind, so recycled rows never keep a guard colour.
		if (GuardPermission.isActiveGuard(dynamic.target.privacy)) {
			((TextView) convertView.getView(R.id.tv_user)).setTextColor(mContext.getResources().getColor(R.color.app_default_user_vip));
		} else {
			((TextView) convertView.getView(R.id.tv_user)).setTextColor(mContext.getResources().getColor(R.color.DCCellTextColor));
		}

		VipHelper.setLevelView((TextView) convertView.getView(R.id.tv_user_level), dynamic.target, false, true);
		TextView faceView = (TextView) convertView.getView(R.id.tv_user_sex);
		Drawable drawable;
		if (dynamic.target.memberType == 1){
			drawable = mContext.getResources().getDrawable(R.drawable.ico_sex_male_while);
			faceView.setBackgroundResource(R.drawable.shape_round_sex_man);
		} else {
			drawable = mContext.getResources().getDrawable(R.drawable.ico_sex_female_while);
			faceView.setBackgroundResource(R.drawable.shape_round_sex_women);
		}
		// setCompoundDrawables draws with the drawable's own bounds, so they are set here to 80%
		// of its minimum size; for example, 20 by 20 becomes 16 by 16.
		drawable.setBounds(0, 0, (int) (drawable.getMinimumWidth() *0.8),
				(int) (drawable.getMinimumHeight() *0.8));
		faceView.setCompoundDrawables(drawable, null, null, null);
		faceView.setText(dynamic.target.getAge());
		// the parser keeps "location" in nickname
		if (!StringUtils.isEmptySafe(dynamic.nickname)) {
			convertView.setText(R.id.publish_location, dynamic.nickname);
			convertView.getView(R.id.publish_location).setVisibility(View.VISIBLE);
		} else {
			convertView.getView(R.id.publish_location).setVisibility(View.GONE);
		}

		if (dynamic.rewards != null && dynamic.rewards.size() > 0) {
			convertView.getView(R.id.rl_sound_play).setVisibility(View.VISIBLE);
			// The duration is divided by 1000 with integer division, so 4500 shows as 4.
			convertView.setText(R.id.tv_sound_duration, dynamic.rewards.get(0).duration / 1000L + "");
		} else {
			convertView.getView(R.id.rl_sound_play).setVisibility(View.GONE);
		}
		if (dynamic.total == 1) {
			convertView.getView(R.id.iv_paper_vote).setVisibility(View.VISIBLE);
		} else {
			convertView.getView(R.id.iv_paper_vote).setVisibility(View.GONE);
		}
		if (dynamic.flagA == 1) {
			//置顶
			convertView.getView(R.id.tv_is_top).setVisibility(View.VISIBLE);
		} else {
			convertView.getView(R.id.tv_is_top).setVisibility(View.GONE);
		}

		// The anonymous tag shows only on flagB 1 posts whose updateTime matches the session user
		// id.
		if (dynamic.flagB == 1) {
			if (dynamic.updateTime == UserSession.userId) {
				convertView.getView(R.id.tv_is_anonym).setVisibility(View.VISIBLE);
			} else {
				convertView.getView(R.id.tv_is_anonym).setVisibility(View.GONE);
			}
		} else {
			convertView.getView(R.id.tv_is_anonym).setVisibility(View.GONE);
		}

		((UserLoginStatusLayout)convertView.getView(R.id.tv_online_status)).setType(dynamic.target);
	}

	private void bindImages(BaseViewHolder convertView, Stats dynamic){
		ImageNineLayout layout = (ImageNineLayout) convertView.getView(R.id.inl_imagelayout);

		// A null goods list hides the image grid; when the grid is shown, createTime and
		// updateTime are passed along with the images.
		if (dynamic.goods != null) {
			layout.setVisibility(View.VISIBLE);
			layout.setImages(dynamic.goods, dynamic.createTime, dynamic.updateTime);
		} else {
			layout.setVisibility(View.GONE);
		}
	}

	private void addClickListeners(BaseViewHolder convertView) {
		// These ids must match the cases in itemChildClickListener; a child view not added here
		// never reaches it.
		convertView.addOnClickListener(R.id.iv_user);
		convertView.addOnClickListener(R.id.rl_sound_play);
		convertView.addOnClickListener(R.id.rl_sayhello);
		convertView.addOnClickListener(R.id.rl_like);
		convertView.addOnClickListener(R.id.iv_more);
	}

	public int getDynamicCount() {
		return dynamics == null ? 0 : dynamics.size();
	}

	FaceImageGetter getFaceHelper(){
		// Created on first use and shared by every row, with its small size read from
		// ui_list_item_face_size and 16dp passed as the second argument.
		if (faceHelper == null) {
			faceHelper = new FaceImageGetter(true);
			faceHelper.setFaceSize(1);
			faceHelper.setSmallSize(UiUtils.getDimensionPixelSize(R.dimen.ui_list_item_face_size,
					ScreenAdapter.dpToPxInt(16)));
		}
		return faceHelper;
	}
}

/*
 * Shows a row of overlapping circular avatars for a set of user profiles. Adding a user puts its
 * profile at the front of an ordered cache keyed by the profile's timestamp, and stores a tagged
 * CircleImageView for it in a map. relayout then re-adds the views in cache order, each shifted
 * right by the avatar width minus the overlap. Taps on an avatar reach the IntEventCallback as
 * code 1 with the profile, and taps on the container as code 0 with null.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.raldedor.packet.R;
import com.torleto.client.model.cp.ChatItem;
import com.torleto.client.model.user.UserProfile;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.Media.ImageSize;
import com.torleto.platform.libs.OrderedMap;

import java.util.HashMap;
import java.util.List;

public class UserHeaderOverlyList extends FrameLayout {

	Context context;

	/**
	 * Avatar size in pixels, 25dp after init. createHeaderView copies it into each view's
	 * LayoutParams, so setPhysicsImageSize affects only views built afterwards, though relayout
	 * uses the new width for its step at once.
	 */
	private ImageSize physicsSize = null;
	/**
	 * Overlap in pixels between neighbouring avatars; each avatar starts at the previous one's
	 * start plus width minus this value.
	 */
	private int physicSpace = ScreenAdapter.dpToPxInt(5);
	private int maxCount = 8;

	HashMap<Long, View> viewMap = null;
	OrderedMap<Long, UserProfile> userCache = null;

	IntEventCallback clickCallback = null;

	public UserHeaderOverlyList(Context context) {
		super(context);
		init(context);
	}

	public UserHeaderOverlyList(Context context, AttributeSet attrs,
                                int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public UserHeaderOverlyList(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		viewMap = new HashMap<Long, View>(maxCount);
		userCache = new OrderedMap<Long, UserProfile>(maxCount);

		int psize = ScreenAdapter.dpToPxInt(25);
		physicsSize = new ImageSize(psize, psize);
		setOnClickListener(itemClickListener);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// One step is width minus overlap: 25dp avatars with a 5dp overlap give 20dp, so a 200dp
		// wide view allows 10. A result of 0, as when the view is narrower than one step, keeps
		// the current maxCount.
		int count = getWidth() / (physicsSize.width - physicSpace);
		if (count > 0 && count != maxCount)
			maxCount = count;
	}

	public void setPhysicsImageSize(int val) {
		physicsSize.width = ScreenAdapter.dpToPxInt(val);
		physicsSize.height = physicsSize.width;
	}

	public void setPhysicSpace(int val) {
		physicSpace = ScreenAdapter.dpToPxInt(val);
	}

	private CircleImageView createHeaderView() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				physicsSize.width, physicsSize.height);

		CircleImageView civ = new CircleImageView(context);
		civ.setLayoutParams(lp);
		civ.setOnClickListener(itemClickListener);

		return civ;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int val) {
		maxCount = val <= 1 ? 1 : val;
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		userCache.clear();
		viewMap.clear();
	}

	private void removeChildViews() {
		// Detaches the children but keeps userCache and viewMap, which relayout needs in order to
		// re-add the same views.
		super.removeAllViews();
	}

	public boolean isCached(long uid) {
		// Entries are refused only once the size is already above maxCount, so the cache can hold
		// maxCount + 1 users.
		if (userCache.size() > maxCount) // 超出数量不再缓存
			return false;

		if (userCache.containsKey(uid))
			return true;

		return false;
	}

	public void addUserSummaries(List<ChatItem> userlist, boolean needRefresh) {
		if (userlist != null && userlist.size() > 0) {
			// Adds at most maxCount items from the head of the list and refreshes once at the end.
			// Each add goes to cache index 0, so senders A, B, C end up drawn C, B, A from the
			// left.
			int count = userlist.size() > getMaxCount() ? getMaxCount()
					: userlist.size();
			for (int i = 0; i < count; i++) {
				ChatItem item = userlist.get(i);
				addUserInfo(item.sender, false);
			}
			if (needRefresh)
				refresh();
		}
	}

	public void addUserInfos(List<UserProfile> userlist, boolean needRefresh) {
		if (userlist != null && userlist.size() > 0) {
			int count = userlist.size() > getMaxCount() ? getMaxCount()
					: userlist.size();
			for (int i = 0; i < count; i++) {
				UserProfile info = userlist.get(i);
				addUserInfo(info, false);
			}

			if (needRefresh)
				refresh();
		}
	}

	public void addUserInfo(UserProfile info, boolean needRefresh) {
		if (userCache.size() > maxCount) // 超出数量不再缓存
			return;

		// The uid (timestamp) is the id key. A user already present is ignored, so no second view is created.
		if (userCache.containsKey(Long.valueOf(info.timestamp)))
			return;

		// Map缓存
		userCache.putAt(0, Long.valueOf(info.timestamp), info);

		// The view is tagged with the cache key so the click listener can look up its profile.
		CircleImageView head = createHeaderView();
		head.setTag(R.id.image_loader_id, Long.valueOf(info.timestamp));

		viewMap.put(Long.valueOf(info.timestamp), head);
		if (needRefresh)
			relayout();

		ImageLoaderUtil.loadWithType(context, 0, head,
				info.nickname);
	}

	public void refresh() {
		relayout();
	}

	public void removeUser(long uid) {
		// A relayout follows only when a view for the user existed.
		if (userCache.containsKey(uid)) {
			userCache.removeKey(uid);
			if (viewMap.containsKey(uid)) {
				viewMap.remove(uid);
				relayout();
			}
		}
	}

	private synchronized void relayout() {
		try {
			FrameLayout.LayoutParams lp = null;

			// Children are detached and re-added in cache order; with 25dp avatars and a 5dp
			// overlap the left margins run 0, 20dp, 40dp and so on.
			removeChildViews();

			int ix = 0;
			int size = userCache.size();
			for (int i = 0; i < size; i++) {
				UserProfile info = userCache.getValueAt(i);
				View v = getHeaderView(info.timestamp);

				if (v != null) {
					addView(v);
					lp = (FrameLayout.LayoutParams) v.getLayoutParams();
					lp.leftMargin = ix;

					ix += physicsSize.width - physicSpace;
				}
			}
		} catch (Exception ex) {

		}
	}

	private View getHeaderView(long uid) {
		try {
			if (viewMap.containsKey(uid))
				return viewMap.get(uid);

		} catch (Exception ex) {

		}
		return null;
	}

	public void setOnClickListener(IntEventCallback cb) {
		clickCallback = cb;
	}

	View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only avatar views carry the key tag. The container, registered in init, has none, so
			// its taps take the else branch.
			if (v.getTag(R.id.image_loader_id) != null) {
				// 头像点击事件
				if (clickCallback != null) {
					clickCallback.onIntEvent(1,
							userCache.get((long) v.getTag(R.id.image_loader_id)));
				}
			} else {
				if (clickCallback != null) {
					clickCallback.onIntEvent(0, null);
				}
			}
		}
	};

	public void clear() {
		removeAllViews();
	}
}

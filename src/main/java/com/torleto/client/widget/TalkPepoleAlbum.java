/*
 * A RelativeLayout showing a user's album as a carousel with a "position/total" label. setAlbum
 * first fills the carousel from ItemCache when cached entries exist. It then runs an
 * EventDispatcher whose callback fetches media items through RecordApi when the message is not
 * sticky, and rebuilds the carousel from the result when it is sticky. Both paths build the same
 * list: the album's nickname field first, then each uncharged entry's non-empty mediaUrl. setItems
 * creates one TalkPeopleAlbumViewPager inside the container on first use and reuses it after that.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.storage.ItemCache;
import com.torleto.client.model.album.ItemList;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.service.RecordApi;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.StringUtils;

import java.util.ArrayList;

public class TalkPepoleAlbum extends RelativeLayout {


	private RelativeLayout container;
	private TalkPeopleAlbumViewPager viewPager;
	private TextView indexText;
	private UserDetail album;

	private int itemCount;
	
	public TalkPepoleAlbum(Context context) {
		super(context);
		initView();
	}

	public TalkPepoleAlbum(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public TalkPepoleAlbum(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		// Inflating with this as the root attaches the layout, so the lookups below find its
		// children.
		View albumView = View.inflate(getContext(), R.layout.view_talk_people_album, this);
		container = (RelativeLayout) albumView.findViewById(R.id.layout_viewpager);
		indexText = (TextView) albumView.findViewById(R.id.tv_index_num);
	}

	public void setAlbum(UserDetail album) {
		this.album = album;

		if (this.album != null) {


			// 有缓存的相册图片时先显示轮播
			ItemList items = ItemCache.loadItem(this.album.timestamp);
			if (items != null && items.entries != null && items.entries.size() > 0) {
				ArrayList<String> imagePaths = new ArrayList<String>();
				// The first path is the album's nickname field, followed by each entry that is not
				// charged (isCharge) and has a non-empty mediaUrl.
				imagePaths.add(this.album.nickname);
				if (items != null && items.entries != null && items.entries.size() > 0) {
					for (int i = 0; i < items.entries.size(); i++) {
						 if(!items.entries.get(i).isCharge && !StringUtils.isEmptySafe(items.entries.get(i).mediaUrl)){
							 imagePaths.add(items.entries.get(i).mediaUrl);
						 }
					}
				}
				setItems(imagePaths);
				
			}
			
			// This runs even when the cache already filled the carousel, so a fetched list can
			// replace the cached one.
			EventDispatcher dispatcher = new EventDispatcher();
			dispatcher.setCallbacks(listener, listener);
			dispatcher.dispatchDeferred();
		}
	}
	
	private EventCallback listener = new EventCallback() {

		@Override
		public void onEvent(EventMessage message) {
			if (!message.sticky) {
				PageParamInfo param = new PageParamInfo();
				// The album timestamp is both the request id and the cache key, matching the key
				// used with ItemCache.loadItem. Page and offset start at 0.
				param.id = param.cacheKey = album.timestamp;
				param.setLoadType(-1);
				param.page = 0;
				param.offset = 0;
				EventMessage result = RecordApi.fetchMediaItem(1, param, false);
				// The fetch result is queued on the dispatcher that delivered this message and is
				// then handed to that dispatcher's handler.
				message.getDispatcher().enqueue(result);
				message.getDispatcher().sendToHandler();
			} else {
				ItemList items = null;
				// getSecond is read as an ItemList only when getFirst equals Boolean true.
				// Otherwise items stays null, the list holds only the nickname entry, and the
				// label is hidden.
				if (message.getFirst() != null && message.getFirst().equals(true)) {
					items = (ItemList) message.getSecond();
				}

				ArrayList<String> imagePaths = new ArrayList<String>();
				imagePaths.add(album.nickname);
				if (items != null && items.entries != null && items.entries.size() > 0) {
					for (int i = 0; i < items.entries.size(); i++) {
						if(!items.entries.get(i).isCharge && !StringUtils.isEmptySafe(items.entries.get(i).mediaUrl)){
							imagePaths.add(items.entries.get(i).mediaUrl);
						}
					}
				}
				setItems(imagePaths);
			}
		}
	};

	/**
	 * itemCount is taken before the pager pads the list, so it is the real number of paths. With
	 * one path or fewer, the label is hidden.
	 */
	private void setItems(ArrayList<String> imagePaths) {
		if (viewPager == null) {
			viewPager = new TalkPeopleAlbumViewPager(getContext());
			container.addView(viewPager);
		} 
		else{
			// On reuse the old page views are removed before the pager gets a new adapter.
			viewPager.removeAllViews();
		}
		if (imagePaths != null && imagePaths.size() > 1) {
			itemCount = imagePaths.size();
			indexText.setText("1/" + itemCount);
			indexText.setVisibility(VISIBLE);
		} else {
			indexText.setVisibility(GONE);
		}
		viewPager.setItems(imagePaths);
		// 设置图片滚动监听
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				indexText.setText(position + "/" + itemCount);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	
	/**
	 * 停止自动滚动
	 */
	public void stop() {
		if (viewPager != null) {
			viewPager.stopAutoScroll();
		}
	}
}

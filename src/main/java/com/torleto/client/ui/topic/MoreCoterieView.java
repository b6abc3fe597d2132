/*
 * Shows a page that lists each cached circle as a tappable tag. The constructor inflates the
 * layout, fills it from ListFileCache, then wires the back button; tapping a tag only shows its
 * name as a tip.
 */
package com.torleto.client.ui.topic;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.config.ListFileCache;
import com.torleto.client.model.item.entity.ItemEntry;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.MoreCoterielayout;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class MoreCoterieView extends BaseDialogPresenter {

	private MoreCoterielayout moreCoterieLayout;
	private ImageView backButton;

	public MoreCoterieView(BaseActivity baseActivity) {
		super(baseActivity);
		initLayout();
		initData();
		bindListeners();

	}

	private void initLayout() {
		inflateLayout(R.layout.more_crterie);
		moreCoterieLayout = findView(R.id.more_coterie);
		backButton = findView(R.id.bar_title_action_back);
		// Tags are built during construction, so the list reflects the cache at that moment;
		// bindData does not reload it.
		loadCoteries();
	}

	private void bindListeners() {
		android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int id = v.getId();
				switch (id) {

					case R.id.bar_title_action_back:
						getBaseActivity().finish();
						break;

				}
			}

		};
		backButton.setOnClickListener(listener);
	}

	private void loadCoteries() {
		ArrayList<ItemEntry> coterieGroups = ListFileCache.loadCoterieList();
		// A null or empty cache leaves the layout with no tags and no padding.
		if (coterieGroups != null && coterieGroups.size() > 0) {
// 间距
			final int padding = ScreenAdapter.dpToPxInt(13);
			moreCoterieLayout.setPadding(padding, padding, padding, padding);
			for (int i = 0; i < coterieGroups.size(); i++) {
				TextView view = createCoterieTag(coterieGroups, padding, i);
				moreCoterieLayout.addView(view);
			}

		}
	}

	private TextView createCoterieTag(ArrayList<ItemEntry> coterieGroups, final int padding, int i) {
		TextView view = new TextView(getBaseActivity());
		view.setHeight(ScreenAdapter.dpToPxInt(30));
		// Four tags fit per row: screen width minus five gaps, split four ways; for example 1080
		// px with 39 px gaps gives (1080 - 195) / 4 = 221 px.
		view.setWidth((ScreenAdapter.screenWidth - 5 * padding) / 4);
		view.setGravity(Gravity.CENTER);
		// Held final so the click listener can show this tag's own name.
		final String text = coterieGroups.get(i).name;
		view.setText(text);
		view.setTextColor(Color.BLACK);
		view.setTextSize(14f);
		final int paddingv = ScreenAdapter.dpToPxInt(4);
		final int paddingh = ScreenAdapter.dpToPxInt(7);
		view.setPadding(paddingh, paddingv, paddingh, paddingv);

		view.setClickable(true);

		// Replaces the black set earlier with the selector's state list, so the text color follows
		// pressed states.
		view.setTextColor(getResources2().getColorStateList(R.color.text_default_selector));
		view.setBackgroundDrawable(UiUtils.getDrawable(R.drawable.text_default_selector));
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogHelper.showTip(getBaseActivity(), text);

			}
		});
		return view;
	}

	private void initData() {

	}

	@Override
	public void bindData(Object data) {

	}

}

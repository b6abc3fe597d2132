/*
 * Shows a swipeable splash pager with a next button and decides, on leaving, whether to open the
 * main tab. bindData inflates the layout, sets an adapter over an empty page list, binds the click
 * listener and then reads the appGoTo extra. Only when that extra is main does next open the first
 * main tab and the back key get swallowed.
 */
package com.torleto.client.ui.pages;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.constant.AppController;
import com.torleto.client.model.notice.NoticeCounter;
import com.torleto.client.ui.adapter.SplashPagerAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 闪屏页中的splash页面
 */
public class SplashPage extends BaseUiView {
	private ViewPager viewPager;
	private List<NoticeCounter> pages;
	private SplashPagerAdapter pagerAdapter;
	private TextView nextButton;
	private String goToTarget = "";

	public SplashPage(BaseActivity parent) {
		super(parent);
	}

	@Override
	public void bindData(Object extra) {
		initViews();
		loadData();
		bindListeners();

		// getStringExtra yields null when the extra is absent; the "main".equals checks below
		// still work because the literal is the receiver.
		goToTarget= this.getIntent2().getStringExtra("appGoTo");
	}

	private void bindListeners() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_next:
					onNextClicked();
					break;
				}
			}
		};
		nextButton.setOnClickListener(listener);
	}

	private void onNextClicked() {
		if ("main".equals(goToTarget)){
			com.torleto.client.tools.UiUtils.openMainTab(getBaseActivity(), 0);
		}

		// Runs after the optional main tab launch, so the splash activity closes in both cases.
		getBaseActivity().finish();
	}

	private void initViews() {
		inflateLayout(R.layout.view_splash);
		nextButton = (TextView) findView(R.id.btn_next);
		viewPager = (ViewPager) findView(R.id.splash_viewpager);

		pages = new ArrayList<NoticeCounter>();

		pagerAdapter = new SplashPagerAdapter(getBaseActivity(), pages);

		viewPager.setAdapter(pagerAdapter);
	}

	private void loadData() {
		initExtras();
	}

	@Override
	public boolean onKey(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& "main".equals(goToTarget)) {
			// 需要进入主页时拦截返回键
			return true;
		} else
			return super.onKey(keyCode, event);
	}

	private void initExtras() {
	}
}

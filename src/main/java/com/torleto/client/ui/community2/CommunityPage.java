/*
 * Runs a community screen made of a pager with three content pages, a tab bar tied to that pager,
 * and a publish button that can carry a one-time hint bubble. bindData inflates the layout and
 * then, in order, binds views, sets up the bubble, builds the pages and loads the first one, wires
 * the click and page listeners, and subscribes to event 196. Each page loads when it is selected,
 * either by a swipe or by an event-196 intent whose "nofince" extra picks the page. The publish
 * button opens a lazily created ItemMenu whose callback starts the contribute views. destroy
 * releases each page that was built.
 */
package com.torleto.client.ui.community2;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.ui.adapter.viewGroupPaper.TabCardPaperAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.ui.community.CommunityRecommendWidget;
import com.torleto.client.ui.community.CoterieFragment;
import com.torleto.client.ui.community.DynamicFragment;
import com.torleto.client.ui.comment.ItemMenu;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.SlidingUpViewPager;
import com.torleto.client.widget.TipsBubbleLayout;
import com.torleto.client.widget.layout.BadgedTabLayout;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class CommunityPage extends BaseDialogPresenter
{
	private SlidingUpViewPager contentPager;
	private TabCardPaperAdapter pagerAdapter;
	/**
	 * Stays null until loadTabs builds the pages, so onPageSelected checks it before touching the
	 * tab fields.
	 */
	private List<ViewGroup> pageViews = null;
	private BadgedTabLayout tabLayout;

	private ImageView publishButton;
	private TipsBubbleLayout tipsBubble; //气泡提示
	
	public CommunityPage(BaseActivity activity)
	{
		super(activity);
	}
	
	@Override
	public void bindData(Object data)
	{
		// Order matters: bindViews needs the inflated layout, initTipsBubble needs publishButton
		// and tipsBubble, and loadTabs needs pagerAdapter.
		inflateLayout(R.layout.view_main_community);

		bindViews();

		initTipsBubble();
		
		loadTabs();
		
		bindPageListener();
		
		registerEventHandler();
	}

	private void bindViews()
	{
		publishButton = (ImageView) findView(R.id.iv_publish_btn);
		contentPager = (SlidingUpViewPager) findView(R.id.paper_sub_viewpager);
		tabLayout = (BadgedTabLayout) findView(R.id.list_bar_tabs);
		tabLayout.setisLeftShow(true);
		tabLayout.setIndicator(true);
		// Ties the tab bar to the pager, so the tabs follow the pages the adapter holds and the
		// current selection.
		tabLayout.setupWithViewPager(contentPager);
		pagerAdapter = new TabCardPaperAdapter(getBaseActivity(), 19);
		// The adapter is attached while empty, and loadTabs supplies its page views afterwards.
		contentPager.setAdapter(pagerAdapter);
		tipsBubble = (TipsBubbleLayout) findView(R.id.tips_buble);
	}

	private void initTipsBubble(){

		// The bubble is only set up while this preference flag is on; the first publish click
		// turns it off.
		if (UserTipsPrefs.isCreateDynamicTipsBubble()) {
			// Waits for a layout pass so the button has a measured position before the bubble is
			// anchored to it.
			publishButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Removes itself first, so the setup runs once even though layout passes
					// repeat.
					publishButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					if (tipsBubble.getVisibility() == View.VISIBLE) {
						return;
					}
					tipsBubble.setAnimType(1);
					tipsBubble.setTextSize(12f);
					tipsBubble.setTextColor(R.color.DCPinkColor);
					tipsBubble.setTextContent(UiUtils.getString(R.string.create_dynamic_tips_bubble_hint));
					tipsBubble.setBgColor(R.color.DCCellTextColor);
					tipsBubble.showAt(publishButton);
				}
			});
		}
	}

	/**
	 * Guards loadTabs so the pages are created only once per presenter.
	 */
	boolean initialized = false;
	DynamicFragment coterieTab;
	CommunityRecommendWidget dynamicTab;
	CoterieFragment contributeTab;
	
	/**
	 * Page order fixes the indices used elsewhere: 0 is the CommunityRecommendWidget, 1 is the
	 * DynamicFragment and 2 is the CoterieFragment. onPageSelected and the event handler rely on
	 * this mapping.
	 */
	private void loadTabs()
	{
		if (!initialized)
		{
			initialized = true;
			if (pageViews == null)
			{
				pageViews = new ArrayList<>();
				dynamicTab = new CommunityRecommendWidget(getBaseActivity());
				pageViews.add(dynamicTab.getContainer());
				coterieTab = new DynamicFragment(getBaseActivity());
				pageViews.add(coterieTab.getContainer());
				contributeTab = new CoterieFragment(getBaseActivity());
				pageViews.add(contributeTab.getContainer());
				pagerAdapter.setViews(pageViews);
				initialized = true;
			}
			if (initialized)
			{
				// Only page 0 is loaded eagerly; the other pages wait until they are selected.
				dynamicTab.load();
				contentPager.setCurrentItem(0);
			}
		}
	}
	
	private void bindPageListener()
	{
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
					case R.id.iv_publish_btn:
						// The first publish click hides the hint and clears the flag, so the
						// bubble never reappears on later launches.
						if(UserTipsPrefs.isCreateDynamicTipsBubble()){
							tipsBubble.hide();
							UserTipsPrefs.setCreateDynamicTipsBubble(false);
						}
						getMainController().showPublishMenu(getBaseActivity(), publishButton);
						break;
					default:
						break;
				}
			}
		};
		
		publishButton.setOnClickListener(listener);
		
		contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position)
			{
				// If the pages were never built, the tab fields are null, so no load is attempted.
				if (pageViews != null)
				{
					switch (position)
					{
						case 0:
							dynamicTab.load();
							break;
						case 1:
							coterieTab.ensureLoaded();
							
							break;
						case 2:
							contributeTab.loadIfNeeded();
							break;
					}
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state)
			{
				
			}
		});
	}
	
	// home 消息发布
	private ItemMenu mainController;
	/**
	 * Creates the menu on the first call and attaches eventListener to it; every later call
	 * returns the same instance.
	 */
	public ItemMenu getMainController()
	{
		if (mainController == null)
		{
			
			new ItemMenu();
			mainController = ItemMenu.create(getBaseActivity());
			mainController.setListener(eventListener);
		}
		return mainController;
	}
	
	/**
	 * Handles menu selections: id 999010 opens ADynamicContribute and 999011 opens
	 * ACoterieContribute. Any other id is ignored.
	 */
	TripleArgEventCallback eventListener = new TripleArgEventCallback()
	{
		
		@Override
		public void onTripleEvent(int eventId, Object object1, Object object2, Object object3)
		{
			switch (eventId)
			{
				// 发说说
			case 999010:
				ViewNavigator.getInstance().startView(ViewType.ADynamicContribute, getBaseActivity(),
						null);
				break;
			case 999011:
				ViewNavigator.getInstance().startView(ViewType.ACoterieContribute, getBaseActivity(),
						null);
				break;
			}
		}
	};

	private void registerEventHandler()
	{
		SubscriptionRegistry registry = new SubscriptionRegistry();
		registry.subscribe(196, new IdEventCallback() {

			@Override
			public void onEvent(Integer eventId, Object eventType, Object value)
			{
				// Only Intent payloads are acted on. The "nofince" extra defaults to -1, which
				// matches no case, while 170, 171 and 172 switch the pager to page 0, 1 or 2 and
				// load it. The null checks cover events that arrive before loadTabs has run.
				if (eventType instanceof Intent)
				{
					switch (((Intent)eventType).getIntExtra("nofince", -1))
					{
						case 170:
							if (dynamicTab != null)
							{
								contentPager.setCurrentItem(0);
								dynamicTab.load();
							}
							break;
						case 171:
							if (coterieTab!= null)
							{
								contentPager.setCurrentItem(1);
								coterieTab.ensureLoaded();
							}
							break;
						case 172:
							if (contributeTab!= null)
							{
								contentPager.setCurrentItem(2);
								contributeTab.loadIfNeeded();
							}
							break;
						default:
							break;
					}
				}
			}
		});
		// Hands the subscription to the base presenter, which keeps it.
		registerListener(registry);
	}
	
	@Override
	public void destroy()
	{
		// Each page is destroyed only if it was built, so calling destroy before bindData is
		// harmless.
		super.destroy();
		if (dynamicTab != null)
			dynamicTab.destroy();
		if (coterieTab != null)
			coterieTab.destroy();
		if (contributeTab != null)
			contributeTab.destroy();
	}
	
}

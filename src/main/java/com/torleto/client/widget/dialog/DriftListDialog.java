/*
 * Shows a transparent dialog holding a list of DialogButton rows, positioned horizontally centred
 * just below (or above) an anchor view and reporting taps to a PickListener. Callers set items
 * with setItems, attach a listener with setListener, then call showAt or showAnchored. Those call
 * refreshAdapter to bind the items, setSize to fit the list to the anchor, and positionWindow to
 * place the window, then play a slide-in animation. Taps arrive in bindListeners, which forwards
 * the button's code and object and then closes the dialog unless the button says otherwise.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.raldedor.packet.R;
import com.torleto.client.model.DialogButton;
import com.torleto.client.tools.StatusBarUtils;
import com.torleto.client.ui.adapter.dialog.DialogListAdapter;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class DriftListDialog extends BaseDialog
{
	ListView listView = null;
	LinearLayout	containerLayout = null;
	ArrayList<DialogButton> items = null;
	DialogListAdapter adapter = null;
	View anchorView = null;
	private PickListener listener = null;
	
	/**
	 * List width. refreshAdapter treats it as dp, while setSize overwrites it with the anchor's
	 * width in pixels.
	 */
	private int width = 400;
	/**
	 * Chooses the top_in or bottom_in animation. When false and the list must be squeezed,
	 * positionWindow also moves the window above the anchor.
	 */
	private boolean slideFromTop = true;
	private int cellTextColor = R.color.DCCellTextColor;

	public interface PickListener
	{
		abstract void onPick(DialogPick type, int tag, DriftListDialog dlg, Object userData);
	}
	
	public DriftListDialog(Context context)
	{
		super(context, R.style.dialogs_base_transparent);

		if (containerLayout == null)
		{
			if (context != null)
			{
				containerLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialogs_drift_list, null);
				
				listView = (ListView)containerLayout.findViewById(R.id.widgetwview_dialog_drift_list_menu);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(containerLayout);

	}
	

	/**
	 * Makes the list as wide as the anchor and as tall as hight pixels. It reads the anchor's
	 * current width, so the anchor must already be laid out.
	 */
	public void setSize(View anchorView, int hight){
		width = anchorView.getWidth()  ;		
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)listView.getLayoutParams();
		params.width = width;
		params.height = hight;
		listView.setLayoutParams(params);
	}
	
	public void setPanelBackground(int resId){
		Drawable drawable = UiUtils.getDrawable(resId);
		listView.setBackground(drawable);
	}

	public void setCellTextColor(int cellTextColor) {
		this.cellTextColor = cellTextColor;
	}

	/**
	 * Handlers are only installed when the base dialog has a context, so this should be called
	 * after items are set and before the dialog is shown.
	 */
	public void setListener(PickListener listener)
	{
		this.listener = listener;
		
		if (context != null)
			bindListeners();
	}

	/**
	 * Empty hook, reached only through cancelWithCallback(true). Plain cancel() passes false and
	 * skips it.
	 */
	public void onDismissed()
	{
		
	}
	
	/**
	 * Installs two handlers that both read the listener field when they run, so a later
	 * setListener takes effect without rebinding.
	 */
	void bindListeners()
	{
		if (listener == null)
			return;
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id)
			{
				try
				{
					// position indexes items directly, which relies on the adapter showing the
					// same list in the same order. Disabled rows do nothing and leave the dialog
					// open.
					DialogButton button = items.get(position);
					if (!button.enabled)
						return;
					
					if (listener != null)
						listener.onPick(DialogPick.ok, button.code, DriftListDialog.this, button);
					
					// Buttons with closeOnClick false keep the dialog open so several picks can be
					// made. Any exception is logged and the dialog still closes below.
					if (button != null && !button.closeOnClick)
						return;
				}
				catch (Exception e)
				{
					AppLogs.logException(e);
				}
				
				cancel();
			}
		});
		
		setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				if (listener != null)
					listener.onPick(DialogPick.cancel, -1, DriftListDialog.this, null);
			}
		});
	}
	
	/**
	 * Builds the adapter once and afterwards only pushes the current items into it. The text
	 * colour from setCellTextColor is therefore applied only on the first call.
	 */
	void refreshAdapter()
	{
		if (adapter == null)
		{
			adapter = new DialogListAdapter(context, items);
			adapter.setItemBackground(R.drawable.widgetwview_dialog_drift_item_bg);
			adapter.setTextColorRes(this.cellTextColor);
			listView.setAdapter(adapter);
		}
		else
			adapter.setItems(items);
		
		// Mutates the existing params in place. In showAt, setSize runs right after this and
		// replaces the width with the anchor's pixel width.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)listView.getLayoutParams();
		params.width = ScreenAdapter.dpToPxInt(width);
	}
	
	@Override
	public void show()
	{
		refreshAdapter();
		
		super.show();
	}
	public void showAnchored(View view)
	{
		showAt( view, 0);
	}
	/**
	 * A height of 0 selects a default of one third of the screen. For example, a 1920 px screen
	 * gives a 640 px list.
	 */
	public void showAt(View view, int height)
	{
		refreshAdapter();
		anchorView = view;

		if (height == 0) {
			setSize(anchorView, ScreenAdapter.screenHeight / 3);
		} else {
			setSize(anchorView, height);
		}

		positionWindow();

		// The animation runs on the content view before super.show() makes the window visible.
		if (slideFromTop) {
			Animation animation = AnimationUtils.loadAnimation(context, com.torleto.jtycore.R.anim.top_in);
			containerLayout.startAnimation(animation);
		} else {
			Animation animation = AnimationUtils.loadAnimation(context, com.torleto.jtycore.R.anim.bottom_in);
			containerLayout.startAnimation(animation);
		}
		
		super.show();
	}
	
	/**
	 * Places the window with TOP|LEFT gravity, so params.x and params.y are absolute offsets. The
	 * anchor's screen position is measured with getLocationOnScreen.
	 */
	void positionWindow()
	{
		int[] position = new int[2];
		anchorView.getLocationOnScreen(position);
	    Rect anchorRect = new Rect(position[0], position[1], position[0] + anchorView.getWidth(), position[1] + anchorView.getHeight());

		WindowManager.LayoutParams params = window.getAttributes();
		
		containerLayout.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		
		int windowWidth = ScreenAdapter.screenWidth;
		// Centres the list horizontally on the screen, ignoring the anchor's x position. For
		// example, (1080 - 400) / 2 = 340.
		int xPos = (windowWidth - width)/2;  
		// Puts the list's top at the anchor's bottom edge, less the status bar height.
		int yPos = anchorRect.bottom - StatusBarUtils.getStatusBarHeight(context);

		params.alpha = 1.0f;
		params.gravity = Gravity.TOP | Gravity.LEFT;

		// Reduces to anchor bottom >= screenHeight / 2. For example, with a 1920 px screen, a 60
		// px status bar and the anchor bottom at 1200, yPos is 1140 and 1140 + 60 + 960 >= 1920.
		if (yPos + StatusBarUtils.getStatusBarHeight(context) + ScreenAdapter.screenHeight/2 >= ScreenAdapter.screenHeight)
		{
			LinearLayout.LayoutParams params2 = (android.widget.LinearLayout.LayoutParams) listView.getLayoutParams();
			// Shrinks the list to the space left below the anchor. In the example above, 1920 -
			// 1140 - 60 = 720.
			params2.height = ScreenAdapter.screenHeight - yPos - StatusBarUtils.getStatusBarHeight(context);
			listView.setLayoutParams(params2);

			// Flips the list above the anchor. With a 100 px anchor the example gives 1140 - 100 -
			// 720 = 320.
			if (!slideFromTop) {
				yPos = yPos - anchorView.getHeight() - params2.height;
			}
		}
		
		params.x = xPos;
		params.y = yPos;
		
		this.setWindowParams(params);
	}
	
	public void setItems(ArrayList<DialogButton> items)
	{
		setItems(items, false);
	}
	
	/**
	 * Appending the cancel row writes into the caller's own list and also makes outside touches
	 * cancel the dialog.
	 */
	public void setItems(ArrayList<DialogButton> items, boolean addCancel)
	{
		// The previously set list is emptied in place, so a caller still holding it sees it
		// cleared. Passing the same list again keeps its contents.
		if (this.items != null && this.items != items)
			this.items.clear();
		
		this.items = null;
		
		this.items = items;
		
		if (addCancel)
		{
			// Requires a non-null items list when addCancel is true.
			this.items.add(DialogButton.cancel());
			setCanceledOnTouchOutside(true);
		}
	}
	
	/**
	 * Linear search by button code that returns the first match. It returns null when no items are
	 * set or no code matches.
	 */
	public DialogButton findItem(int id)
	{
		if (items != null)
		{
			for (DialogButton button : items)
			{
				if (button.code == id)
					return button;
			}
		}
		return null;
	}
		
	public void setSlideFromTop(boolean slideFromTop) {
		this.slideFromTop = slideFromTop;
	}

	@Override
	public void cancel()
	{
		cancelWithCallback(false);
	}

	/**
	 * Both paths end in the base cancel. Passing true first runs the onDismissed hook.
	 */
	public void cancelWithCallback(boolean notify)
	{
		if (notify)
			onDismissed();

		super.cancel();
	}

	
}

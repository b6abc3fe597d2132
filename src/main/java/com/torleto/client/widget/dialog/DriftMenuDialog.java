/*
 * Shows a transparent pop-up menu of DialogButton rows anchored to a view, for example under a
 * toolbar button, and reports taps to a PickListener. Callers set items with setItems, attach a
 * listener with setListener, then call showAnchored. That call binds the adapter with
 * refreshAdapter, computes the window's position and size with layoutWindow, and shows the window.
 * The window height is the measured container plus 36 dp per row. The menu opens below the anchor
 * and flips above it when it would reach the screen's bottom.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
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

import java.util.ArrayList;

public class DriftMenuDialog extends BaseDialog
{
	ListView listView = null;
	LinearLayout	containerLayout = null;
	DialogListAdapter adapter = null;
	ArrayList<DialogButton> items = null;
	View anchorView = null;
	private PickListener listener = null;
	/**
	 * Measured container width, cached on the first layoutWindow call and reused by later calls.
	 */
	private int popupWidth =0;

	/**
	 * When true, layoutWindow raises the menu by a third of the anchor's height.
	 */
	private boolean offsetFromAnchor = false;
	
	public interface PickListener
	{
		abstract void onPick(DialogPick type, int buttonId, DriftMenuDialog dlg, Object userData);
	}

	
	public DriftMenuDialog(Context context)
	{
		super(context, R.style.dialogs_base_transparent);

		if (containerLayout == null)
		{
			if (context != null)
			{
				containerLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialogs_drift_big, null);
				
				listView = (ListView)containerLayout.findViewById(R.id.widgetwview_dialog_drift_list_menu);
				// A cache colour hint of 0, which is transparent, keeps the list from painting an
				// opaque background while it scrolls.
				listView.setCacheColorHint(0);
			}
		}
		
		setCanceledOnTouchOutside(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(containerLayout);

	}
	
	public void setListener(PickListener listener)
	{
		this.listener = listener;
		
		if (context != null)
			bindListeners();
	}

	public void onDismissed()
	{
		
	}

	
	/**
	 * Same contract as DriftListDialog. Disabled rows are ignored, the row's code and button go to
	 * the listener, and closeOnClick false keeps the menu open.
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
					DialogButton button = items.get(position);
					if (!button.enabled)
						return;				
					
					if (listener != null)
						listener.onPick(DialogPick.ok, button.code, DriftMenuDialog.this, button);
					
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
					listener.onPick(DialogPick.cancel, -1, DriftMenuDialog.this, null);
			}
		});
	}
	
	/**
	 * The large style and item background are set only when the adapter is first created. Later
	 * calls just replace the items.
	 */
	void refreshAdapter()
	{
		if (adapter == null)
		{
			adapter = new DialogListAdapter(context, items);
			adapter.setLargeStyle(true);
			adapter.setItemBackground(R.drawable.widgetwview_dialog_drift_item_bg);
			listView.setAdapter(adapter);
		}
		else
			adapter.setItems(items);
	}
	
	@Override
	public void show()
	{
		refreshAdapter();
		super.show();
	}

	/**
	 * refreshAdapter must run before layoutWindow, because getListHeight returns 0 until an
	 * adapter exists.
	 */
	public void showAnchored(View view)
	{
		refreshAdapter();
		anchorView = view;
		
		layoutWindow();
		
		super.show();
	}
	
	/**
	 * Estimates the list's height as a fixed 36 dp per row rather than measuring the rows. For
	 * example, 5 rows give 180 dp.
	 */
	int getListHeight()
	{
		if (adapter != null)
			return  adapter.getCount() * ScreenAdapter.dpToPxInt(36);
		
		return 0;
	}
	
	void layoutWindow()
	{
		int[] position = new int[2];
		anchorView.getLocationOnScreen(position);
	    Rect anchorRect = new Rect(position[0], position[1], position[0] + anchorView.getWidth(), position[1] + anchorView.getHeight());

		containerLayout.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		int windowHeight = containerLayout.getMeasuredHeight();

		if( popupWidth == 0){
			popupWidth = containerLayout.getMeasuredWidth();

		}
	    // A 10 dp margin used for the horizontal edges and for the vertical gap under the anchor.
	    int space = ScreenAdapter.dpToPxInt(10);
	    
	    // Picks one of three cases. For example, with a 1080 px screen, a 300 px popup, 30 px of
	    // space and the anchor's left edge at 900: 900 + 300 + 30 > 1080, so x = 1080 - 300 - 30 =
	    // 750, clamped to at least 0.
	    int xPos;
	    //超出屏幕右边时右对齐，锚点比弹窗宽时居中，否则左对齐
	    
	    if (anchorRect.left + popupWidth + space  > ScreenAdapter.screenWidth)
	    {
	        xPos = ScreenAdapter.screenWidth - popupWidth - space; //右对齐减padding
	        if (xPos < 0)
	            xPos = 0;
	    }
	    else if (anchorView.getWidth() > popupWidth)
	    {
	        // Taken only when the anchor is wider than the popup; the popup is centred on the
	        // anchor's midpoint.
	        xPos = anchorRect.centerX() - popupWidth/2;  //居中
	    }
	    else
    	{
	    	// Starts the popup one margin to the left of the anchor's left edge.
	    	xPos = anchorRect.left - space;      //左对齐加padding
    	}
		
		// Places the menu below the anchor, shifted up by the status bar height and back down by
		// 10 dp.
		int yPos = anchorRect.bottom - (StatusBarUtils.getStatusBarHeight(context) - ScreenAdapter.dpToPxInt(10));
		
		int listHeight = getListHeight();
		windowHeight += listHeight > 0 ? listHeight : 0;
		
		// If the bottom would reach the screen edge, the menu is placed so that it ends at the
		// anchor's top edge.
		if (yPos + windowHeight >= ScreenAdapter.screenHeight)
		{
			yPos = anchorRect.top - windowHeight;
		}
		
		if (offsetFromAnchor)
		{
		    yPos -= anchorView.getHeight() / 3;
		}

		WindowManager.LayoutParams params = window.getAttributes();

		params.alpha = 1.0f;
		params.gravity = Gravity.TOP | Gravity.LEFT;		
		params.x = xPos;
		params.y = yPos;
		
		params.width =  popupWidth;
		params.height = windowHeight;
		this.setWindowParams(params);
	}
	
	public void setItems(ArrayList<DialogButton> items)
	{
		setItems(items, false);
	}
	
	/**
	 * Same rules as DriftListDialog.setItems. The old list is cleared in place, and addCancel
	 * appends to the caller's list and enables cancelling on outside touch.
	 */
	public void setItems(ArrayList<DialogButton> items, boolean addCancel)
	{
		if (this.items != null && this.items != items)
			this.items.clear();
		
		this.items = null;
		
		this.items = items;
		
		if (addCancel)
		{
			
			
			this.items.add(DialogButton.cancel());
			setCanceledOnTouchOutside(true);
		}
	}
	
	@Override
	public void cancel()
	{
		cancelWithCallback(false);
	}

	public void cancelWithCallback(boolean notify)
	{
		if (notify)
			onDismissed();
		
		super.cancel();
	}


}

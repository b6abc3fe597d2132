/*
 * A comment bar that inflates an emoji text field, a face button and a send button, and switches a
 * bound KeyboardSwitchLayout between the soft keyboard and a single panel. Button clicks are first
 * reported to the IndexCallback listener, then the face button opens panel 1 through switchPanel.
 * switchPanel tracks currentState (-1 hidden, 0 keyboard, 1 panel) and is also driven by
 * beginSwitch, onStart and onStop. bindSwitchLayout and setKeyboardPanelId must be called before
 * panels are switched, because setPanelVisibility looks the panel up inside the bound layout by
 * that id.
 */
package com.torleto.client.widget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raldedor.packet.R;
import com.torleto.client.callback.ActionCallback;
import com.torleto.client.callback.IndexCallback;
import com.torleto.client.widget.face.EmojiEditText;
import com.torleto.platform.tools.UiUtils;

public class KeyBoardSwitchCommentControl extends LinearLayout implements ActionCallback {

	IndexCallback keyboardListener = null;
	KeyboardSwitchLayout switchLayout = null;
	EmojiEditText commentEditText;
	ImageView faceButton;
	ImageView sendButton;
	
	// state of panel
	private int currentState = -1;
	
	// id of panel control
	private int keyboardPanelId = 0;
	
	// prevent re-entry
	private boolean busy = false;

	public boolean suppressSwitch = false;

	private OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
                // The listener hears index 1 before the panel switch runs, so it sees the request
                // before any visibility changes.
                case R.id.btn_show_face:
                    if(keyboardListener != null) {
                        keyboardListener.onIndexChanged(1);
                    }
                    if(switchLayout != null) {
                        switchPanel(true, 1);
                    }
                    break;
                // Send reports 999 to the listener and leaves the keyboard and panel state
                // unchanged.
                case R.id.btn_send_comment:
                    if(keyboardListener != null) {
                        keyboardListener.onIndexChanged(999);
                    }
                    break;
			}
		}
	};

	public KeyBoardSwitchCommentControl(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
			
		// Inflating with attachToRoot true makes the inflated views children of this layout, which
		// the findViewById calls below rely on.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_comment_keyboard, this, true);

		faceButton = (ImageView)findViewById(R.id.btn_show_face);
    	sendButton = (ImageView)findViewById(R.id.btn_send_comment);
    	commentEditText = (EmojiEditText)findViewById(R.id.et_comment);
		commentEditText.clearFocus();
		faceButton.setOnClickListener(clickListener);
		sendButton.setOnClickListener(clickListener);
	}

	public KeyBoardSwitchCommentControl(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KeyBoardSwitchCommentControl(Context context) {
		this(context, null);
	}
	
	public void setKeyboardListener(IndexCallback listener) {
		this.keyboardListener = listener;
	}
	
	public IndexCallback getKeyboardListener() {
		return keyboardListener;
	}
	
	/**
	 * Only the face icon changes: it is highlighted for 1, and any other value, including 0 and
	 * -1, shows the normal icon.
	 */
	public void onIndexChanged(int state) {
		if(state == 1) {
			faceButton.setImageResource(R.drawable.ico_emojykeyboard_h);
		}
		else {
			faceButton.setImageResource(R.drawable.ico_emojykeyboard);
		}
	}
	
	public void bindSwitchLayout(KeyboardSwitchLayout l) {
		switchLayout = l;
		// The argument must be non-null, since the edit text is handed to it at once.
		switchLayout.attachEditText(commentEditText, false);
	}

	/**
	 * Set Panel container control, which can contain a lot of children
	 */
	public void setKeyboardPanelId(int viewId) {
		keyboardPanelId = viewId;
	}
	
	public EmojiEditText getEdiText() {
		return commentEditText;
	}
	
	public void setTextColor(int color) {
		if(commentEditText != null) {
			commentEditText.setTextColor(UiUtils.getColor(color));
		}
	}

	public ImageView getSendButton() {
		return sendButton;
	}

	/**
	 * Shows the panel container for index 1 and hides it otherwise.
	 */
	private boolean setPanelVisibility(int index) {
		View v = switchLayout.findViewById(keyboardPanelId);
		if(v != null) {
			// This amounts to index != 1: for example, 0 and -1 hide the panel and 1 shows it. The
			// method always returns true, so case 1 in switchPanel always updates the icon.
			if(index <= 0 || index != 1) {
				v.setVisibility(GONE);
			}
			else {
				v.setVisibility(VISIBLE);
			}
		}

		return true;
	}
	
	public void beginSwitch() {
		// A second call is ignored until onStart, onStop or a show call of switchPanel clears
		// busy.
		if(busy) {
			return;
		}

		busy = true;
		if(switchLayout != null) {
			switchPanel(false, 0);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.torleto.client.callback.ActionCallback#onStop()
	 */
	@Override
	public void onStop() {
		busy = false;
		// A -1 hide leaves the layout open while panel 1 is showing.
		if(switchLayout != null) {
			switchPanel(false, -1);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.torleto.client.callback.ActionCallback#onStart()
	 */
	@Override
	public void onStart() {
		busy = false;
		if(switchLayout != null) {
			if(switchLayout.isKeyboardShown()) {
				switchPanel(true, -1);
			}
			else {
				// Resetting to -1 makes case 0 open the keyboard instead of treating it as already
				// open and closing it.
				currentState = -1;
				switchPanel(true, 0);
			}
		}
	}
	
	/**
	 * switch panel
	 * 
	 * @param showKeyboard - true to show the keyboard or a panel, false to hide
	 * @param index - -1, 0, 1
	 */
	public void switchPanel(boolean showKeyboard, int index) {
		if(showKeyboard) {
			busy = false;
			switch(index) {
			case 0:
				// trigger keyboard, if already opened, close otherwise open it!
				if(currentState == 0) {
					// A second keyboard request while the keyboard is open closes everything.
					switchPanel(false, 0);
				}
				else {
					onIndexChanged(index);
					if(switchLayout != null) {
						switchLayout.applySoftInputMode(true);
					}
					// The restore call hides the panel, sets currentState to 0 and makes the
					// layout visible before the keyboard is requested.
					switchPanel(true, -1);
					if(switchLayout != null) {
						switchLayout.showKeyboard();
					}
				}

				// done!
				return;
			case 1:
				// With currentState at 1, a later switchPanel(false, -1) returns early, so the
				// panel stays open.
				currentState = index;
				if(switchLayout != null && switchLayout.isKeyboardShown()) {
					switchLayout.hideKeyboard();
				}
				if(setPanelVisibility(index)) {
					onIndexChanged(index);
				}
				break;
			case -1:
				// restore
				setPanelVisibility(0);
				currentState = 0;
				onIndexChanged(0);
				break;
			}
			
			// Reached for 1, -1 and unlisted values; case 0 has already returned.
			if(switchLayout != null) {
				switchLayout.setVisibility(VISIBLE);
				switchLayout.resetLayoutHeight();
			}
		}
		else {
			if(index == 0) {
				if(switchLayout != null && switchLayout.isKeyboardShown()) {
					switchLayout.hideKeyboard();
				}
				onIndexChanged(-1);
				if(switchLayout != null) {
					switchLayout.setVisibility(GONE);
				}
				
				currentState = -1;
			}
			else if (index == -1) {
				// This path leaves currentState unchanged, so after the keyboard it stays 0.
				if(currentState == 1) {
					return;
				}
				
				onIndexChanged(-1);
				if(switchLayout != null) {
					switchLayout.setVisibility(GONE);
				}
			}
		}
	}

}

/*
 * Lets the user pick man or woman from two tappable rows, each with a check mark. sexType holds 0
 * for none, 1 for man and 2 for woman. Taps and setSexType change it, and updateChecks then shows
 * the matching mark.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raldedor.packet.R;

public class UserSexChangeGroup extends LinearLayout {
	Context context;
	LinearLayout manLayout = null;
	LinearLayout womanLayout = null;
	ImageView manCheck = null;
	ImageView womanCheck = null;

	/**
	 * Starts at 0, so both marks are hidden after initView.
	 */
	int sexType = 0;
	/**
	 * When false, tapping the selected row does nothing, so a choice can be switched but not
	 * cleared.
	 */
	boolean canCancel = true;

	public UserSexChangeGroup(Context context) {
		super(context);
		initView(context);
	}

	public UserSexChangeGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public UserSexChangeGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		View view = View.inflate(context, R.layout.widget_user_sex_change, this);

		manLayout = (LinearLayout) view
				.findViewById(R.id.widget_user_sex_man_layout);
		womanLayout = (LinearLayout) view
				.findViewById(R.id.widget_user_sex_woman_layout);
		manCheck = (ImageView) view
				.findViewById(R.id.widget_user_sex_man_check);
		womanCheck = (ImageView) view
				.findViewById(R.id.widget_user_sex_woman_check);

		this.context = context;

		updateChecks();

		OnClickListener l = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.widget_user_sex_man_layout:
					// Tapping the chosen row clears it to 0 if allowed; tapping the other row
					// selects it.
					if (sexType == 1) {
						if (!canCancel)
							return;
						sexType = 0;
					} else
						sexType = 1;

					updateChecks();
					break;

				case R.id.widget_user_sex_woman_layout:
					if (sexType == 2) {
						if (!canCancel)
							return;
						sexType = 0;
					} else
						sexType = 2;

					updateChecks();
					break;
				}
			}
		};

		manLayout.setOnClickListener(l);
		womanLayout.setOnClickListener(l);
	}

	private void updateChecks() {
		if (sexType == 1)
			manCheck.setVisibility(View.VISIBLE);
		else
			manCheck.setVisibility(View.INVISIBLE);

		if (sexType == 2)
			womanCheck.setVisibility(View.VISIBLE);
		else
			womanCheck.setVisibility(View.INVISIBLE);
	}

	public void setCanCancel(boolean value) {
		canCancel = value;
	}

	public void setSexType(int val) {
		// Any int is accepted; values other than 1 and 2 hide both marks.
		sexType = val;
		updateChecks();
	}

	public int getSexType() {
		return sexType;
	}

}

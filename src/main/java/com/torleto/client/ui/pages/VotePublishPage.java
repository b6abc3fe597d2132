/*
 * Lets the user edit a list of vote options and hands them back to the caller as JSON. bindData
 * inflates the layout, finds the edit layout and buttons, restores options from the intent and
 * then wires clicks. Confirm returns the options under the list extra with RESULT_OK and closes
 * the page; remove all asks for confirmation first.
 */
package com.torleto.client.ui.pages;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.ListEntry;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.VoteEditLayout;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.libs.JsonUtils;

import java.util.List;

public class VotePublishPage extends BaseDialogPresenter {
	private VoteEditLayout voteLayout;
	private TextView confirmButton, removeAllButton;
	int maxCount = 6;

	public VotePublishPage(BaseActivity parent) {
		super(parent);
	}

	@Override
	public void bindData(Object extra) {
		this.inflateLayout(R.layout.view_publish_vote);

		bindViews();
		// 加载已有的投票选项
		restoreVotes();
		bindListeners();
	}

	private void restoreVotes() {
		// The max extra overrides the default of 6 and is set on the layout before any options are
		// loaded.
		maxCount = getIntent2().getIntExtra("max", maxCount);

		voteLayout.setMaxCount(maxCount);

		String list = getBaseActivity().getIntent().getStringExtra("list");

		// A JSON list with at least one entry is restored as is. A missing or empty string, or one
		// that parses to null or to no entries, falls through to two default options.
		if (list != null && !list.isEmpty()) {
			List<ListEntry> nowVoteList = JsonUtils.parseList(list, ListEntry.class);
			
			if (nowVoteList != null && nowVoteList.size() > 0){
				voteLayout.setVoteNowData(nowVoteList);
				return;
			}
		}
		
		voteLayout.setDefaultVoteList(2);
	}

	private void bindViews() {
		confirmButton = (TextView) findView(R.id.ok);
		voteLayout = (VoteEditLayout) findView(R.id.recyclerView);
		removeAllButton = (TextView)findView(R.id.remove_all_vote);
	}

	private void bindListeners() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.bar_title_action_back:
						getBaseActivity().finish();
						break;
					case R.id.ok:
						submitVotes();
						break;
					case R.id.remove_all_vote:
						// The confirmation only appears when there is at least one option; on ok,
						// clearVotes empties the layout, while cancel leaves it unchanged.
						if (voteLayout.getVoteCount() > 0){
							getConfirmDialog().setMessageRes(R.string.detele_all_tip);
							getConfirmDialog().setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
								@Override
								public void onPick(DialogPick pick, PickDialog dialog, Object data, Object hold) {
									if (pick.equals(DialogPick.ok))
										clearVotes();
								}
							});
							getConfirmDialog().show();
						}
						break;
				}
			}
		};

		confirmButton.setOnClickListener(listener);
		removeAllButton.setOnClickListener(listener);

		this.findView(R.id.bar_title_action_back).setOnClickListener(listener);
	}

	private void submitVotes() {
		List<ListEntry> list = voteLayout.getVoteInfoList();
		// When the layout returns null, no result is set and the page stays open.
		if (list != null){
			
			Intent data = new Intent();
			data.putExtra("list", list == null ? "" : JsonUtils.toJsonString(list));
			
			getBaseActivity().setResult(Activity.RESULT_OK, data);
			this.getBaseActivity().finish();
		}
	}

	public void clearVotes() {
		voteLayout.clearVotes();
	}
}

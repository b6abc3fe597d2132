/*
 * Shows a full-width sign-in sheet: a 12-column grid of day entries built by
 * DialogSignInItemAdapter, an optional monthly progress bar with its texts, and an action button
 * whose label depends on sign-in status. The constructor inflates the layout and sets up the grid,
 * and bindSignInData fills everything from one SignInInfo. The action button removes stale
 * TaskDispatcher entries, opens the VReadData view and closes the dialog. The help icon opens
 * VReadData with a different intent and keeps the dialog open, and close only cancels. Each cancel
 * resumes the TaskDispatcher unless setReportOnCancel(false) was called.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldedor.packet.R;
import com.torleto.client.model.activity.SignInInfo;
import com.torleto.client.task.dispatch.TaskDispatcher;
import com.torleto.client.ui.adapter.dialog.DialogSignInItemAdapter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.widget.ExpProgressBar;
import com.torleto.client.widget.layout.SpacesItemDecoration;
import com.torleto.platform.tools.UiUtils;

/**
 * 签到列表
 */
public class SignInDialog extends BaseDialog {

    private ImageView closeIcon, helpIcon;
    private TextView monthSignInText, monthPlainText, buttonText;
    private RelativeLayout contentView = null, buttonLayout, progressLayout;
    private RecyclerView recyclerView;
    private ExpProgressBar progressBar;
    private Context hostContext;
    /**
     * When true, cancel resumes the TaskDispatcher.
     */
    private boolean reportOnCancel = true;

    public SignInDialog(Context context) {
        super(context);
        if (contentView == null) {
            if (context != null) {
                hostContext = context;
                contentView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_signin, null);
                monthSignInText = (TextView) this.contentView.findViewById(R.id.tv_month_sign_in);
                monthPlainText = (TextView) this.contentView.findViewById(R.id.tv_month_plain);
                buttonLayout = (RelativeLayout) this.contentView.findViewById(R.id.layout_btn);
                buttonText = (TextView) this.contentView.findViewById(R.id.tv_btn);
                progressBar = (ExpProgressBar) contentView.findViewById(R.id.epb_exp_bar);
                helpIcon = (ImageView) contentView.findViewById(R.id.iv_help);
                closeIcon = (ImageView) contentView.findViewById(R.id.btn_close);
                progressLayout = (RelativeLayout) contentView.findViewById(R.id.layout_progressbar);
                recyclerView = (RecyclerView) contentView.findViewById(R.id.view_recycler);
                recyclerView.addItemDecoration(new SpacesItemDecoration(0, 0, 0, ScreenAdapter.dpToPxInt(6)));
                recyclerView.setNestedScrollingEnabled(false);
                // Rows have 12 spans: the first four positions take 3 each, filling row one (4 × 3
                // = 12), and later positions take 4 each, three to a row, so positions 4-6 and 7-9
                // form rows two and three.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(hostContext, 12);
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (position < 4) {
                            return 3;
                        } else {
                            return 4;
                        }
                    }
                });
                recyclerView.setLayoutManager(gridLayoutManager);
            }
        }
        bindListeners();
    }

    private void bindListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.layout_btn:
                        // Stale tasks are removed before the view opens; the cancel that follows
                        // also resumes the dispatcher when reportOnCancel is on.
                        TaskDispatcher.getInstance().removeStale();
                        ViewNavigator.getInstance().startView(ViewType.VReadData, hostContext, IntentFactory.nofince17TypeIntent());
                        SignInDialog.this.cancel();
                        break;
                    case R.id.btn_close:
                        SignInDialog.this.cancel();
                        break;
                    case R.id.iv_help:
                        ViewNavigator.getInstance().startView(ViewType.VReadData, hostContext, IntentFactory.nofinceIntent(22));
                        break;
                }
            }
        };

        buttonLayout.setOnClickListener(listener);
        helpIcon.setOnClickListener(listener);
        closeIcon.setOnClickListener(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void show() {
        // Outside taps never close this dialog, and the window width is set to the full screen
        // width after super.show.
        setCanceledOnTouchOutside(false);
        super.show();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = ScreenAdapter.screenWidth;
        getWindow().setAttributes(layoutParams);
    }

    @Override
    public void cancel() {
        // The resume runs before the base cancel.
        if (reportOnCancel) TaskDispatcher.getInstance().resume();
        super.cancel();
    }

    public void bindSignInData(SignInInfo signInInfo) {
        // A new adapter replaces any previous one on each call; signInInfo must be non-null.
        DialogSignInItemAdapter adapter = new DialogSignInItemAdapter(hostContext, signInInfo);
        recyclerView.setAdapter(adapter);
        // A positive month cycle shows progress of monthDay out of monthCycle, for example 5 of
        // 30, and a count text built from the same two numbers. With a day below 1, the count text
        // is hidden while the bar and plain text stay. A cycle of 0 or less hides all three.
        if (signInInfo.getMonthCycle() > 0) {
            progressLayout.setVisibility(View.VISIBLE);
            progressBar.showProgress(signInInfo.getMonthDay(), signInInfo.getMonthCycle());
            monthPlainText.setVisibility(View.VISIBLE);
            monthPlainText.setText(signInInfo.getMonthPlain());
            if (signInInfo.getMonthDay() < 1) {
                monthSignInText.setVisibility(View.GONE);
            } else {
                monthSignInText.setVisibility(View.VISIBLE);
                monthSignInText.setText(UiUtils.formatString(R.string.sign_in_continuity_sign_month, Integer.valueOf(signInInfo.getMonthDay()), Integer.valueOf(signInInfo.getMonthCycle())));
            }
        } else {
            monthPlainText.setVisibility(View.GONE);
            monthSignInText.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
        }

        // Status 0 selects the signed label, and any other status the not-signed label.
        if (signInInfo.getStatus() == 0) {
            buttonText.setText(UiUtils.getString(R.string.sign_in_signed));
        } else buttonText.setText(UiUtils.getString(R.string.sign_in_no_sign));

    }

    /**
     * Pass false to cancel without resuming the TaskDispatcher.
     */
    public void setReportOnCancel(boolean reportOnCancel) {
        this.reportOnCancel = reportOnCancel;
    }
}

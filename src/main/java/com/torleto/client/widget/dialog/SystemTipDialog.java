/*
 * Shows a system tip with a title, a body, an OK button and a cancel button, filled from a
 * SystemTipInfo. The constructor inflates the layout and finds the views. setTipInfo copies the
 * info into those views at once, and setListener wires both buttons so that each reports its
 * DialogPick and then cancels the dialog. The showing flag follows show and cancel.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.overt.SystemTipInfo;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;

public class SystemTipDialog extends BaseDialog {

    public interface TipListener {
        void onPick(DialogPick pick, SystemTipDialog dialog);
    }

    SystemTipInfo tipInfo = null;

    TextView titleView = null;
    TextView bodyView = null;
    Button okButton = null;
    ImageView cancelButton = null;
    RelativeLayout root = null;
    Context context = null;
    boolean showing = false;

    private TipListener listener = null;

    public SystemTipDialog(Context context) {
        super(context);
        init(context, 0);
    }

    /**
     * theme is not read; the views are found here, once, so the setters work even before onCreate.
     */
    private void init(Context context, int theme) {
        this.context = context;
        if (root == null && context != null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            root = (RelativeLayout) inflater.inflate(R.layout.dialogs_systemtip, null);

            titleView = (TextView) root.findViewById(R.id.widgetview_dialogs_systemtip_title);
            bodyView = (TextView) root.findViewById(R.id.widgetview_dialogs_systemtip_body);
            okButton = (Button) root.findViewById(R.id.widgetview_dialogs_systemtip_ok);
            cancelButton = root.findViewById(R.id.widgetview_dialogs_systemtip_cancel);
        }
        // Tapping outside the dialog leaves it open.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On screens wider than 1000 pixels the content is held to 1000 pixels wide; otherwise it
        // uses the layout's own size.
        if (ScreenAdapter.screenWidth > 1000) {
            super.setContentView(root, new ViewGroup.LayoutParams(1000, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            super.setContentView(root);
        }
    }

    public void setListener(SystemTipDialog.TipListener listener) {
        this.listener = listener;
        // The buttons get click handlers only once a listener is set; until then they do nothing.
        if (context != null) {
            bindButtons();
        }
    }

    void bindButtons() {
        if (listener == null) return;

        // Each button reports its pick first and cancels afterwards, so the listener runs while
        // the dialog is still showing.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onPick(DialogPick.ok, SystemTipDialog.this);
                cancel();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onPick(DialogPick.cancel, SystemTipDialog.this);
                cancel();
            }
        });
    }

    @Override
    public void show() {
        // showing is set before super.show() and stays true if that call throws and the error is
        // logged.
        showing = true;
        try {
            super.show();
        } catch (Exception e) {AppLogs.logException(e);}
    }

    @Override
    public void cancel() {
        showing = false;
        super.cancel();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Titles go to the layout's own title view rather than the dialog window title.
        titleView.setText(title);
    }

    @Override
    public void setTitle(int id) {
        titleView.setText(id);
    }

    public void setTipInfo(SystemTipInfo info) {
        tipInfo = info;
        refresh();
    }

    public SystemTipInfo getTipInfo() {
        return tipInfo;
    }

    void refresh() {
        if (tipInfo != null) {
            titleView.setText(tipInfo.m_title);
            // A null description is shown as empty text.
            bodyView.setText(tipInfo.m_describe == null ? "" : tipInfo.m_describe);

            // An empty action name falls back to the standard OK label.
            if (StringUtils.isEmptySafe(tipInfo.m_actionName)){
                okButton.setText(com.torleto.jtycore.R.string.dialog_ok);
            }else {
                okButton.setText(tipInfo.m_actionName);}
        }
    }
}

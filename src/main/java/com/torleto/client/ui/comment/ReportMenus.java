/*
 * Static helpers that build a DriftDialog popup menu, anchor it to target when one is given or
 * show it plainly otherwise, and route the picked id through ViewNavigator. The three report menus
 * offer report (id 1) and cancel (id 0). Report builds an IntentFactory.sourceKeyIntent with a
 * fixed code per subject (66 for an ItemDetail, 65 for a TopicInfo, 62 for a bare id) and opens
 * ViewType.VReport. The bill menu offers two entries, each opening VReadData with its own
 * nofinceIntent code.
 */
package com.torleto.client.ui.comment;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.raldedor.packet.R;
import com.torleto.client.model.DialogButton;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.widget.dialog.DriftDialog;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class ReportMenus {

    public static void showReportMenuForObject(final Context context, final View target, final Object obj) {
        ArrayList<DialogButton> buttons = new ArrayList<DialogButton>(3);
        DialogButton report = new DialogButton(1, UiUtils.getString(R.string.menu_report), R.drawable.ico_report);
        buttons.add(report);
        DialogButton cancel = new DialogButton(0, UiUtils.getString(R.string.dialog_cancel), R.drawable.ico_cancel);
        buttons.add(cancel);
        DriftDialog dlg = new DriftDialog(context);
        dlg.setItems(buttons);
        dlg.setCallback(new DriftDialog.Callback() {
            @Override
            public void onPick(DialogPick dialog, int id, DriftDialog sender, Object tag) {
                // Only id 1 does anything; cancel does nothing here, and neither does an obj that
                // is not an ItemDetail, including null.
                if (id == 1) {
                    if (obj instanceof ItemDetail) {
                        ItemDetail t = (ItemDetail)obj;
                        Intent intent = IntentFactory.sourceKeyIntent(66, t.id);
                        ViewNavigator.getInstance().startView(ViewType.VReport, context, intent);
                    }
                }
            }
        });
        // The tag is set, but the callback reads the captured obj rather than its tag parameter.
        dlg.setTag(obj);
        if (target != null) {
            dlg.showAnchored(target);
        }
        else {
            dlg.show();
        }
    }

    public static void showReportMenuForComment(final Context context, final View target, final TopicInfo topic) {
        ArrayList<DialogButton> buttons = new ArrayList<DialogButton>(3);
        DialogButton report = new DialogButton(1, UiUtils.getString(R.string.menu_report), R.drawable.ico_report);
        buttons.add(report);
        DialogButton cancel = new DialogButton(0, UiUtils.getString(R.string.dialog_cancel), R.drawable.ico_cancel);
        buttons.add(cancel);
        DriftDialog dlg = new DriftDialog(context);
        dlg.setItems(buttons);
        dlg.setCallback(new DriftDialog.Callback() {
            @Override
            public void onPick(DialogPick dialog, int id, DriftDialog sender, Object tag) {
                if (id == 1) {
                    // A null topic means picking report does nothing.
                    if (topic != null) {
                        Intent intent = IntentFactory.sourceKeyIntent(65, topic.id);
                        ViewNavigator.getInstance().startView(ViewType.VReport, context, intent);
                    }
                }

            }
        });
        dlg.setTag(topic);
        if (target != null) {
            dlg.showAnchored(target);
        }
        else {
            dlg.show();
        }
    }

    public static void showBillMenu(final Context context, final View target) {
        ArrayList<DialogButton> buttons = new ArrayList<DialogButton>(3);
        DialogButton report = new DialogButton(1, UiUtils.getString(R.string.menu_billdetail), R.drawable.ico_report);
        buttons.add(report);
        DialogButton beanInfo = new DialogButton(2, UiUtils.getString(R.string.menu_gold_bean_describe), R.drawable.ico_cancel);
        buttons.add(beanInfo);
        DriftDialog dlg = new DriftDialog(context);
        // Uses setItemsWithTip(true) and a 120 dp minimum width instead of plain setItems; neither
        // entry here is a cancel button.
        dlg.setItemsWithTip(buttons, true);
        dlg.setMinWidthDp(120);
        dlg.setCallback(new DriftDialog.Callback() {
            @Override
            public void onPick(DialogPick dialog, int id, DriftDialog sender, Object tag) {
                switch (id) {
                    case  1:
                        Intent intent = IntentFactory.nofinceIntent(8);
                        ViewNavigator.getInstance().startView(ViewType.VReadData, context, intent);
                        break;
                    case 2:
                         // Reuses the intent variable declared under case 1, since all cases of a
                         // switch share one scope.
                         intent = IntentFactory.nofinceIntent(7);
                        ViewNavigator.getInstance().startView(ViewType.VReadData, context, intent);
                        break;
                }
            }
        });
        if (target != null) {
            dlg.showAnchored(target);
        }
        else {
            dlg.show();
        }
    }

    public static void showReportMenuForId(final Context context, final View target, final long targetId) {
        ArrayList<DialogButton> buttons = new ArrayList<DialogButton>(3);
        DialogButton report = new DialogButton(1, UiUtils.getString(R.string.menu_report), R.drawable.ico_report);
        buttons.add(report);
        DialogButton cancel = new DialogButton(0, UiUtils.getString(R.string.dialog_cancel), R.drawable.ico_cancel);
        buttons.add(cancel);
        DriftDialog dlg = new DriftDialog(context);
        dlg.setItems(buttons);
        dlg.setCallback(new DriftDialog.Callback() {
            @Override
            public void onPick(DialogPick dialog, int id, DriftDialog sender, Object tag) {
                if (id == 1) {
                    // Ids of 0 or below are ignored, so report then opens nothing.
                    if (targetId > 0) {
                        Intent intent = IntentFactory.sourceKeyIntent(62, targetId);
                        ViewNavigator.getInstance().startView(ViewType.VReport, context, intent);
                    }
                }

            }
        });
        // Unlike the other report menus, no tag is set on this dialog.
        if (target != null) {
            dlg.showAnchored(target);
        }
        else {
            dlg.show();
        }
    }
}

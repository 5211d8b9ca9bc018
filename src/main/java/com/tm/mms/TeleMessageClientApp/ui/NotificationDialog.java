/*
 * Builds and shows the mute dialog in code: a radio group with one button per MuteType and a
 * checkbox. Each button's view id is set to the type's code, so the checked id leads straight back
 * to the MuteType when OK is pressed. Cancel closes the dialog without calling the listener. The
 * shown dialog is also handed to IdleTimeManager before it is returned.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * "Mute notifications" dialog of the conversation list: a mute period (the ThreadObj codes
 * 1 = 8 hours, 2 = one week, 3 = one year) and whether notifications are still shown while muted.
 * OK hands both to the listener.
 */
public class NotificationDialog {

    public enum MuteType {
        /**
         * The first argument becomes both the radio button's view id and the code returned by
         * getTypeId(), so codes must stay distinct and positive.
         */
        EIGHT_HOURS(1, R.string.mute_eight_hours),
        ONE_WEEK(2, R.string.mute_one_week),
        ONE_YEAR(3, R.string.mute_one_year);

        private final int mTypeId;
        /**
         * String resource id of the radio button's label.
         */
        private final int mLabel;

        MuteType(int typeId, int label) {
            mTypeId = typeId;
            mLabel = label;
        }

        public int getTypeId() {
            return mTypeId;
        }
    }

    public interface OnMuteSelected {
        /** showNotification: notifications still appear while the thread is muted. */
        Void onSelected(MuteType type, boolean showNotification);
    }

    private final Context mContext;
    private final OnMuteSelected mListener;

    public NotificationDialog(Context context, OnMuteSelected listener) {
        mContext = context;
        mListener = listener;
    }

    public AlertDialog show() {
        // The 20 dp side padding is halved at the top and is zero at the bottom.
        int padding = CommonUtils.dpToPx(20);
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding / 2, padding, 0);

        final RadioGroup group = new RadioGroup(mContext);
        for (MuteType type : MuteType.values()) {
            RadioButton button = new RadioButton(mContext);
            // Using the code as the view id is what lets onClick match the checked button to its
            // type.
            button.setId(type.getTypeId());
            button.setText(type.mLabel);
            group.addView(button);
        }
        // Eight hours is preselected, so OK always has a choice even if the user touches nothing.
        group.check(MuteType.EIGHT_HOURS.getTypeId());
        layout.addView(group);

        final CheckBox showNotification = new CheckBox(mContext);
        showNotification.setText(R.string.mute_show_notifications);
        // By default notifications keep appearing while the thread is muted.
        showNotification.setChecked(true);
        layout.addView(showNotification);

        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.mute_dialog_title)
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If no button is checked (checked id -1), EIGHT_HOURS is the fallback;
                        // otherwise the type whose code equals the checked id is chosen.
                        MuteType selected = MuteType.EIGHT_HOURS;
                        for (MuteType type : MuteType.values()) {
                            if (type.getTypeId() == group.getCheckedRadioButtonId()) {
                                selected = type;
                            }
                        }
                        mListener.onSelected(selected, showNotification.isChecked());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        // The dialog is registered with the idle-time manager once it is showing.
        IdleTimeManager.getInstance().setDialogCallback(dialog);
        return dialog;
    }
}

/*
 * Lets the user pick one of three notification preview modes, stored as the int 0 (always), 1
 * (never) or 2 (never when app is blocked). Construction reads the stored int through PrefManager,
 * passing the FlavorConfig default, and shows the matching label as the summary.
 * onCreateDialogView inflates the radio group and checks the button for that int. On a positive
 * close, onDialogClosed maps the checked button back to an int, stores it and refreshes the
 * summary. The radio fields are only assigned in onCreateDialogView, so onDialogClosed depends on
 * the dialog having been created first.
 */
package com.tm.mms.TeleMessageClientApp.pref

import android.content.Context
import android.preference.DialogPreference
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup

import com.tm.mms.TeleMessageClientApp.R
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig

open class ShowNotificationPreviewPreference(context: Context, attrs: AttributeSet) : DialogPreference(context, attrs) {
    /**
     * Assigned only in onCreateDialogView; reading any of these lateinit fields earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var radioGroup: RadioGroup
    lateinit var always: RadioButton
    lateinit var never: RadioButton
    lateinit var never_when_app_is_blocked: RadioButton

    init {
        val showNotificationPreviewValue = PrefManager.getIntPref(context, R.string.pref_key_show_notification_preview, FlavorConfig.instance().getDefaultPreviewNotification())
        // A stored value outside 0 to 2 gives an empty summary here, while the dialog checks the
        // always button for it.
        val showNotificationPreviewValueText = when(showNotificationPreviewValue) {
            0 -> context.getString(R.string.notification_preview_always)
            1 -> context.getString(R.string.notification_preview_never)
            2 -> context.getString(R.string.notification_preview_never_when_app_is_blocked)
            else -> ""
        }
        setTitle(context.getString(R.string.notification_preview_setting_title) + ":")
        setSummary(showNotificationPreviewValueText)
    }

    override fun onCreateDialogView(): View {
        var inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var view: View = inflater.inflate(R.layout.show_notification_preview_dialog, null)
        radioGroup = view.findViewById(R.id.radio_group)!!
        always = radioGroup.findViewById(R.id.always)!!
        never = radioGroup.findViewById(R.id.never)!!
        never_when_app_is_blocked = radioGroup.findViewById(R.id.never_when_app_is_blocked)!!
        var showNotificationPreviewValue = PrefManager.getIntPref(context, R.string.pref_key_show_notification_preview, FlavorConfig.instance().getDefaultPreviewNotification())
        when(showNotificationPreviewValue) {
            0 -> always.isChecked = true
            1 -> never.isChecked = true
            2 -> never_when_app_is_blocked.isChecked = true
            else -> always.isChecked = true
        }
        return view
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            var checkedRadioButtonId = radioGroup.checkedRadioButtonId
            // Starts at 0, so the always button or no checked button (id -1) both store 0; for
            // example, never_when_app_is_blocked stores 2.
            var result = 0
            if (checkedRadioButtonId == R.id.never) result = 1
            if (checkedRadioButtonId == R.id.never_when_app_is_blocked) result = 2
            // Written twice: persistInt uses this preference's own key, and PrefManager uses the
            // pref_key_show_notification_preview key that the constructor and dialog read.
            persistInt(result)
            PrefManager.setIntPref(context, R.string.pref_key_show_notification_preview, result)
            var showNotificationPreviewValueText = when(result) {
                0 -> context.getString(R.string.notification_preview_always)
                1 -> context.getString(R.string.notification_preview_never)
                2 -> context.getString(R.string.notification_preview_never_when_app_is_blocked)
                else -> ""
            }
            setTitle(context.getString(R.string.notification_preview_setting_title) + ":")
            setSummary(showNotificationPreviewValueText)
        }
    }
}

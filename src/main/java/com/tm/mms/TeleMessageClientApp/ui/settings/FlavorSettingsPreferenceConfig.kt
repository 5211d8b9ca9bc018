/*
 * Singleton of boolean switches. Two of them ask FlavorConfig.instance() at call time, and two are
 * fixed to true. Every member is open, so a subclass can replace any answer.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings

import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig

/**
 * Which chat-settings entries this build shows, derived from its FlavorConfig. Java reaches it as
 * FlavorSettingsPreferenceConfig.Companion.instance().
 */
open class FlavorSettingsPreferenceConfig {

    /** The SMS switch looks disabled while it cannot be changed (for example under a TTL). */
    open fun isSmSShouldDisableView(): Boolean = true

    /** The "turn on SMS" switch exists only where the flavor allows SMS. */
    open fun isTurnOnSMSToggleEnable(): Boolean = FlavorConfig.instance().isAllowSms()

    /**
     * Always true in this class.
     */
    open fun isRestoreChatDefaultsEnable(): Boolean = true

    /** The MMS size picker only matters where attachments can be sent. */
    open fun isMMSSizePickerEnable(): Boolean = FlavorConfig.instance().supportAttachments()

    companion object {
        // Created eagerly with the companion object; instance() always returns this base class,
        // never a subclass.
        private val sInstance = FlavorSettingsPreferenceConfig()

        fun instance(): FlavorSettingsPreferenceConfig = sInstance
    }
}

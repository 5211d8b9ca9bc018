/*
 * Supplies the main screen's pager fragments and keeps them reachable by position. Page order
 * comes from the voice-only flag through the companion's position functions, which other code can
 * call without an adapter instance. Fragments are remembered as they are created, and after
 * recreation they are found again through the fragment manager.
 */
package com.tm.mms.TeleMessageClientApp.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils

/**
 * Pages of the main screen: the chats list (ConversationListActivity) and the calls page. In
 * voice-only mode the order is swapped. This build has no calls screen, so that page stays empty;
 * the main screen shows it only when it has more than one page.
 */
class MainActivityPagerAdapter(
    activity: MainActivityBase,
    private val numOfPages: Int,
    @Suppress("UNUSED_PARAMETER") snackBarHost: ShowSnakeBarInterface
) : FragmentStateAdapter(activity) {

    private val fragmentManager: FragmentManager = activity.supportFragmentManager
    /**
     * Filled only by createFragment, so it is empty after recreation until the pager creates pages
     * again.
     */
    private val fragments = HashMap<Int, Fragment>()

    override fun getItemCount(): Int = numOfPages

    override fun createFragment(position: Int): Fragment {
        // Example: with voice-only off, position 0 gets the conversation list and position 1 a
        // blank Fragment; with it on, the reverse.
        val fragment = if (position == getMessageTabPosition()) ConversationListActivity() else Fragment()
        fragments[position] = fragment
        return fragment
    }

    /**
     * The page's fragment, or null before the page was created. After the activity is recreated
     * the pager restores its fragments under the tags "f" + position.
     */
    fun getFragment(position: Int): Fragment? =
        fragments[position] ?: fragmentManager.findFragmentByTag("f$position")

    companion object {
        private fun isVoiceOnly(): Boolean =
            CommonUtils.getVoiceOnlyFlag(TeleMessageAppBase.getInstance())

        fun getMessageTabPosition(): Int = if (isVoiceOnly()) 1 else 0

        fun getCallsTabPosition(): Int = if (isVoiceOnly()) 0 else 1
    }
}

package com.tm.mms.TeleMessageClientApp.data;

/**
 * This class is a singleton that handle with visible activities in
 * the application.
 * 
 * 
 */
public final class VisibleActivities {

	//activities consts
	public static final int COMPOSE_MESSAGE_ACTIVITY = 0;
	/**
	 * The state is static, so it is shared by every caller regardless of instance.
	 */
	private static boolean composeMessageActivityVisible = false;

    

	private static VisibleActivities sInstance;

    /**
     * @return the instance of VisibleActivities 
     */
    public static VisibleActivities getInstance() {
        if (sInstance == null) {
            sInstance = new VisibleActivities();
        }
        return sInstance;
    }

    private VisibleActivities() {
    }

    /**
     * @param activity
     *            the number Activity to check
     * @return if activity is visible or not
     */
    public boolean isActivityVisible(int activity) {
		// Unknown activity codes report not visible.
		boolean retValue = false;
		switch (activity) {
		case COMPOSE_MESSAGE_ACTIVITY:
			retValue = composeMessageActivityVisible;
			break;

		}
		return retValue;
	}

    /**
     * @param activity
     *            Activity that just Resume
     */
    public void activityResumed(int activity) {
		// Unknown codes are ignored.
		switch (activity) {
		case COMPOSE_MESSAGE_ACTIVITY:
			// This is a single flag, not a count: any pause clears it, even if another compose
			// screen was resumed after.
			composeMessageActivityVisible = true;
			break;
		}
    }

    /**
     * @param activity
     *            Activity that just Paused
     */
    public void activityPaused(int activity) {
		switch (activity) {
		case COMPOSE_MESSAGE_ACTIVITY:
			composeMessageActivityVisible = false;
			break;
		}
    }
}

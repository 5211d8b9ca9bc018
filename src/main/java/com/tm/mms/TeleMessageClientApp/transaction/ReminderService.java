/*
 * Runs a repeating reminder as a chain of a JobScheduler job and an alarm. startService queues a
 * persisted job carrying an action code. onStartJob dispatches that code through handleJob, and
 * scheduleNextRemind sets an alarm for ReminderBroadcastReceiver, which calls startService with
 * SCHEDULE_NEXT again. A counter kept in preferences stops the chain after the configured number
 * of repeats. A SCHEDULE_NEXT job stays open until a ReminderEvent arrives on EventBus.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ReminderService extends JobService{
	
	public static final String TAG  = "ReminderService" ;

    public static final String EXTRA_DATA = "extra";

    public static final int START_SERVICE = 10;
    /**
     * Request code shared by the alarm PendingIntent in scheduleNextRemind and cancelAlarm, so
     * both refer to the same alarm.
     */
    public static final int INTENT_ID = 11221;
    public static final int SCHEDULE_NEXT = 11;
    public static final int STOP = 12;

	/**
	 * Set only while a SCHEDULE_NEXT job is still running, and cleared once jobFinished is called.
	 */
	private JobParameters jobParameters;

	/**
	 * The override deadline makes the job run within 10 seconds even when the scheduler would
	 * otherwise hold it back.
	 */
	private static final long MAX_DELEAY = 10*1000;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "Service created");
		// EventBus throws if a subscriber registers twice, hence the check.
		if(!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		Log.d(TAG, "Destroying service");
	}
	
	
	public static void startService(Context context , int action){
        // With reminders switched off, only STOP is still scheduled.
        if (!PrefManager.getBooleanPref(context, R.string.pref_reminder_cb_key) && action != STOP)
            return;
       if (action == START_SERVICE){
          // A fresh start restarts the repeat count from 0.
          PrefManager.setIntPref(context,R.string.pref_reminder_index, 0);
        }

      ComponentName componentName = new ComponentName(context, ReminderService.class);


    JobInfo jobInfo;

        JobInfo.Builder builder = new JobInfo.Builder(CommonUtils.getServiceId(), componentName);

        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
        // A persisted job is kept across device reboots.
        builder.setPersisted(true);
        builder.setOverrideDeadline(MAX_DELEAY);
        
        PersistableBundle extra = new PersistableBundle();
      extra.putInt(EXTRA_DATA, action);
        builder.setExtras(extra);
        jobInfo = builder.build();


        JobScheduler scheduler;

        if (CommonUtils.IsApi23AndAbove()){
            scheduler= context.getSystemService(JobScheduler.class);
        }
        else {
           scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
        scheduler.schedule(jobInfo);

	}

	@Override
	public boolean onStartJob(JobParameters jobParameters) {
		Log.d(TAG, "onStartJob");
       // A missing extra reads as 0, which matches no case, so handleJob takes the default branch
       // and schedules the next reminder.
       int action = jobParameters.getExtras().getInt(EXTRA_DATA,0);
       // Returning true keeps the job active until onMessageEvent calls jobFinished. The other
       // actions return false because their work is done on return.
       if(action == SCHEDULE_NEXT) {
           this.jobParameters = jobParameters;
          handleJob(action);
           return true;
       }
       else

	    handleJob(action);

		
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
           return false;
	}

    public void handleJob(int action) {
        Log.v(TAG, "onStartCommand" + " ;");
        switch (action) {
            case START_SERVICE:
                Log.v(TAG, "START_SERVICE" + " ;");
                scheduleNextRemind();
                break;

            case SCHEDULE_NEXT:
                Log.v(TAG, "start notification" + " ;");
                // schedule next
                scheduleNextRemind();
                // The next alarm is set first, then the new-message notification is refreshed.
                MessagingNotification.updateNewMessageIndicator(ReminderService.this, true, false, true, new ArrayList(), false);

                break;
            case STOP:
                Log.v(TAG, "STOP reminder" + " ;");
                cancelAlarm();
                break;
            default:
                scheduleNextRemind();
                break;

        }
    }

    private void scheduleNextRemind() {
        boolean reminder_is_open = PrefManager.getBooleanPref(this, R.string.pref_reminder_cb_key);
        Log.d(TAG, " start scheduleNextRemind");
        if (reminder_is_open) {
            // For example, with repeatTime 3, calls with index 0, 1 and 2 each set an alarm and
            // store 1, 2 and 3. The next call sees 3 >= 3, cancels the alarm and stores 0. A
            // missing or unparsable preference leaves -1, meaning no limit.
            int index = PrefManager.getIntPref(this, R.string.pref_reminder_index, 0);
            int repeatTime = -1;
            try {
               repeatTime = Integer.parseInt(PrefManager.getStringPref(this, R.string.pref_reminder_num_list_key));
            }catch (Exception ex){

            }
            Log.d(TAG, "index = " + index+ " repeatTime="+ repeatTime);

            if (index >= (repeatTime) && (repeatTime) !=-1) {
                cancelAlarm();
                index = 0;
            } else {
            	
            	/*********
                 * interval preference is in minutes, 5 by default
                 */
                int reminder_interval = Integer.parseInt(PrefManager.getStringPref(this, R.string.pref_reminder_interval_list_key, "5")) * 60 * 1000;
                long triggerAtTime = System.currentTimeMillis() + reminder_interval;
                Log.d(TAG, "reminder_interval = " + reminder_interval+ " System.currentTimeMillis()="+ System.currentTimeMillis());
                Intent alarmIntent = new Intent(this, ReminderBroadcastReceiver.class);
                alarmIntent.putExtra(ReminderBroadcastReceiver.ACTION, ReminderBroadcastReceiver.SCHEDULE_NEXT);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // Flags 0 returns any existing matching intent. Matching ignores extras, so
                // cancelAlarm's intent, which has the same component and INTENT_ID, finds this
                // same alarm.
                mPendingIntent = PendingIntent.getBroadcast(ReminderService.this,
                        INTENT_ID, alarmIntent, 0);
                // The earlier alarm is cancelled first so at most one is pending.
                alarmManager.cancel(mPendingIntent);
                // On Lollipop and later, a one-shot alarm clock is set and the chain is continued
                // by the next job. Older releases get a repeating alarm at the same interval.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtTime, mPendingIntent), mPendingIntent);
                else
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, reminder_interval, mPendingIntent);
                index++;
            }
            PrefManager.setIntPref(this, R.string.pref_reminder_index, index);
            }

        else {
            // Reminders off: reset the counter and stop the alarm.
            PrefManager.setIntPref(this, R.string.pref_reminder_index, 0);
            cancelAlarm();
        }

    }
    private PendingIntent mPendingIntent;
    private void cancelAlarm() {
        Intent alarmIntent = new Intent(this, ReminderBroadcastReceiver.class);
        alarmIntent.putExtra(EXTRA_DATA, SCHEDULE_NEXT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mPendingIntent = PendingIntent.getBroadcast(ReminderService.this,
                INTENT_ID, alarmIntent, 0);
        alarmManager.cancel(mPendingIntent);
    }
    
    @Subscribe
	public void onMessageEvent(ReminderEvent event) {
		Log.d(TAG, "get onMessageEvent") ;
		// Events that arrive while no SCHEDULE_NEXT job is open are ignored.
		if(jobParameters != null ){
			jobFinished(jobParameters, false);
			jobParameters = null ;
		}
	}

}

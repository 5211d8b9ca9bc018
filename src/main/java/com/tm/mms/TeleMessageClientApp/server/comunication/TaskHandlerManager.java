/*
 * Keeps two bitmask queues, one of pending server operations and one of pending commands, saves
 * them to preferences, and hands them out one at a time in a fixed priority order.
 * startRunOperation starts the background work only when nothing is current and a queue has a bit
 * set. It then either starts IdleService directly or schedules a job, depending on priority, API
 * level, idle state and whether the app is in the foreground. The worker calls getNextAction and
 * getNextCommand; each one moves the first set bit into a "current" field, clears that bit from
 * the queue and saves the queue. clearActions resets the current ids so the next run can start. A
 * Wi-Fi lock taken when a run starts and a Bundle of pending ids are also held here.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.commands.Command;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService.serverOperation;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;

import java.util.ArrayList;

public class TaskHandlerManager {
	private static final String TAG = "TaskHandlerManager";
	/**
	 * Id of the operation now being run; zero means none, and managerIsWork treats any positive
	 * value as busy.
	 */
	private int currentAction = 0;
	private int currentCommand = 0;
	private Bundle extraParams;
	/**
	 * Created on the first getInstance call; the Context passed then is used only to load the
	 * saved queues.
	 */
	public static TaskHandlerManager _instance;
	/**
	 * Bitmask of pending operation ids; adding an id that is already set leaves a single pending
	 * entry.
	 */
	private Integer actionQueue = 0;
	private int commandQueue = 0;
	private WifiManager.WifiLock wifiLock;

	/**
	 * Queues are loaded from preferences before the empty id list is placed in the Bundle.
	 */
	private TaskHandlerManager(Context context) {
		extraParams = new Bundle();
		initState(context);
		extraParams.putIntegerArrayList("long_array", new ArrayList<Integer>());
	}

	/**
	 * Each id is narrowed to int, so only its low 32 bits are stored.
	 */
	public void addToExtraArray(long[] ids) {
		ArrayList<Integer> idsL = extraParams.getIntegerArrayList("long_array");
		for (long id : ids) {
			idsL.add((int) id);
		}
	}

	/**
	 * Returns a copy and replaces the stored list with an empty one, so each id is handed out
	 * once: after addToExtraArray({5,7}), the first call gives [5,7] and the next gives [].
	 */
	public ArrayList<Integer> getExtraIds() {
		ArrayList<Integer> idsL = new ArrayList<>();
		idsL.addAll(extraParams.getIntegerArrayList("long_array"));
		extraParams.putIntegerArrayList("long_array", new ArrayList<Integer>());
		return idsL;
	}

	public Bundle getBundle() {
		return extraParams;
	}

	public static TaskHandlerManager getInstance(Context context) {
		if (_instance == null) {
			_instance = new TaskHandlerManager(context);
		}
		return _instance;
	}

	public enum Priority {High, Normal}

	/**
	 * Does nothing while an action or command is current, or while both queues are zero.
	 */
	public void startRunOperation(Context context, Priority priority) {
		Log.d(TAG, "startRunOperation");
		if (!managerIsWork()) {
			Log.d(TAG, "inside !managerIsWork()");
			if (actionQueue > 0 || commandQueue > 0) {
				runJob(context, priority);
			}
		}
	}

	private void runJob(Context context, Priority priority) {
		startServiceRegardingToTheVersionVersion(context, priority);
	}

	/**
	 * On API 26 and later a background start needs startForegroundService, and the started service
	 * must then call startForeground promptly.
	 */
	private void startService(Context context) {
		Intent service = new Intent();
		service.setClass(context, IdleService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Log.d(TAG, "run startForegroundService");
			context.startForegroundService(service);
		}else{
			Log.d(TAG, "run service");
			context.startService(service);
		}
	}

	/**
	 * The Wi-Fi lock is taken first on every path. Normal priority always schedules a job. High
	 * priority starts IdleService directly below API 23. It also starts IdleService directly,
	 * under a short wake lock, when the device is idle or non-interactive, or on API 30+ while the
	 * app is in the background. Otherwise it schedules a job.
	 */
	private void startServiceRegardingToTheVersionVersion(Context context, Priority priority) {
		acquireWIFI(context);
		Log.d(TAG, "start push");
		if (priority == Priority.High) {
			Log.d(TAG, "Priority.High");
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (Build.VERSION.SDK_INT < 23) {
				Log.d(TAG, "before doze");
				startService(context);
			} else {
				if (pm.isDeviceIdleMode() || !pm.isInteractive()) {
					Log.d(TAG, "in doze mode");
					Log.d(TAG, "start \"save\" network");
					PowerManager powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
					// wakes the device briefly so the service can reach the network
					PowerManager.WakeLock mwl = powerManager.newWakeLock(268435584, "RINGERWAKELOCK222:ccc");
					// The timed acquire releases the wake lock by itself after 15 seconds, so no
					// release call is needed.
					mwl.acquire(15000);
					startService(context);
				} else {
					if (Build.VERSION.SDK_INT >= 30 && ActivityHelper.isAppOnForeground == false) {
						Log.d(TAG, "android 11 on background");
						Log.d(TAG, "start \"save\" network");
						PowerManager powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
						PowerManager.WakeLock mwl = powerManager.newWakeLock(268435584, "RINGERWAKELOCK222:ccc");
						mwl.acquire(15000);
						startService(context);
					} else {
						Log.d(TAG, "run JobService");
						CommunicateWithServerService.scheduleJob(context, false);
					}
				}
			}
		} else {
			CommunicateWithServerService.scheduleJob(context, false);
		}
	}

	/**
	 * ORs the current ids back into the queues so interrupted work is picked up again; the current
	 * fields themselves stay set.
	 */
	public void saveCurrentJob(Context context) {
		addAction(context, currentAction);
		addCommand(context, currentCommand);
	}

	public boolean managerIsWork() {
		Log.d(TAG, " currentAction=" + currentAction + " currentCommand=" + currentCommand);
		return currentAction > 0 ||
				currentCommand > 0;
	}

	/**
	 * Missing preferences default to 0, meaning empty queues.
	 */
	private void initState(Context context) {
		synchronized (actionQueue) {
			actionQueue = PrefManager.getIntPref(context, R.string.operations_queue_save, 0);
			commandQueue = PrefManager.getIntPref(context, R.string.commands_queue_save, 0);

		}
	}

	/**
	 * Only the queues are stored; current ids are not saved.
	 */
	private void saveState(Context context) {
		PrefManager.setIntPref(context, R.string.operations_queue_save, actionQueue);
		PrefManager.setIntPref(context, R.string.commands_queue_save, commandQueue);
	}

	/**
	 * Sets any id directly, without touching the queue or preferences.
	 */
	public void setCurrentAction(int id) {
		Log.e("jdoe", " ======= setCurrentAction :" + id, new Exception());
		currentAction = id;
	}

	/**
	 * After this, managerIsWork returns false, so the next startRunOperation can start a run if
	 * the queues still hold bits.
	 */
	public void clearActions(Context context) {
		Log.d(TAG, "clearActions");
		synchronized (this) {
			currentAction = 0;
			currentCommand = 0;
			saveState(context);
			CommunicateWithServerHandleManager.getInstance().resetRun();
		}
	}

	/**
	 * Bits are ORed in and saved right away, so a pending command survives a restart.
	 */
	public void addCommand(Context context, int cID) {
		commandQueue |= cID;
		saveState(context);
	}

	public void addAction(Context context, int aID) {
		synchronized (this) {
			actionQueue |= aID;
			saveState(context);
		}
	}

	private void setCurrentAction(serverOperation operationById) {
		Log.d("jdoe", " ±±±±±±±±±± setCurrentAction :" + operationById.getID());
		currentAction = operationById.getID();
	}

	/**
	 * Clears only this operation's bit, e.g. queue 0b1010 with id 0b0010 becomes 0b1000; an id
	 * that is zero or negative empties the whole queue.
	 */
	private void turnOffAction(serverOperation operationById) {
		synchronized (actionQueue) {
			actionQueue = operationById.getID() > 0 ? (actionQueue & (~operationById.getID())) : 0;
		}
	}

	private void handleNextOperation(serverOperation operationById) {
		setCurrentAction(operationById);
		turnOffAction(operationById);
	}

	private boolean isOperationOn(serverOperation operationById) {
		return (actionQueue & operationById.getID()) > 0;
	}

	/**
	 * Checks bits in the order written and takes the first one set. If none is set, UNKNOWN
	 * becomes current. The returned value is looked up again from currentAction.
	 */
	public synchronized serverOperation getNextAction(Context context) {
		if (isOperationOn(serverOperation.GET_USER_UPDATES)) {
			handleNextOperation(serverOperation.GET_USER_UPDATES);
		} else if (isOperationOn(serverOperation.ENSURE_IP)) {
			handleNextOperation(serverOperation.ENSURE_IP);
		} else if (isOperationOn(serverOperation.UPDATE_MESSAGE_OPERATION)) {
			handleNextOperation(serverOperation.UPDATE_MESSAGE_OPERATION);
		} else if (isOperationOn(serverOperation.GET_GROUP_OPERATION_UPDATE)) {
			handleNextOperation(serverOperation.GET_GROUP_OPERATION_UPDATE);
		} else if (isOperationOn(serverOperation.GET_ALL_GROUPS)) {
			handleNextOperation(serverOperation.GET_ALL_GROUPS);
		} else if (isOperationOn(serverOperation.GET_ADDRESS_BOOK_OPRATION)) {
			handleNextOperation(serverOperation.GET_ADDRESS_BOOK_OPRATION);
		} else if (isOperationOn(serverOperation.GET_INBOX)) {
			handleNextOperation(serverOperation.GET_INBOX);
		} else if (isOperationOn(serverOperation.GET_FOLDER_UPDATE)) {
			handleNextOperation(serverOperation.GET_FOLDER_UPDATE);
		} else {
			handleNextOperation(serverOperation.UNKNOWN);
		}
		saveState(context);
		return serverOperation.getOperationByID(currentAction);
	}

	private void handleNextCommand(Command.commandServerID cmdServerById) {
		setCurrentCommand(cmdServerById);
		turnOffCommand(cmdServerById);
	}

	private boolean isCommandOn(Command.commandServerID cmdServerById) {
		return (commandQueue & cmdServerById.getID()) > 0;
	}

	/**
	 * Same scheme as getNextAction, with NONE as the fallback when no command bit is set.
	 */
	public Command.commandServerID getNextCommand(Context context) {
		if (isCommandOn(Command.commandServerID.DELETE_MESSAGES)) {
			handleNextCommand(Command.commandServerID.DELETE_MESSAGES);
		} else if (isCommandOn(Command.commandServerID.RESET_PIN)) {
			handleNextCommand(Command.commandServerID.RESET_PIN);
		} else if (isCommandOn(Command.commandServerID.CHANGE_TYPE)) {
			handleNextCommand(Command.commandServerID.CHANGE_TYPE);
		}else if(isCommandOn(Command.commandServerID.CLAIM_USER))
		{
			handleNextCommand(Command.commandServerID.CLAIM_USER);
		}else if(isCommandOn(Command.commandServerID.CLAIM_SECURE_USER))
		{
			handleNextCommand(Command.commandServerID.CLAIM_SECURE_USER);
		} else {
			handleNextCommand(Command.commandServerID.NONE);
		}
		saveState(context);
		return Command.commandServerID.getCommandByID(currentCommand);
	}

	private void setCurrentCommand(Command.commandServerID cmdServerById) {
		currentCommand = cmdServerById.getID();
	}

	/**
	 * A non-positive id clears every pending command; otherwise only that bit is removed.
	 */
	private void turnOffCommand(Command.commandServerID cmdServerById) {
		commandQueue = cmdServerById.getID() > 0 ? (commandQueue & (~cmdServerById.getID())) : 0;
	}

	/**
	 * Acquires only when no lock is held, so repeated calls do not stack acquisitions; the
	 * application context is used to get WifiManager.
	 */
	public void acquireWIFI(Context context) {
		if (wifiLock == null) {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
			wifiLock.acquire();
			Log.d(TAG, "acquireWIFI");
		}

	}

	/**
	 * Nulls the field after release so the next acquireWIFI creates a fresh lock.
	 */
	public void releaseWIFI(Context context) {
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
			wifiLock = null;
			Log.d(TAG, "release WIFI");
		}

	}
}

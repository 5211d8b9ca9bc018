/*
 * Base class for commands pushed by the server. Each subclass supplies run, which does the local
 * work and often ends with confirmCommand. That call hands this object to TMNetworkManager as the
 * request callback. The default onSuccess and onFailure both post a CommunicateEvent, so listeners
 * hear of either outcome. The commandServerID enum ties each command to a local id and a separate
 * server id.
 */
package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateEvent;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public abstract class Command implements ITMRequest {
	private static final String TAG 	= "Command";

	protected Context mContext;
	protected String name;
	protected commandServerID cmdServerID;

	public Command(Context mContext, String name, commandServerID cmdServerID) {
		this.name = name;
		this.cmdServerID = cmdServerID;
		this.mContext = mContext;
	}

	public enum status {
		NONE(0x0),
		REJECT(0x01),
		CONFIRM(0x02);

		private int id; 
		private status(int id) {
			this.id = id;
		}
		public int getID() {
			return this.id;
		}
	} 


	/**
	 * Local ids are powers of two (1, 2, 4, 8, 16), while server ids run from 0 to 4; NONE uses 0
	 * and -1.
	 */
	public enum commandServerID {

		NONE(0x0, -1),
		DELETE_MESSAGES(0x01, 0),
		RESET_PIN(0x02, 1),
		CHANGE_TYPE(0x04, 2),
		CLAIM_USER(0x08, 3),
		CLAIM_SECURE_USER(0x10, 4);

		private int id;
		private int serverId;
		private commandServerID(int id, int serverId) {
			this.id = id;
			this.serverId = serverId;
		}  
		public int getID() {
			return this.id;
		}
		public int getServerId() {
			return this.serverId;
		}
		private final static Map<Integer, commandServerID> intToCommandMap = new HashMap<Integer, commandServerID>(); 
		private final static Map<Integer, commandServerID> intToServerCommandMap = new HashMap<Integer, commandServerID>(); 
		static {
			for (commandServerID commandID : commandServerID.values()) { 
				intToCommandMap.put(commandID.id, commandID); 
			}
		}
		static {
			for (commandServerID commandServerID : commandServerID.values()) { 
				intToServerCommandMap.put(commandServerID.serverId, commandServerID); 
			}
		}
		/**
		 * Both lookups return null for an unknown value; for example, getCommandByServerID(2)
		 * gives CHANGE_TYPE and getCommandByID(0x08) gives CLAIM_USER.
		 */
		public static commandServerID getCommandByID(int id) {
			return intToCommandMap.get(id);
		}
		public static commandServerID getCommandByServerID(int id) {
			return intToServerCommandMap.get(id);
		}
	}

	@Override
	public void onSuccess(TMRequest request, Object data) {
		EventBus.getDefault().post(new CommunicateEvent());
	}

	@Override
	public void onFailure(TMRequest request, Object data) {
		EventBus.getDefault().post(new CommunicateEvent());
	}

	protected void confirmCommand(Context context, int status) {
		Log.d(TAG, "confirmCommand started, command: "+ cmdServerID.name());
		// The server id is sent, not the local id, so DELETE_MESSAGES goes out as 0.
		TMNetworkManager.getInstance().confirmCommandRequest(mContext, this, cmdServerID.getServerId(), status);
		Log.d(TAG, "confirmCommand Finished, command: "+ cmdServerID.name());
	}
	
	
	public abstract void run();
}

/*
 * A plain started service that runs the same server-sync work as the job service through the
 * shared CommunicateWithServerHandleManager singleton. onCreate registers this service as the
 * manager's callback and on its event bus. Each onStartCommand triggers handleJob, and the
 * manager's callbacks stop the service. On Android O and later it runs in the foreground with a
 * notification.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;

public class IdleService extends Service implements CommunicateWithServerHandleManager.CommunicateWithServerHandleManagerCallBack
{
  private static String TAG = IdleService.class.getSimpleName();
  private CommunicateWithServerHandleManager communicateWithServerHandleManager;

  @Nullable
  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    Log.i(TAG,  "Service created");
    // From Android O, a service started with startForegroundService must call startForeground
    // promptly; the notification uses the channel id given to the builder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      //oreo
      Notification notification = new Notification.Builder(this, "com.tm.mms.TeleMessageClientApp.clalit.notification_id_forground")
              .setContentTitle("sync")
              .setContentText(getString(R.string.app_label))
              .setSmallIcon(R.drawable.icon_notification)
              .build();
      startForeground(10011001, notification);
    }
    communicateWithServerHandleManager = CommunicateWithServerHandleManager.getInstance();
    communicateWithServerHandleManager.setCommunicateWithServerHandleManagerCallBack(this);
    communicateWithServerHandleManager.registerEventBus();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    Log.d(TAG, "onStartCommand");
    // START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
    // and then onStartCommand again.
    communicateWithServerHandleManager.handleJob();
    return START_STICKY;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    communicateWithServerHandleManager.unregisterEventBus();
    Log.d(TAG, "Destroying service");
  }


  @Override
  public void onFinishService()
  {
    Log.d(TAG, "onFinishService");
    // Normal completion: pending actions are cleared, not saved, before the service stops itself.
    TaskHandlerManager.getInstance(this).clearActions(this);
    TaskHandlerManager.getInstance(this).releaseWIFI(this);

    stopSelf();
  }

  @Override
  public synchronized void tryStopService()
  {
    // Unlike handleTryStop, this path saves the current job and resets the action index before
    // stopping, so the work can resume later.
    TaskHandlerManager.getInstance(this).saveCurrentJob(this);
    TaskHandlerManager.getInstance(this).setCurrentAction(0);
    communicateWithServerHandleManager.unregisterEventBus();
    stopSelf();
    Log.d(TAG,"tryStopService ");
  }

  @Override
  public void handleTryStop() {
    TaskHandlerManager.getInstance(this).clearActions(this);
    TaskHandlerManager.getInstance(this).releaseWIFI(this);
    stopSelf();
    Log.d(TAG,"onFailure ");
  }
}

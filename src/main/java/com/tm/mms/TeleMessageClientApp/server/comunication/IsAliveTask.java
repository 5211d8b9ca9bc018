/*
 * Sends one is-alive request for a list of numbers through TMNetworkManager and reports the
 * outcome to an IPostExecute caller under operation code IS_ALIVE. run can show a blocking
 * spinner, which the success or failure callback dismisses before forwarding the result. On
 * success the server's message is passed on unchanged. On failure a map marking every number false
 * is built instead.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.app.ProgressDialog;
import android.content.Context;

import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class for checking number validity against server
 */
public class IsAliveTask implements ITMRequest
{
  public static final int IS_ALIVE = 9;

  private static final String TAG = "IsAliveTask";

  public static String lock = "";
  private boolean isShowProgDlg = false;
  private ProgressDialog progDailog = null;
  private IPostExecute callerObj = null;
  private Context context = null;
  private List<String> numbersToVerify = null;
  private List<Object> postExecuteParams;

  public IsAliveTask(IPostExecute callerObj, Context context, boolean isShowProgDlg, List<String> numbersToVerify, List<Object> postExecuteParams)
  {
    this.callerObj = callerObj;
    this.context = context;
    this.isShowProgDlg = isShowProgDlg;
    // Copied so that later changes to the caller's list do not alter the numbers sent or the
    // failure map; a null list throws here.
    this.numbersToVerify =  new ArrayList<String>(numbersToVerify);
    this.postExecuteParams = postExecuteParams;
  }

  @Override
  public void onSuccess(TMRequest request, Object message) {
    // The dialog exists only after run was called with isShowProgDlg true, so the callbacks depend
    // on run having been called first.
    if (isShowProgDlg) progDailog.dismiss();
    callerObj.onPostExecute(IS_ALIVE, message, postExecuteParams);
  }

  @Override
  public void onFailure(TMRequest request, Object message) {
      Map<String, Boolean> request_map = new HashMap<>();
      if (isShowProgDlg) progDailog.dismiss();

      // on failure every number is reported as not alive
      for(String number:numbersToVerify)
          request_map.put(number,false);

      callerObj.onPostExecute(IS_ALIVE, request_map, postExecuteParams);
  }



  public void run()
  {

    // The dialog cannot be cancelled, so the user waits until a callback dismisses it.
    if (isShowProgDlg) {
      progDailog = new ProgressDialog(context);
      progDailog.setMessage("Verifying recipients...");
      progDailog.setIndeterminate(false);
      progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progDailog.setCancelable(false);
      progDailog.show();
    }
    TMNetworkManager.getInstance().isAliveRequest(context,this,numbersToVerify);

  }
}

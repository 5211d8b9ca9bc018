package com.tm.mms.TeleMessageClientApp.server.comunication;

/**
 * An interface for asynchronous classes (callback)
 */
public interface IPostExecute
{
  /**
   * A call back function that should be called when the run in background method finish execution (in its onPostExecute method)
   * @param i_ServerOperation flag that determines the operation calling the method (getting user updates, getting inbox and so on)
   * @param obj_Msg a parameter that can be an object of any type according to the operation (flag) that is received
   * @param i_PostExecuteParams parameters that are used to support the communication between the asynchronous operation and the main thread.
   *                            Those parameters will be set by the main thread (caller) and will be used by the onPostExecute method when it is running in the main thread
   */
  public void onPostExecute(int i_ServerOperation, Object obj_Msg, Object i_PostExecuteParams);

}

/*
 * Callback contract whose single method update receives an Observable.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

public interface Observer
{

    public void update(Observable o);

}

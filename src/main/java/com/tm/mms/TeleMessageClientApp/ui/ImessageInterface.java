package com.tm.mms.TeleMessageClientApp.ui;

/**
 * Interface which provide possible actions on conversation message
 * such as onLongPress
 */
public interface ImessageInterface {

     /**
      * Takes no arguments, so the implementer must already know its message.
      */
     void onMessageLongClick();


}

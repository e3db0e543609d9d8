/*
 * Keeps one shared Handler in an eagerly created single instance and posts an error-type Message
 * to it, so whichever component registered the handler receives the error.
 */
package com.syreria.app.photo_gate;

import android.os.Handler;
import android.os.Message;

import com.syreria.app.photo_receiver.ControlFFIR;

public class ControlViewErrorEvent {

    private static ControlViewErrorEvent s_ControlViewErrorEvent = new ControlViewErrorEvent();
    private Handler handler = null;

    public static ControlViewErrorEvent GetInstance() {
        return s_ControlViewErrorEvent;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return this.handler;
    }

    public void sendErrorMessage(){
        // Message.obtain takes a message from the shared pool instead of allocating a new one each
        // time.
        Message msg = Message.obtain();
        msg.what = ControlFFIR.SDK_EVENTTYPE_ERROR;
        // setHandler must have run first, or this throws NullPointerException. SDK_EVENTTYPE_ERROR
        // marks the error.
        this.handler.sendMessage(msg);
    }
}

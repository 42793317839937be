/*
 * Turns printer-setup events into Handler messages whose what codes are the constants below, so
 * the handler's thread can drive the status dialog. Results arrive either as a Result through
 * finish or as an OperationStage through onComplete, and both paths map success, a missing library
 * pack and any other error to the same three messages.
 */
package com.torrofen.printhand;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.ISetupPrinterCallback;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;

public class BaseSetupPrinterCallback implements ISetupPrinterCallback, DriverInstallListener {

    public static final int RESULT_OK = 0;
    /**
     * Values of Message.what that the receiving Handler switches on.
     */
    public static final int MESSAGE_STOP_STATUS_DIALOG = 10;
    public static final int MESSAGE_LIBRARY_NOT_FOUND = 11;
    public static final int MESSAGE_UPDATE_STATUS_DIALOG = 12;
    public static final int MESSAGE_START_STATUS_DIALOG = 13;
    public static final int MESSAGE_PRINTER_SETUP_FINISHED = 14;
    public static final int MESSAGE_ERROR = 15;

    /**
     * Every callback posts through this handler, so messages are handled on its Looper's thread,
     * whichever thread reports the event.
     */
    private Handler handler;

    public BaseSetupPrinterCallback(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void start() {
        handler.sendEmptyMessage(MESSAGE_START_STATUS_DIALOG);
    }

    @Override
    public void libraryPackInstallationProcess(int percent) {
        // The percentage goes in the message's data Bundle under the key percent, so the receiver
        // reads it with getData().getInt("percent").
        Message message = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("percent", percent);
        message.setData(data);
        message.what = MESSAGE_UPDATE_STATUS_DIALOG;
        handler.sendMessage(message);
    }

    @Override
    public void finish(final Result result) {
        // Success is tested by identity with Result.OK. Any other result is classified by getType,
        // where a missing library pack gets its own message and everything else goes out as
        // MESSAGE_ERROR with the Result in obj.
        if (result == Result.OK) {
            handler.sendEmptyMessage(MESSAGE_PRINTER_SETUP_FINISHED);
        } else if (result.getType() == ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED) {
            handler.sendEmptyMessage(MESSAGE_LIBRARY_NOT_FOUND);
        } else {
            Message message = handler.obtainMessage();
            message.obj = result;
            message.what = MESSAGE_ERROR;
            handler.sendMessage(message);
        }
    }

    /**
     * The engine's driver setup reports an OperationStage: the same messages, with the stage in
     * message.obj.
     */
    @Override
    public void onComplete(OperationStage operationStage) {
        // Success is an identity check against OperationStage.OK, and otherwise the stage's
        // PrintResult decides between the library-pack message and the generic error.
        if (operationStage == OperationStage.OK) {
            handler.sendEmptyMessage(MESSAGE_PRINTER_SETUP_FINISHED);
        } else if (operationStage.getResult() == PrintResult.ERROR_LIBRARY_PACK_NOT_INSTALLED) {
            handler.sendEmptyMessage(MESSAGE_LIBRARY_NOT_FOUND);
        } else {
            // obtainMessage(what, obj) sets both fields in one call, matching the separate
            // assignments in finish.
            handler.sendMessage(handler.obtainMessage(MESSAGE_ERROR, operationStage));
        }
    }

}

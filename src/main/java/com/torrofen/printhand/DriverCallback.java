package com.torrofen.printhand;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.OperationStage;

/**
 * Turns printer selection and driver setup callbacks into handler messages, with the numbers of
 * BaseSetupPrinterCallback: 13 started, 12 progress ("percent"), 14 finished, 15 failed with the
 * OperationStage in obj.
 */
public class DriverCallback implements DriverInstallListener {

	private Handler handler;

	public DriverCallback(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void start() {
		handler.sendEmptyMessage(BaseSetupPrinterCallback.MESSAGE_START_STATUS_DIALOG);
	}

	@Override
	public void libraryPackInstallationProcess(int percent) {
		Message message = handler.obtainMessage(BaseSetupPrinterCallback.MESSAGE_UPDATE_STATUS_DIALOG);
		Bundle data = new Bundle();
		data.putInt("percent", percent);
		message.setData(data);
		handler.sendMessage(message);
	}

	@Override
	public void onComplete(OperationStage operationStage) {
		if (operationStage == OperationStage.OK) {
			handler.sendEmptyMessage(BaseSetupPrinterCallback.MESSAGE_PRINTER_SETUP_FINISHED);
		} else {
			handler.sendMessage(handler.obtainMessage(BaseSetupPrinterCallback.MESSAGE_ERROR, operationStage));
		}
	}
}

package com.caenrfid.caenrfidapi_plugin.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Receives the answer to a USB permission request. getPermissionFuture gives the future of the
 * pending request, completed with the grant when the answer arrives, whether before or after the
 * call; once that future has been handed out and completed, the next call waits for a new answer.
 */
public class UsbPermissionReceiver extends BroadcastReceiver {
	private CompletableFuture<Boolean> future = new CompletableFuture<>();
	private boolean handedOut;

	public synchronized Future<Boolean> getPermissionFuture() {
		if (handedOut && future.isDone()) {
			future = new CompletableFuture<>();
		}
		handedOut = true;
		return future;
	}

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		if (future.isDone()) {
			future = new CompletableFuture<>();
			handedOut = false;
		}
		future.complete(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
	}
}

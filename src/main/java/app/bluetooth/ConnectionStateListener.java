/*
 * Turns reader connection events into calls on a ScanListener session and state codes on an
 * optional event sink. An established connection calls onConnected and sends the CONNECTED code. A
 * lost or closed connection calls onDisconnected and sends DISCONNECTED. Sink sends are posted to
 * the main looper, and the sink can be set or cleared at any time.
 */
package app.bluetooth;

import android.os.Handler;
import android.os.Looper;

import ble.BleEvent;

import bluetooth.ScanListener;

import rfid.reader.ConnectionListener;
import rfid.reader.RfidReader;

import plugin.RfidPlugin;

import plugin.PluginCore;

public class ConnectionStateListener implements ConnectionListener {

    private PluginCore.EventSink callback;
    private ScanListener session;

    // The callback is read again when the posted task runs: clearCallback may have come between.
    private void notifyConnected() {
        if (this.callback != null) {
            this.callback.send(RfidPlugin.ConnectionState.CONNECTED.getCode());
        }
    }

    private void notifyDisconnected() {
        if (this.callback != null) {
            this.callback.send(RfidPlugin.ConnectionState.DISCONNECTED.getCode());
        }
    }


    @Override
    public void onConnectionEvent(RfidReader reader, BleEvent event) {
        if (event.getType().equals(BleEvent.EventType.CONNECTION_ESTABLISHED)) {
            // session is used without a null check, so setSession must come before the first
            // event.
            session.onConnected();
            if (callback != null) {
                // The sink is called on the main thread, not on the thread that delivered the
                // event.
                new Handler(Looper.getMainLooper()).post(()-> notifyConnected());
            }
        }
        if (event.getType().equals(BleEvent.EventType.CONNECTION_LOST) || event.getType().equals(BleEvent.EventType.CONNECTION_CLOSED)) {
            session.onDisconnected();
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(()-> notifyDisconnected());
            }
        }

    }

    public void setSession(ScanListener session) {
        this.session = session;
    }


    public void setCallback(Object arguments, PluginCore.EventSink callback) {
        this.callback = callback;

    }


    public void clearCallback(Object arguments) {
        this.callback = null;
    }
}

package app.telemetry;

import tasks.TaskCompletionSource;

import remote.RemoteCall;

import common.TelemetryData;

public final class TelemetrySendCallback implements RemoteCall {

    public final TelemetryData telemetryData;

    public TelemetrySendCallback(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    /**
     * client must be a TelemetryServiceClient and taskCompletionSource a TaskCompletionSource, or a
     * cast throws. The task completes with null only after logTelemetry returns, so if that call
     * throws, the task is left pending.
     */
    @Override
    public final void accept(Object client, Object taskCompletionSource) {
        TelemetryServiceClient serviceClient = (TelemetryServiceClient) client;
        TaskCompletionSource taskSource = (TaskCompletionSource) taskCompletionSource;

        serviceClient.getService().logTelemetry(telemetryData);
        taskSource.setResult(null);
    }
}

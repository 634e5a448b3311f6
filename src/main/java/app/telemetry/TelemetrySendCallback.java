package app.telemetry;

import tasks.TaskCompletionSource;

import remote.RemoteCall;

import common.AnyClient;
import common.TelemetryData;

public final class TelemetrySendCallback implements RemoteCall {

    public final TelemetryData telemetryData;

    public TelemetrySendCallback(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    /**
     * o must be a TelemetryServiceClient and o1 a TaskCompletionSource, or a cast throws. The task
     * completes with null only after logTelemetry returns, so if that call throws, the task is
     * left pending.
     */
    @Override
    public final void accept(Object o, Object o1) {
        TelemetryData telemetryData = this.telemetryData;
        AnyClient client = (TelemetryServiceClient) o;
        TaskCompletionSource taskSource = (TaskCompletionSource) o1;

        int apiLevel = TelemetryClient.apiLevel;
        ((TelemetryService) client.getService()).logTelemetry(telemetryData);
        taskSource.setResult(null);
    }
}

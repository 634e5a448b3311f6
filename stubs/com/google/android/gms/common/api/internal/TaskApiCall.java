// Stand-in for Google Play services' TaskApiCall type (a RemoteCall plus its required features),
// written for this project.
package com.google.android.gms.common.api.internal;

import remote.RemoteCall;

public final class TaskApiCall<R> {
    private final RemoteCall remoteCall;

    private TaskApiCall(Builder<R> builder) {
        this.remoteCall = builder.remoteCall;
    }

    public static <R> Builder<R> builder() {
        return new Builder<>();
    }

    public RemoteCall getRemoteCall() {
        return remoteCall;
    }

    /** Features and auto-resolve are recorded only; this stand-in does not enforce them. */
    public static final class Builder<R> {
        private RemoteCall remoteCall;
        private String[] features = new String[0];
        private boolean autoResolveMissingFeatures = true;

        public Builder<R> setFeatures(String... features) {
            this.features = features.clone();
            return this;
        }

        public Builder<R> setAutoResolveMissingFeatures(boolean autoResolve) {
            this.autoResolveMissingFeatures = autoResolve;
            return this;
        }

        public Builder<R> run(RemoteCall remoteCall) {
            this.remoteCall = remoteCall;
            return this;
        }

        /** Throws IllegalArgumentException if run() was not given a RemoteCall. */
        public TaskApiCall<R> build() {
            if (remoteCall == null) {
                throw new IllegalArgumentException("a RemoteCall must be given to run()");
            }
            return new TaskApiCall<>(this);
        }
    }
}

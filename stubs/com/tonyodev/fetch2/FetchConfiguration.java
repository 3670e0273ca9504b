// Stand-in for the download library's FetchConfiguration: settings for a Fetch instance.
package com.tonyodev.fetch2;

import android.content.Context;

public class FetchConfiguration {

    final boolean loggingEnabled;
    final boolean retryOnNetworkGain;

    private FetchConfiguration(Builder builder) {
        this.loggingEnabled = builder.loggingEnabled;
        this.retryOnNetworkGain = builder.retryOnNetworkGain;
    }

    public static class Builder {

        private boolean loggingEnabled = false;
        private boolean retryOnNetworkGain = false;

        public Builder(Context context) {
        }

        public Builder enableLogging(boolean enabled) {
            this.loggingEnabled = enabled;
            return this;
        }

        /** The stand-in does not retry (it logs a warning when asked to); a failed download ends in onError. */
        public Builder enableRetryOnNetworkGain(boolean enabled) {
            this.retryOnNetworkGain = enabled;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}

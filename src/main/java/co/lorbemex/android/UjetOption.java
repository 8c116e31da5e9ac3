package co.lorbemex.android;

public class UjetOption {

    private int logLevel;
    private String defaultLanguage;
    private String fallbackPhoneNumber;
    private boolean uncaughtExceptionHandlerEnabled;
    private double pstnFallbackSensitivity;

    /**
     * The builder's networkSensitivity becomes pstnFallbackSensitivity. Options have no setters,
     * so they are fixed once built.
     */
    private UjetOption(Builder builder) {
        logLevel = builder.logLevel;
        defaultLanguage = builder.defaultLanguage;
        fallbackPhoneNumber = builder.fallbackPhoneNumber;
        uncaughtExceptionHandlerEnabled = builder.uncaughtExceptionHandlerEnabled;
        pstnFallbackSensitivity = builder.networkSensitivity;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public String getFallbackPhoneNumber() {
        return fallbackPhoneNumber;
    }

    public int getLogLevel() { return logLevel; }

    public boolean isUncaughtExceptionHandlerEnabled() {
        return uncaughtExceptionHandlerEnabled;
    }

    public double getPstnFallbackSensitivity() {
        return pstnFallbackSensitivity;
    }

    public static class Builder {
        private int logLevel = android.util.Log.WARN;
        private String defaultLanguage;
        private String fallbackPhoneNumber;
        private boolean uncaughtExceptionHandlerEnabled = true;
        private double networkSensitivity = 0.0;

        public UjetOption build() {
            return new UjetOption(this);
        }

        public Builder setDefaultLanguage(String languageTag) {
            defaultLanguage = languageTag;
            return this;
        }

        public Builder setFallbackPhoneNumber(String phoneNumber) {
            fallbackPhoneNumber = phoneNumber;
            return this;
        }

        public Builder setLogLevel(int level) {
            // Values outside VERBOSE..ASSERT (2..7) become ERROR rather than the WARN default. For
            // example, 0 or 9 both give ERROR.
            logLevel = (level < android.util.Log.VERBOSE
                    || android.util.Log.ASSERT < level) ? android.util.Log.ERROR : level;
            return this;
        }

        public Builder setUncaughtExceptionHandlerEnabled(boolean enabled) {
            uncaughtExceptionHandlerEnabled = enabled;
            return this;
        }

        public Builder setNetworkSensitivity(double networkSensitivity) {
            // Clamp to [0.0, 1.0]
            if (networkSensitivity < 0.0) {
                this.networkSensitivity = 0.0;
            } else if (networkSensitivity > 1.0) {
                this.networkSensitivity = 1.0;
            } else {
                this.networkSensitivity = networkSensitivity;
            }
            return this;
        }
    }
}

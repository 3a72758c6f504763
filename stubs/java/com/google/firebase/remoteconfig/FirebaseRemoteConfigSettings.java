// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings: not served here; the settings
// have no effect.
package com.google.firebase.remoteconfig;

/**
 * Remote Config settings, made by the nested builder.
 */
public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    /**
     * Builds the settings.
     */
    public static class Builder {

        public Builder setDeveloperModeEnabled(boolean enabled) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}

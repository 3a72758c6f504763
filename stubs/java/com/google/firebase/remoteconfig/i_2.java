// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (minified name i_2, as
// MainActivity calls it): not served here; the settings have no effect.
package com.google.firebase.remoteconfig;

/**
 * Remote Config settings, made by the nested builder.
 */
public class i_2 {

    private i_2() {
    }

    /**
     * FirebaseRemoteConfigSettings.Builder.
     */
    public static class b {

        /** setDeveloperModeEnabled(enabled). */
        public b e(boolean enabled) {
            return this;
        }

        /** build(). */
        public i_2 d() {
            return new i_2();
        }
    }
}

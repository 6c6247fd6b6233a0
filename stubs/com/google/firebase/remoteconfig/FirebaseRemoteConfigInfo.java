// Stand-in for Firebase Remote Config's info object (see FirebaseRemoteConfig).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {
    FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();

    /**
     * Offers only the settings; the library also reports fetch status and time.
     */
    public FirebaseRemoteConfigSettings getConfigSettings() {
        return configSettings;
    }
}

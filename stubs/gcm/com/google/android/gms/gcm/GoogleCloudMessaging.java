package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GCM client, which no package registry serves: only the members that the app
 * calls. register hands out this device's registration id, made here once, without network.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;
    private final String registrationId = UUID.randomUUID().toString();

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    /**
     * The sender ids are ignored, whereas the real register obtains an id for them from Google.
     */
    public String register(String... senderIds) throws IOException {
        return registrationId;
    }
}

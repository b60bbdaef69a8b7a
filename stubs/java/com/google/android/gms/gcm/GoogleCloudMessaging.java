// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging: one instance
// that hands out a registration id of its own making ("gcm-" + a random UUID).
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;

	private String registrationId;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) instance = new GoogleCloudMessaging();
		return instance;
	}

	/** The same id for every call on this instance. */
	public synchronized String register(String... senderIds) throws IOException {
		if (registrationId == null) registrationId = "gcm-" + UUID.randomUUID();
		return registrationId;
	}
}

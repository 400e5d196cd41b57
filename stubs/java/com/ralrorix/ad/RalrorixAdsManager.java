package com.ralrorix.ad;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the sprite and push-message ad service: it only logs what it is asked.
 */
public class RalrorixAdsManager {
	private static final String TAG = "RalrorixAdsManager";
	private static RalrorixAdsManager instance;

	public static RalrorixAdsManager getInstance() {
		if (instance == null) {
			instance = new RalrorixAdsManager();
		}
		return instance;
	}

	public void receivePushMessage(Context context, boolean receive) {
		Log.d(TAG, "push messages: " + receive);
	}

	public void showRalrorixSprite(Context context, int position) {
		Log.d(TAG, "sprite shown at " + position);
	}

	public void removeRalrorixSprite(Context context, int position) {
		Log.d(TAG, "sprite removed at " + position);
	}
}

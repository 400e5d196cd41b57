package com.waps;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the ad and points-wall service. It has no account behind it: the balance is 0
 * points, unpaid, unless a test's own call to setPoints gives another.
 */
public class AppConnect {
	private static AppConnect instance;
	private int points;

	public static AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	/** For tests only. */
	public void setPoints(int points) {
		this.points = points;
	}

	public void initAdInfo() {
	}

	public void getPoints(UpdatePointsNotifier notifier) {
		notifier.getUpdatePoints("积分", this.points);
	}

	public void showOffers(Context context) {
		Toast.makeText(context, "积分墙暂不可用", Toast.LENGTH_LONG).show();
	}

	@Override
	public void finalize() {
		instance = null;
	}
}

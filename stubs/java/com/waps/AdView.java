package com.waps;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad banner: shows a plain "广告" line in the given layout.
 */
public class AdView {
	private Context context;
	private LinearLayout layout;

	public AdView(Context context, LinearLayout layout) {
		this.context = context;
		this.layout = layout;
	}

	public void DisplayAd() {
		TextView banner = new TextView(this.context);
		banner.setText("广告");
		this.layout.addView(banner);
	}
}

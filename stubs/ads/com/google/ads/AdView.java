/*
 * Stand-in for the ad service's banner view: it reserves the banner's room on screen and shows
 * and loads nothing. No ad is ever requested.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams((int) (adSize.width * density),
				(int) (adSize.height * density)));
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}

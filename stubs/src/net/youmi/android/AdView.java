/*
 * Stand-in for the ad service's banner view (not the real library): an empty view that takes no
 * room and shows no ad.
 */
package net.youmi.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onDestroy() {
	}
}

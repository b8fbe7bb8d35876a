package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad banner (no ad service here): an empty view that keeps the banner's place
 * in the layout. a() resumes, b() pauses and c() destroys it.
 */
public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void a() {
	}

	public void b() {
	}

	public void c() {
	}
}

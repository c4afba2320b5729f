// Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView), which cannot
// be had. No real ad service is behind it: it shows no ad and draws nothing; it only counts the
// requests it is given. Layouts may set its adSize ("BANNER") and adUnitId attributes
// (declared in src/main/res/values/attrs.xml).
package com.google.android.gms.ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.lornelix.R;

public class AdView extends View {
	private String mAdUnitId;
	private AdSize mAdSize;
	private int mAdRequestCount;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdView);
		mAdUnitId = a.getString(R.styleable.AdView_adUnitId);
		if ("BANNER".equals(a.getString(R.styleable.AdView_adSize))) {
			mAdSize = AdSize.BANNER;
		}
		a.recycle();
	}

	/** With no ad to show it takes no room (a plain View would fill its wrap_content height). */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	public void loadAd(AdRequest adRequest) {
		mAdRequestCount++;
	}

	/** How many times loadAd was called (for tests). */
	public int getAdRequestCount() {
		return mAdRequestCount;
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}

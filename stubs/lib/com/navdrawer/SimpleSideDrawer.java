/*
 * Stand-in for the SimpleSideDrawer library, which no package registry serves. It lays the inflated
 * menu over the left edge of the activity's content and shows or hides it; no sliding animation.
 */
package com.navdrawer;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SimpleSideDrawer {

	private final Activity mActivity;
	private View mLeftBehindView;

	public SimpleSideDrawer(Activity act) {
		mActivity = act;
	}

	public void setLeftBehindContentView(int layout) {
		FrameLayout content = (FrameLayout) mActivity.findViewById(android.R.id.content);
		mLeftBehindView = mActivity.getLayoutInflater().inflate(layout, content, false);
		mLeftBehindView.setVisibility(View.GONE);
		content.addView(mLeftBehindView, new FrameLayout.LayoutParams(
				mLeftBehindView.getLayoutParams().width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
	}

	public View getLeftBehindView() {
		return mLeftBehindView;
	}

	public void toggleLeftDrawer() {
		mLeftBehindView.setVisibility(isClosed() ? View.VISIBLE : View.GONE);
	}

	public boolean isClosed() {
		return mLeftBehindView.getVisibility() != View.VISIBLE;
	}

	public void closeLeftSide() {
		mLeftBehindView.setVisibility(View.GONE);
	}
}

/*
 * Stand-in for ViewFlow of the org.taptwo.android.widget library, which no package registry
 * serves: a small working replacement with the members that the app calls. It shows one page of
 * its adapter at a time; a horizontal swipe moves one page, and the indicator follows.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.ViewAnimator;

public class ViewFlow extends ViewAnimator {
	private CircleFlowIndicator indicator;
	private float downX;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(Adapter adapter, int initialPosition) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
		setDisplayedChild(initialPosition);
	}

	public void setFlowIndicator(CircleFlowIndicator flowIndicator) {
		indicator = flowIndicator;
		indicator.setPages(getChildCount(), getDisplayedChild());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - downX;
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			int page = getDisplayedChild() + (dx < -slop ? 1 : dx > slop ? -1 : 0);
			if (page >= 0 && page < getChildCount() && page != getDisplayedChild()) {
				setDisplayedChild(page);
				if (indicator != null) {
					indicator.setPages(getChildCount(), page);
				}
			}
		}
		return true;
	}
}

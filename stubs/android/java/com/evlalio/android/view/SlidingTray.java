// Stand-in for the unserved com.evlalio SlidingTray library, written from the callers.
package com.evlalio.android.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.evlalio.util.Side;

/**
 * A drawer made of a content view and a handle. A click on the handle opens or closes it; while
 * closed only the handle shows. Orientation 1 stacks the content above the handle (vertical),
 * 0 places it beside the handle.
 */
public class SlidingTray extends LinearLayout {

	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	private final View mHandle;
	private final View mContent;
	private boolean mOpened = false;
	private OnDrawerOpenListener mOpenListener;
	private OnDrawerCloseListener mCloseListener;

	public SlidingTray(Context context, View handle, View content, int orientation) {
		super(context);
		mHandle = handle;
		mContent = content;
		setOrientation(orientation);
		content.setVisibility(GONE);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(handle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		handle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOpened) {
					close();
				} else {
					open();
				}
			}
		});
	}

	public void setHandlePosition(Side side) {
		((LayoutParams) mHandle.getLayoutParams()).gravity = side == Side.RIGHT ? Gravity.RIGHT : Gravity.LEFT;
		mHandle.requestLayout();
	}

	public void open() {
		if (!mOpened) {
			mOpened = true;
			mContent.setVisibility(VISIBLE);
			if (mOpenListener != null) {
				mOpenListener.onDrawerOpened();
			}
		}
	}

	public void close() {
		if (mOpened) {
			mOpened = false;
			mContent.setVisibility(GONE);
			if (mCloseListener != null) {
				mCloseListener.onDrawerClosed();
			}
		}
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		mOpenListener = listener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		mCloseListener = listener;
	}
}

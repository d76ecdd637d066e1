package de.tormetra.rnv.util.ui.dragndrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * List whose rows can be reordered by dragging. A drag starts when a row is touched on a part
 * that is not clickable (its grab handle); the row follows the finger, and on release the drop
 * listener gets the row's old position and the position of the row it was released over.
 */
public class TouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private View mDragView = null;
	private int mDragPos = INVALID_POSITION;
	private float mDownY;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mDropListener != null) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				View row = getChildAt(pos - getFirstVisiblePosition());
				if (!hitsClickable(row, x - row.getLeft(), y - row.getTop())) {
					mDragView = row;
					mDragPos = pos;
					mDownY = ev.getY();
					row.setTranslationZ(8 * getResources().getDisplayMetrics().density);
					row.setAlpha(0.7f);
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragView == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				mDragView.setTranslationY(ev.getY() - mDownY);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				int from = mDragPos;
				int to = positionAt((int) ev.getY());
				mDragView.setTranslationY(0);
				mDragView.setTranslationZ(0);
				mDragView.setAlpha(1f);
				mDragView = null;
				mDragPos = INVALID_POSITION;
				if (ev.getAction() == MotionEvent.ACTION_UP && to != from) {
					mDropListener.drop(from, to);
				}
				break;
		}
		return true;
	}

	/**
	 * Position of the row at height y; above the first row gives the first visible row, below
	 * the last one the last visible row.
	 */
	private int positionAt(int y) {
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			if (y < getChildAt(i).getBottom()) {
				return first + i;
			}
		}
		return first + getChildCount() - 1;
	}

	private static boolean hitsClickable(View view, int x, int y) {
		if (view.isClickable() || view.isLongClickable()) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
						&& y >= child.getTop() && y < child.getBottom()
						&& hitsClickable(child, x - child.getLeft(), y - child.getTop())) {
					return true;
				}
			}
		}
		return false;
	}
}

package de.tormetra.tafdroid.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView that ends cut text with an ellipsis. After each layout, including the one that follows
 * setMaxLines, it tells its listeners whether the text is cut at the current line limit and how
 * many lines the full text needs.
 */
public class EllipsizingTextView extends TextView {

	public interface EllipsizeListener {
		void ellipsizeStateChanged(boolean ellipsized);
	}

	public interface LineCountListener {
		void linesChanged(int oldLineCount, int newLineCount);
	}

	private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();
	private final List<LineCountListener> lineCountListeners = new ArrayList<LineCountListener>();
	private boolean ellipsized = false;
	private int lineCount = 0;

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public void addEllipsizeListener(EllipsizeListener listener) {
		ellipsizeListeners.add(listener);
	}

	public void addLineCountListener(LineCountListener listener) {
		lineCountListeners.add(listener);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (width <= 0) {
			return;
		}
		// The full text laid out without a line limit gives the number of lines it needs.
		Layout full = new StaticLayout(getText(), getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		int newLineCount = full.getLineCount();
		if (newLineCount != lineCount) {
			int oldLineCount = lineCount;
			lineCount = newLineCount;
			for (LineCountListener listener : lineCountListeners) {
				listener.linesChanged(oldLineCount, newLineCount);
			}
		}
		// getMaxLines is -1 while the height is limited in pixels rather than lines.
		int maxLines = getMaxLines();
		boolean nowEllipsized = maxLines >= 0 && newLineCount > maxLines;
		if (nowEllipsized != ellipsized) {
			ellipsized = nowEllipsized;
			for (EllipsizeListener listener : ellipsizeListeners) {
				listener.ellipsizeStateChanged(nowEllipsized);
			}
		}
	}
}

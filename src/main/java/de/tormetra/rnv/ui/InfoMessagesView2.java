/*
 * Shows info messages like InfoMessagesView, but collapses by pixel height instead of by line
 * count. On the first measure after setInfoMessages, onMeasure records the full height as
 * expandedHeight and caps collapsedHeight at viewHeightLimit. If the content is taller, it finds
 * the message that crosses the cap and trims that message's lines to fit. setCollapsedState and
 * the first onSizeChanged call apply the cached heights through setLayout, which sizes that
 * message and the view's layout params. The zeroed caches in setInfoMessages are the signal that
 * makes the next onMeasure recompute everything.
 */
package de.tormetra.rnv.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ixrolor.base.types.objects.InfoMessages;
import de.tormetra.rnv.R;
import de.tormetra.tafdroid.Log;
import de.tormetra.tafdroid.ui.EllipsizingTextView;

public class InfoMessagesView2 extends LinearLayout {

    public interface OnCollapseStateListener {
        void onCollapseStateChanged(boolean collapsed);
    }

    boolean isCollapsed = true;
    /**
     * Not read by the height-based collapsing below; the line limit is derived from pixel heights
     * instead.
     */
    private int numberOfLinesIfCollapsed = 2;
    private OnCollapseStateListener onCollapseStateListener;
    private EllipsizingTextView firstMessageView;
    private ImageView firstCollapseButton;

    private int layoutWidth;

    private int collapsedHeight;

    private int expandedHeight;

    /**
     * Collapsed height cap in pixels, the same unit as getMeasuredHeight().
     */
    private int viewHeightLimit = 200;
    /**
     * Text of the first row whose cumulative bottom passes the cap, with the pixel heights it
     * should have in each state.
     */
    private TextView collapsedAffectedChild;
    private int collapsedAffectedChildCollapsedHeight;
    private int collapsedAffectedChildExpandedHeight;

    public InfoMessagesView2(Context context) {
        super(context);
    }

    public InfoMessagesView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setCollapsedState(!isCollapsed);
            }
        });
    }

    /**
     * Has lasting effect only after the first measure, because setInfoMessages zeroes the value
     * and onMeasure overwrites it while expandedHeight is 0.
     */
    public void setCollapsedHeight(int collapsedHeight) {
        this.collapsedHeight = collapsedHeight;
    }

    public void setInfoMessages(InfoMessages infoMessages) {
        removeAllViews();

        // Zeroed caches make the next onMeasure treat the layout as new and recompute both
        // heights.
        layoutWidth = 0;
        getLayoutParams().height = LayoutParams.WRAP_CONTENT;

        firstMessageView = null;
        firstCollapseButton = null;
        collapsedHeight = 0;
        expandedHeight = 0;

        if (infoMessages != null) {
            final boolean showCollapseButton = false;
            for (int i = 0; i < infoMessages.getInfoMessages().size(); i++) {
                InfoMessages.InfoMessage infoMessage = (InfoMessages.InfoMessage) infoMessages.getInfoMessages()
                        .get(i);
                View messageLayout = inflate(getContext(), R.layout.info_message, null);
                final ImageView infoIcon = (ImageView) messageLayout.findViewById(R.id.infoIcon);
                final EllipsizingTextView messageView = (EllipsizingTextView) messageLayout
                        .findViewById(R.id.messageText);
                final ImageView collapseButton = (ImageView) messageLayout
                        .findViewById(R.id.collapseButton);
                infoIcon.setVisibility(infoMessage.isInfo() ? VISIBLE : GONE);
                messageView.setText(infoMessage.getMessage());
                // Unlimited lines let the first measure see each message at its full height.
                messageView.setMaxLines(Integer.MAX_VALUE);
                messageView.setAutoLinkMask(0);
                collapseButton.setVisibility(INVISIBLE);
                if (i == 0) {
                    firstMessageView = messageView;
                    firstCollapseButton = collapseButton;
                    // Only the first message text toggles directly; the other rows' text has no
                    // click listener here.
                    firstMessageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            setCollapsedState(!isCollapsed);
                        }
                    });
                    firstCollapseButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            setCollapsedState(!isCollapsed);
                        }
                    });

                    if (showCollapseButton) {
                        updateCollapseButton(VISIBLE);
                    }
                }
                messageView.addLineCountListener(new EllipsizingTextView.LineCountListener() {
                    @Override
                    public void linesChanged(int oldLineCount, int newLineCount) {
                        infoIcon.setVisibility(View.VISIBLE);
                    }
                });

                addView(messageLayout);
            }
        }
    }

    public void setOnCollapseStateListener(OnCollapseStateListener onCollapseStateListener) {
        this.onCollapseStateListener = onCollapseStateListener;
    }

    public void setCollapsedState(boolean collapsed) {
        if (isCollapsed != collapsed) {
            isCollapsed = collapsed;
            // Expanding lifts the line limit on every message text so the trimmed row reflows;
            // each child is assumed to be an info_message row containing messageText.
            if (!collapsed) {
                for (int i = 0; i < getChildCount(); i++) {
                    ((EllipsizingTextView) getChildAt(i)
                            .findViewById(R.id.messageText))
                            .setMaxLines(Integer.MAX_VALUE);
                }
            }
            setLayout(collapsed);
        }
        if (onCollapseStateListener != null) {
            onCollapseStateListener.onCollapseStateChanged(collapsed);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // An expandedHeight of 0 marks the first measure after a reset, when the natural height
        // becomes the expanded height.
        if (expandedHeight == 0) {
            expandedHeight = getMeasuredHeight();
            collapsedHeight = Math.min(viewHeightLimit, getMeasuredHeight());

            // check applicability and set collapsed layout if applicable
            if (expandedHeight != 0 && expandedHeight > collapsedHeight) {
                updateCollapseButton(VISIBLE);

                int height = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    int measuredHeight = child.getMeasuredHeight();
                    Log.v("IM", "measured height for child " + i + ": " + measuredHeight);
                    height += measuredHeight;
                    // Example: children of 80, 90 and 70 px with a 200 px cap give running totals
                    // of 80, 170 and 240, so the third child crosses the cap. It keeps 70 − (240 −
                    // 200) = 30 px when collapsed.
                    if (height > collapsedHeight) {
                        // the current is the one which needs to be shortened due to too small
                        // collapsed height
                        collapsedAffectedChild = (TextView) child.findViewById(R.id.messageText);
                        collapsedAffectedChildExpandedHeight = measuredHeight;
                        collapsedAffectedChildCollapsedHeight = measuredHeight - (height - collapsedHeight);
                        if (isCollapsed) {
                            // Whole lines that fit, rounded down; for example, 30 px with a 15 px
                            // line height gives 2 lines.
                            int maxLines = collapsedAffectedChildCollapsedHeight / collapsedAffectedChild.getLineHeight();
                            collapsedAffectedChild.setMaxLines(maxLines);
                        }
                        // Requests another pass so the new line limit is applied; expandedHeight
                        // is now nonzero, so that pass skips this search.
                        requestLayout();
                        break;
                    }
                }
            }
        }

        // set dimension according to the state and calculated height limit
        if (expandedHeight != 0) {
            if (isCollapsed && collapsedHeight != 0) {
                setMeasuredDimension(getMeasuredWidth(), collapsedHeight);
            }
            if (!isCollapsed && expandedHeight != 0) {
                setMeasuredDimension(getMeasuredWidth(), expandedHeight);
            }
        }
        Log.v("IM", "onMeasure " + getMeasuredWidth() + ", " + getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.v("View", "onSizeChanged " + oldw);
        // An old width of 0 means this is the first real size, when the cached heights are first
        // applied.
        if (oldw == 0) {
            setLayout(isCollapsed);
        }
    }

    private void setLayout(boolean collapsed) {
        Log.i("View", "setLayout");

        updateCollapseButtonIcon();
        for (int i = 1; i < getChildCount(); i++) {
        }
        int height = collapsed ? collapsedHeight : expandedHeight;
        int affectedChildHeight = collapsed ? collapsedAffectedChildCollapsedHeight
                : collapsedAffectedChildExpandedHeight;
        Log.i("View", "height: " + String.valueOf(height));
        // Runs only when onMeasure found a child crossing the cap; otherwise the content fits and
        // the layout stays as measured.
        if (height != 0 && collapsedAffectedChild != null) {
            // Pins the child to an exact pixel height and limits its lines to the same count
            // computed in onMeasure, so the text does not overflow the trimmed box.
            collapsedAffectedChild.setHeight(affectedChildHeight);
            int maxLines = affectedChildHeight
                    / collapsedAffectedChild.getLineHeight();
            Log.i("View", "lineHeight=" + collapsedAffectedChild.getLineHeight() + "; maxLines=" + maxLines);
            collapsedAffectedChild.setMaxLines(maxLines);

            getLayoutParams().height = height;
            requestLayout();
            Log.i("View", "child height after requestLayout: " + collapsedAffectedChild.getHeight() + "; lineCount=" +
                    collapsedAffectedChild.getLineCount());
        }
    }

    private void updateCollapseButton(int visibility) {
        if (firstCollapseButton != null) {
            if (visibility == View.VISIBLE) {
                firstCollapseButton.setVisibility(visibility);
                updateCollapseButtonIcon();
            } else {
                firstCollapseButton.setVisibility(visibility);
            }
        }
    }

    private void updateCollapseButtonIcon() {
        if (firstCollapseButton != null) {
            firstCollapseButton.setImageResource(isCollapsed ? R.drawable.ic_arrow_down
                    : R.drawable.ic_arrow_up);
        }
    }
}

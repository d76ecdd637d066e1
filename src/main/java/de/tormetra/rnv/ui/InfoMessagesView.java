/*
 * Shows a list of info messages, one inflated info_message row per message, and switches between a
 * collapsed form and an expanded form. In the collapsed form the first message is limited to
 * numberOfLinesIfCollapsed lines and the other rows are hidden; in the expanded form everything is
 * shown. Clicks on the container, on any message text (forwarded through performClick) or on the
 * first row's arrow button all go to setCollapsedState. That method applies the cached heights
 * through setLayout and notifies the listener. The arrow appears when there is more than one
 * message, or when the single message ellipsizes or wraps past the collapsed line limit.
 */
package de.tormetra.rnv.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.ixrolor.base.types.objects.InfoMessages;
import de.tormetra.rnv.R;
import de.tormetra.tafdroid.Log;
import de.tormetra.tafdroid.ui.EllipsizingTextView;

public class InfoMessagesView extends LinearLayout {

    public interface OnCollapseStateListener {
        void onCollapseStateChanged(boolean collapsed);
    }

    /**
     * Starts collapsed; setInfoMessages applies the collapsed form right after building the rows
     * because of this default.
     */
    boolean isCollapsed = true;
    private int numberOfLinesIfCollapsed = 1;
    private OnCollapseStateListener onCollapseStateListener;
    private EllipsizingTextView firstMessageView;
    private ImageView firstCollapseButton;

    /**
     * Width at which the cached heights were measured; setLayout measures only while this is 0,
     * then stores the width so later toggles reuse the cached heights.
     */
    private int layoutWidth;

    /**
     * Cached pixel heights for the two states, written into the layout params by setLayout; a
     * value of 0 leaves the params unchanged.
     */
    private int collapsedHeight;

    private int expandedHeight;

    /**
     * This constructor installs no click listener on the container, so tapping the empty area
     * toggles only for views built from XML.
     */
    public InfoMessagesView(Context context) {
        super(context);
    }

    public InfoMessagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setCollapsedState(!isCollapsed);
            }
        });
    }

    public void setInfoMessages(InfoMessages infoMessages) {
        // Rebuilds from scratch on every call; the old rows and the listeners attached to them are
        // dropped with the views.
        removeAllViews();

        // MATCH_PARENT is nonzero, so after this reset setLayout skips its measuring branch, which
        // runs only when layoutWidth is 0.
        layoutWidth = LayoutParams.MATCH_PARENT;
        // getLayoutParams() is dereferenced directly, so the view must already have layout params
        // (for example from a parent layout) before this is called.
        getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        getLayoutParams().width = LayoutParams.MATCH_PARENT;

        firstMessageView = null;
        firstCollapseButton = null;
        collapsedHeight = LayoutParams.WRAP_CONTENT;
        expandedHeight = LayoutParams.WRAP_CONTENT;

        if (infoMessages != null) {
            // With two or more messages there is always hidden content, so the arrow is shown at
            // once; with a single message it appears only once the text actually overflows.
            final boolean showCollapseButton = infoMessages.getInfoMessages().size() > 1;
            for (int i = 0; i < infoMessages.getInfoMessages().size(); i++) {
                InfoMessages.InfoMessage infoMessage = (InfoMessages.InfoMessage) infoMessages.getInfoMessages()
                        .get(i);
                // Inflated with no root, so the row gets default layout params when addView adds
                // it.
                View messageLayout = inflate(getContext(), R.layout.info_message, null);
                final ImageView infoIcon = (ImageView) messageLayout.findViewById(R.id.infoIcon);
                final EllipsizingTextView messageView = (EllipsizingTextView) messageLayout
                        .findViewById(R.id.messageText);
                final ImageView collapseButton = (ImageView) messageLayout
                        .findViewById(R.id.collapseButton);
                infoIcon.setVisibility(infoMessage.isInfo() ? View.VISIBLE : View.GONE);
                messageView.setText(infoMessage.getMessage());
                messageView.setAutoLinkMask(0);
                // INVISIBLE keeps the button's space, so showing it later does not change the
                // width left for the text.
                collapseButton.setVisibility(INVISIBLE);
                // Only the first row carries the arrow and the line limit, so its text and button
                // are kept for the measuring and toggling code.
                if (i == 0) {
                    firstMessageView = messageView;
                    firstCollapseButton = collapseButton;
                    firstCollapseButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            setCollapsedState(!isCollapsed);
                        }
                    });

                    if (showCollapseButton) {
                        updateCollapseButton(VISIBLE);
                    } else {
                        messageView.addEllipsizeListener(new EllipsizingTextView.EllipsizeListener() {
                            @Override
                            public void ellipsizeStateChanged(boolean ellipsized) {
                                if (ellipsized) {
                                    updateCollapseButton(VISIBLE);
                                }
                            }
                        });
                    }
                }
                // Any change in line count makes the icon visible, even for a message whose icon
                // was hidden above because it is not an info message.
                messageView.addLineCountListener(new EllipsizingTextView.LineCountListener() {
                    @Override
                    public void linesChanged(int oldLineCount, int newLineCount) {
                        infoIcon.setVisibility(View.VISIBLE);
                    }
                });
                // Message text views consume their own clicks, so they forward them to the
                // container to reach its toggle listener.
                messageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        InfoMessagesView.this.performClick();
                    }
                });

                addView(messageLayout);

                // Registered after the row is added; for example, with a limit of 1, a first
                // message that wraps to 2 lines reveals the arrow.
                if (i == 0) {
                    messageView.addLineCountListener(new EllipsizingTextView.LineCountListener() {
                        @Override
                        public void linesChanged(int oldLineCount, int newLineCount) {
                            if (newLineCount > numberOfLinesIfCollapsed) {
                                updateCollapseButton(View.VISIBLE);
                            }
                        }
                    });
                }
            }
            // Applies the collapsed form at once: spec 0 is UNSPECIFIED with size 0, so the
            // measured height becomes the natural height of the first row alone, cached as
            // collapsedHeight.
            if (isCollapsed) {
                measureCollapsed(0);
            }
        }
    }

    public void setOnCollapseStateListener(OnCollapseStateListener onCollapseStateListener) {
        this.onCollapseStateListener = onCollapseStateListener;
    }

    /**
     * The relayout runs only on a real change, but the listener is notified on every call, repeats
     * included.
     */
    public void setCollapsedState(boolean collapsed) {
        if (isCollapsed != collapsed) {
            isCollapsed = collapsed;
            setLayout(collapsed);
        }
        if (onCollapseStateListener != null) {
            onCollapseStateListener.onCollapseStateChanged(collapsed);
        }
    }

    /**
     * The three overrides below only log the sizes and otherwise keep the default behaviour.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.e("IM", "onMeasure " + getMeasuredWidth() + ", " + getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Log.e("IM", "onLayout " + getMeasuredWidth() + ", " + getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.e("IM", "onSizeChanged " + w + "," + h + ", " + oldw + "," + oldh);
    }

    /**
     * Text width is the given width minus the arrow's measured width; for example, width 480 and a
     * 48 px button measure the rows at exactly 432.
     */
    private void measureHeight(int width) {
        Log.i("View", "measure width: " + String.valueOf(width));
        int wantedWidth = width;
        if (firstCollapseButton != null) {
            int collapseButtonWidthSpec = MeasureSpec.makeMeasureSpec(wantedWidth,
                    MeasureSpec.AT_MOST);
            int collapseButtonHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            firstCollapseButton.measure(collapseButtonWidthSpec, collapseButtonHeightSpec);
            wantedWidth = wantedWidth - firstCollapseButton.getMeasuredWidth();
        }
        Log.i("View", "measure width: " + String.valueOf(wantedWidth));
        int widthSpec = MeasureSpec.makeMeasureSpec(wantedWidth, MeasureSpec.EXACTLY);
        // Collapsed is measured before expanded, so the view is left with all rows visible and
        // unlimited lines; setLayout then reapplies the wanted form. The final measure overwrites
        // expandedHeight with that same expanded layout.
        measureCollapsed(widthSpec);
        measureExpanded(widthSpec);
        measure(widthSpec, 0);
        expandedHeight = getMeasuredHeight();
        Log.i("View", "new height measured: " + String.valueOf(expandedHeight));
    }

    private void measureCollapsed(int widthSpec) {
        collapsedHeight = 0;
        if (firstMessageView != null) {
            firstMessageView.setMaxLines(numberOfLinesIfCollapsed);
        }
        // Starts at 1 so the first row stays; GONE rows add no height to the measurement.
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(GONE);
        }
        measure(widthSpec, 0);
        collapsedHeight = getMeasuredHeight();
    }

    private void measureExpanded(int widthSpec) {
        if (firstMessageView != null) {
            firstMessageView.setMaxLines(Integer.MAX_VALUE);
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(VISIBLE);
        }
        measure(widthSpec, 0);
        expandedHeight = getMeasuredHeight();
        Log.i("View", "new height expanded: " + String.valueOf(expandedHeight));
    }

    private void setLayout(boolean collapsed) {
        // If the view has no width yet (getWidth() is 0), nothing is measured and the previously
        // cached heights are used.
        if (layoutWidth == 0) {
            Log.v("IM", "setLayout: view height is not yet measured, width = " + getWidth());
            int width = getWidth();
            if (width > 0) {
                measureHeight(width);
                layoutWidth = width;
            }
        }

        if (firstMessageView != null) {
            firstMessageView.setMaxLines(collapsed ? numberOfLinesIfCollapsed : Integer.MAX_VALUE);
        }
        updateCollapseButtonIcon();
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(collapsed ? GONE : VISIBLE);
        }
        int height = collapsed ? collapsedHeight : expandedHeight;
        Log.i("View", "height: " + String.valueOf(height));
        // A height of 0 means nothing usable was cached, so the current layout params are kept
        // instead of shrinking the view to nothing.
        if (height != 0) {

            getLayoutParams().height = height;
            requestLayout();
        }
    }

    /**
     * Making the button visible also syncs its arrow with the current state, since the icon may be
     * stale from an earlier toggle.
     */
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
            // A down arrow while collapsed offers expansion; an up arrow while expanded offers
            // collapse.
            firstCollapseButton.setImageResource(isCollapsed ? R.drawable.ic_arrow_down
                    : R.drawable.ic_arrow_up);
        }
    }
}

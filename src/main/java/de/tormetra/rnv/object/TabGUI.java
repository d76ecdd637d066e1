package de.tormetra.rnv.object;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.ui.TabBarActivity;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;

import java.util.Stack;

/**
 * One tab of the tab bar: its frame, its selector with title and badge, and its own back stack.
 * The back stack starts with the start fragment, so a size of 1 means the tab is at its root.
 */
public class TabGUI {

	private final FrameLayout frameLayout;
	private final View selector;
	private final TextView selectorTitleView;
	private final BaseFragment startFragment;
	private final TextView badge;
	private final Stack<BaseFragment> backStack = new Stack<BaseFragment>();
	private boolean active = false;

	public TabGUI(TabBarActivity context, FrameLayout frameLayout, View selector, TextView selectorTitleView,
			String title, BaseFragment startFragment, TextView badge) {
		this.frameLayout = frameLayout;
		this.selector = selector;
		this.selectorTitleView = selectorTitleView;
		this.startFragment = startFragment;
		this.badge = badge;

		selectorTitleView.setText(title);
		backStack.push(startFragment);
	}

	public Stack<BaseFragment> getBackStack() {
		return backStack;
	}

	public FrameLayout getFrameLayout() {
		return frameLayout;
	}

	public View getSelector() {
		return selector;
	}

	public TextView getSelectorTitleView() {
		return selectorTitleView;
	}

	public BaseFragment getStartFragment() {
		return startFragment;
	}

	/**
	 * A tab becomes active once its start fragment has been added to its frame.
	 */
	public boolean isActive() {
		return active;
	}

	public void setActive() {
		active = true;
	}

	public void pushFragmentToBackStack(RNVBaseFragment fragment) {
		backStack.push(fragment);
	}

	public void showBadge(int count) {
		badge.setText(String.valueOf(count));
		badge.setVisibility(View.VISIBLE);
	}

	public void hideBadge() {
		badge.setVisibility(View.GONE);
	}
}

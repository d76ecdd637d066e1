/*
 * Keeps one BaseListener, given at construction, in a protected field for subclasses. It also
 * declares TabListener, which adds a userInput callback to BaseListener.
 */
package de.tormetra.rnv.object;

import android.os.Bundle;

import de.ixrolor.baselib.ui.fragments.BaseFragment;

public class FragmentHandler {

	public static interface TabListener extends BaseFragment.BaseListener {
		public void userInput();

		@Override
		public void onFragmentActivityCreated(BaseFragment baseFragment, Bundle savedInstanceState);
	}

	protected BaseFragment.BaseListener mListener;

	public FragmentHandler(BaseFragment.BaseListener listener) {
		this.mListener = listener;
	}
}

/*
 * Links the live ticker tab's news list to its host. Only resume events and user input are
 * forwarded; activity-created and destroy-view callbacks are ignored. The listener must implement
 * LiveTickerTabListener, or userInput throws ClassCastException.
 */
package de.tormetra.rnv.ui.fragmenthandler;

import android.os.Bundle;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.object.FragmentHandler;
import de.tormetra.rnv.ui.listener.NewsListListener;

public class LiveTickerFragmentHandler extends FragmentHandler implements NewsListListener {

	public interface LiveTickerTabListener extends TabListener {
	}

	public LiveTickerFragmentHandler(BaseFragment.BaseListener listener) {
		super(listener);
	}

	@Override
	public void onFragmentActivityCreated(BaseFragment fragment, Bundle savedInstanceState) {

	}

	@Override
	public void onDestroyView(BaseFragment fragment) {

	}

	@Override
	public void userInput(BaseFragment fragment) {
		((LiveTickerTabListener) mListener).userInput();
	}

	@Override
	public void onResume(BaseFragment fragment) {
		mListener.onResume(fragment);
	}
}

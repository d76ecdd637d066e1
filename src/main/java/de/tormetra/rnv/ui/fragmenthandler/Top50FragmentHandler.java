/*
 * Links the favourites screen to its tab. Departure time and journey requests are not opened here
 * but forwarded with their Bundle to the tab listener's openDepartureTimeFromTop50 and
 * openJourneyFromTop50. The listener must implement Top50TabListener, or these calls throw
 * ClassCastException.
 */
package de.tormetra.rnv.ui.fragmenthandler;

import android.os.Bundle;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.object.FragmentHandler;
import de.tormetra.rnv.ui.fragment.top50.Favorites;

public class Top50FragmentHandler extends FragmentHandler implements Favorites.Top50Listener {

	public interface Top50TabListener extends TabListener {
		void openDepartureTimeFromTop50(Bundle extras);
		void openJourneyFromTop50(Bundle extras);
	}

	public Top50FragmentHandler(BaseFragment.BaseListener listener) {
		super(listener);
	}

	@Override
	public void onFragmentActivityCreated(BaseFragment fragment, Bundle savedInstanceState) {
		((Top50TabListener)mListener).onFragmentActivityCreated(fragment, savedInstanceState);
	}

	@Override
	public void onDestroyView(BaseFragment fragment) {

	}

	@Override
	public void userInput(BaseFragment fragment) {
		((Top50TabListener)mListener).userInput();
	}

	/**
	 * The screen's openDepartureTimes reaches the tab under a different name; the Bundle passes
	 * through unchanged.
	 */
	@Override
	public void openDepartureTimes(Bundle extras) {
		((Top50TabListener)mListener).openDepartureTimeFromTop50(extras);
	}

	@Override
	public void onResume(BaseFragment fragment) {
		mListener.onResume(fragment);
	}

	@Override
	public void openJourney(Bundle extras) {
		((Top50TabListener)mListener).openJourneyFromTop50(extras);
	}
}

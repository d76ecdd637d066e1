package de.tormetra.rnv.ui.fragment.service;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;

/**
 * Shows the terms of use (AGB) inside the service tab, with the same text as the AGB screen.
 */
public class AGBFragment extends RNVBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_agb, container, false);
	}

	/**
	 * The text is set after super because the fragment's view must already exist for the lookup.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		setCustomTitle(getString(R.string.text_agb));
		super.onActivityCreated(savedInstanceState);

		((TextView) getView().findViewById(R.id.agb_fragment_text))
				.setText(getString(R.string.agb_text));
	}
}

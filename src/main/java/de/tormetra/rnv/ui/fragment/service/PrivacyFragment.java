/*
 * Displays the privacy text: inflates the privacy layout, sets the title, then renders the HTML
 * string resource into its text view.
 */
package de.tormetra.rnv.ui.fragment.service;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;

public class PrivacyFragment extends RNVBaseFragment {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.privacy, container, false);
	}

	/**
	 * getView() is only available here because onCreateView has already returned the inflated
	 * layout.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		setCustomTitle(getString(R.string.activity_privacy));
		super.onActivityCreated(savedInstanceState);

		((TextView) getView().findViewById(R.id.privacy_text))
				.setText(Html.fromHtml(getString(R.string.text_privacy)));
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}

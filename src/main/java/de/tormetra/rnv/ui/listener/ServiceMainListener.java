package de.tormetra.rnv.ui.listener;

import android.os.Bundle;

import de.ixrolor.baselib.ui.fragments.BaseFragment;

/**
 * Service menu navigation callbacks; only FAQ and ticket types receive a Bundle, the other entries
 * take no arguments.
 */
public interface ServiceMainListener extends BaseFragment.BaseListener {
	/**
	 * open FAQ
	 */
	void openFAQ(Bundle args);

	/**
	 * open ticket types
	 */
	void openTicketTypes(Bundle args);

	/**
	 * open net plan
	 */
	void openNetPlan();

	/**
	 * open tell a friend
	 */
	void openTellAFriend();

	/**
	 * open imprint
	 */
	void openImprint();

	/**
	 * open AGB
	 */
	void openAGB();

	/**
	 * open privacy
	 */
	void openPrivacy();

	/**
	 * Open information about RNV App
	 */
	void openAppInfo();
}

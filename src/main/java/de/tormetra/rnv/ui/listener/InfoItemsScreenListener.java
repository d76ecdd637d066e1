package de.tormetra.rnv.ui.listener;

import android.os.Bundle;

import de.ixrolor.baselib.ui.fragments.BaseFragment;

/**
 * Navigation callbacks for info item screens, each given the item's Bundle.
 */
public interface InfoItemsScreenListener extends BaseFragment.BaseListener{
	/**
	 * open a detail view for the given InfoItem Bundle
	 */
	void openDetails(Bundle args);
	/**
	 * only one info Item: open detail view
	 */
	void openDetailsOnlyOneItem(Bundle args);
}

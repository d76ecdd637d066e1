/*
 * Declares a listener type that adds nothing beyond BaseFragment.BaseListener.
 */
package de.tormetra.rnv.ui.listener;

import de.ixrolor.baselib.ui.fragments.BaseFragment;

public interface NewsListListener extends BaseFragment.BaseListener {

}

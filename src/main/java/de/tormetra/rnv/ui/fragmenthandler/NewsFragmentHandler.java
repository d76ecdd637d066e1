/*
 * Opens news detail and news list screens in the current tab and resets the news back stack on
 * some paths. Fragments are pushed with TabBarActivity.openFragmentInCurrentTab, and the
 * single-item and list paths then call resetBackStackForNews. The listener is cast to both
 * TabBarActivity and NewsTabListener, so it must be a TabBarActivity implementing that interface.
 */
package de.tormetra.rnv.ui.fragmenthandler;

import android.os.Bundle;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.object.FragmentHandler;
import de.tormetra.rnv.ui.TabBarActivity;
import de.tormetra.rnv.ui.fragment.news.NewsDetailFragment;
import de.tormetra.rnv.ui.fragment.news.NewsListFragment;
import de.tormetra.rnv.ui.listener.InfoItemsScreenListener;

public class NewsFragmentHandler extends FragmentHandler implements NewsDetailFragment.NewsDetailListener, InfoItemsScreenListener {

	public interface NewsTabListener extends TabListener {
        void resetBackStackForNews();

    }


	public NewsFragmentHandler(BaseFragment.BaseListener listener) {
		super(listener);
	}

	@Override
	public void onFragmentActivityCreated(BaseFragment fragment, Bundle savedInstanceState) {
		((NewsTabListener)mListener).onFragmentActivityCreated(fragment, savedInstanceState);
	}

	@Override
	public void onDestroyView(BaseFragment fragment) {

	}

	@Override
	public void userInput(BaseFragment fragment) {
		((NewsTabListener)mListener).userInput();
	}

	@Override
	public void onResume(BaseFragment fragment) {
		mListener.onResume(fragment);
	}

	@Override
	public void openDetails(Bundle extras) {
		NewsDetailFragment fragment = new NewsDetailFragment();
		fragment.setArguments(extras);
		((TabBarActivity)mListener).openFragmentInCurrentTab(fragment);
	}

	/**
	 * Unlike openDetails, this path also resets the news back stack, and it does so only after the
	 * detail fragment has been opened.
	 */
	@Override
	public void openDetailsOnlyOneItem(Bundle data){
		NewsDetailFragment detailFragment = new NewsDetailFragment();
		detailFragment.setArguments(data);
		((TabBarActivity)mListener).openFragmentInCurrentTab(detailFragment);
		((NewsTabListener)mListener).resetBackStackForNews();
	}

	/**
	 * The list fragment gets a fresh Bundle rather than caller extras: info_item is fixed to
	 * "news" and info_title holds the given title. The back stack reset follows the open call.
	 */
	@Override
	public void openNewsList(String title) {
		NewsListFragment fragment = new NewsListFragment();
		Bundle extras = new Bundle();
		extras.putString("info_item", "news");
		extras.putString("info_title", title);
		fragment.setArguments(extras);
		((TabBarActivity) mListener).openFragmentInCurrentTab(fragment);
		((NewsTabListener)mListener).resetBackStackForNews();
	}
}

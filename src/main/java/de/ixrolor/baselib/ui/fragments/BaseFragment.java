/*
 * Support-library Fragment base that logs each lifecycle step and reports creation, view
 * destruction, resume and user input to a BaseListener. The listener is bound in onAttach. When
 * the arguments carry a FragmentIdentifier list, it comes from the activity acting as
 * FragmentListenerProxy; otherwise the host activity itself is the listener. Every later callback
 * relies on that binding. Helper methods show or hide views and set text inside the fragment's
 * view, and an isVisibleToUser flag is stored for callers.
 */
package de.ixrolor.baselib.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.tormetra.tafdroid.Log;
import de.tormetra.tafdroid.ui.ViewTools;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class BaseFragment extends Fragment {

	/**
	 * Set in onAttach. onActivityCreated, onDestroyView, onResume and notifyListenerAboutUserInput
	 * dereference it, so none of them may run before attach.
	 */
	protected BaseListener mListener;

	/**
	 * Defaults to false and is only changed through setIsVisibleToUser.
	 */
	private Boolean isVisibleToUser = false;

	public interface BaseListener {
		void onFragmentActivityCreated(BaseFragment fragment, Bundle savedInstanceState);

		void onDestroyView(BaseFragment fragment);

		void onResume(BaseFragment fragment);

		void userInput(BaseFragment fragment);
	}

	public interface FragmentListenerProxy {
		BaseListener getListener(BaseFragment fragment, ArrayList<String> identifier);
	}

	/**
	 * Empty hook for subclasses; the base class never calls it.
	 */
	public void refresh() {
	};

	@Override
	public void onAttach(Activity activity) {
		Log.d("BaseFragment", "onAttach: " + this);
		super.onAttach(activity);

		// Verify that the host activity implements the callback interface
		Bundle args = getArguments();
		// A fragment created with a FragmentIdentifier argument gets its listener from the proxy,
		// keyed by that identifier list; otherwise the activity is the listener. A host that
		// implements neither interface makes attach throw ClassCastException.
		if (args != null && args.containsKey("FragmentIdentifier")) {
			if (!(activity instanceof FragmentListenerProxy)) {
				throw new ClassCastException(activity.toString() + " must implement BaseFragment.FragmentListenerProxy");
			}
			// Let the host provide the listener for this fragment
			mListener = ((FragmentListenerProxy) activity).getListener(this, args.getStringArrayList("FragmentIdentifier"));
		}
		else {
			if (!(activity instanceof BaseListener)) {
				throw new ClassCastException(activity.toString() + " must implement BaseFragment.BaseListener");
			}
			mListener = (BaseListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("BaseFragment", "onCreate: " + this + " savedInstanceState=" + savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("BaseFragment", "onCreateView" + this);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d("BaseFragment", "onActivityCreated: " + this);
		// The listener is notified before super.onActivityCreated runs. On API levels below 11, it
		// is also notified before the view's drawable state is refreshed.
		mListener.onFragmentActivityCreated(this, savedInstanceState);
		if (Build.VERSION.SDK_INT < 11) {
			ViewTools.setViewGroupDrawableStateChanged((ViewGroup) getView());
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		Log.d("BaseFragment", "onDestroyView: " + this);
		mListener.onDestroyView(this);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		Log.d("BaseFragment", "onDetach: " + this);
		super.onDetach();
		try {
			// Sets the support Fragment's private mChildFragmentManager field to null by
			// reflection after super.onDetach. If the library has no field by that name, detach
			// fails with a RuntimeException.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		}
		catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	public void onPause() {
		Log.d("BaseFragment", "onPause: " + this);
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d("BaseFragment", "onResume: " + this);
		// The listener hears about the resume before super.onResume runs.
		mListener.onResume(this);
		super.onResume();
	}

	@Override
	public void onStart() {
		Log.d("BaseFragment", "onStart: " + this);
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.d("BaseFragment", "onStop: " + this);
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.d("BaseFragment", "onViewCreated: " + this);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		Log.d("BaseFragment", "onDestroy: " + this);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BaseFragment", "onActivityResult: " + this);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("BaseFragment", "onSaveInstanceState: " + this);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d("BaseFragment", "onCreateOptionsMenu: " + this);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	protected void finalize() throws Throwable {
		Log.d("BaseFragment", "finalize: " + this);
		super.finalize();
	}

	@Override
	public void setHasOptionsMenu(boolean hasMenu) {
		Log.d("BaseFragment", "setHasOptionsMenu: " + this + " (" + hasMenu + ")");
		super.setHasOptionsMenu(hasMenu);
	}

	public void notifyListenerAboutUserInput() {
		mListener.userInput(this);
	}

	/**
	 * Needs a created view, because getView() is not null-checked; id 0 or an id absent from the
	 * layout is skipped without error.
	 */
	protected void showView(int id) {
		if (id != 0 && getView().findViewById(id) != null) getView().findViewById(id).setVisibility(View.VISIBLE);
	}

	protected void hideView(int id) {
		if (id != 0 && getView().findViewById(id) != null) getView().findViewById(id).setVisibility(View.GONE);
	}

	/**
	 * Unlike showTextView, nothing is checked here: the id must exist in the view and name a
	 * TextView, or this throws.
	 */
	protected void showNoEntries(int id, String text) {
		TextView noEntriesTV = (TextView) getView().findViewById(id);
		noEntriesTV.setText(text);
		noEntriesTV.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Null or empty text shows an empty toast; an attached activity is needed for the context.
	 */
	protected void showToastMessage(String msg) {
		Toast toast = Toast.makeText(getActivity().getApplicationContext(), TextUtils.isEmpty(msg) ? "" : msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Does nothing when the view or the id is missing; null text becomes an empty string.
	 */
	protected void showTextView(int viewId, String text) {
		if (getView() != null && getView().findViewById(viewId) != null) {
			TextView textView = (TextView) getView().findViewById(viewId);
			textView.setText(TextUtils.isEmpty(text) ? "" : text);
			textView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same as the overload above, but searches the given view, which must be non-null.
	 */
	protected void showTextView(View v, int viewId, String text) {
		if (v.findViewById(viewId) != null) {
			TextView textView = (TextView) v.findViewById(viewId);
			textView.setText(TextUtils.isEmpty(text) ? "" : text);
			textView.setVisibility(View.VISIBLE);
		}
	}

	public BaseListener getBaseListener() {
		return mListener;
	}

	public Boolean getIsVisibleToUser() {
		return isVisibleToUser;
	}

	public void setIsVisibleToUser(Boolean isVisibleToUser) {
		this.isVisibleToUser = isVisibleToUser;
	}
}

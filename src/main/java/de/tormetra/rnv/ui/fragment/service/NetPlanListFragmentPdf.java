/*
 * Shows the list of net plans from the server with thumbnails and lets the user download a plan's
 * PDF into the external Download folder, or open one already there. NetPlanListLoader fetches the
 * list, then ThumbNailLoader fills the LRU thumbnail cache, and its completion calls
 * showNetPlanItems to bind the list. When the request did not end with status 200,
 * showNetPlanItems falls back to the plans recorded under "availableNetplans" in shared
 * preferences, with thumbnails read from private files. A row tap runs MapLoaderTask, whose
 * success records the plan through saveToFile and opens it through showDetails; a downloaded row
 * opens directly. onPause and onDestroyView cancel and clear all three tasks.
 */
package de.tormetra.rnv.ui.fragment.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.NetPlan;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.util.ui.RNVBaseServerTask;
import de.tormetra.tafdroid.AsyncUtil;
import de.tormetra.tafdroid.BitmapHelper;
import de.tormetra.tafdroid.Log;
import de.tormetra.tafdroid.ui.CustomDialogBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class NetPlanListFragmentPdf extends RNVBaseFragment {

	/**
	 * Kept after it finishes so a later startRequest can reuse its items instead of fetching
	 * again; onPause clears it, so the next resume fetches anew.
	 */
	private NetPlanListLoader mServerTask = null;

	private ArrayList<NetPlan> mNetPlanItems = null;
	/**
	 * Maps element id to thumbnail. The background ThumbNailLoader writes to it and the adapter
	 * reads from it; it is replaced on every thumbnail load and in the offline fallback.
	 */
	protected LruCache<String, Bitmap> mThumbnailCache;

	private ThumbNailLoader mThumbnailLoaderTask = null;
	private MapLoaderTask mMapLoaderTask = null;

	/**
	 * Shown while loading and hidden in showNetPlanItems, which in turn reveals mainGUI.
	 */
	private View progressDialog = null;
	private View mainGUI = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.netplan_list, container, false);
		progressDialog = view.findViewById(R.id.progress_dialog);
		mainGUI = view.findViewById(R.id.main_gui);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mServerTask != null) {
			mServerTask.cancel(true);
			mServerTask = null;
		}
		if (mThumbnailLoaderTask != null) {
			mThumbnailLoaderTask.cancel(true);
			mThumbnailLoaderTask = null;
		}
		if (mMapLoaderTask != null) {
			mMapLoaderTask.cancel(true);
			mMapLoaderTask = null;
		}
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		setCustomTitle(getString(R.string.activity_netplans));
		super.onActivityCreated(savedInstanceState);
		// Needs the views from onCreateView and an attached activity, both available here.
		startRequest();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onActivityCreated already started a request; if that task is still running, startRequest
		// leaves it alone.
		if (getIsVisibleToUser()) {
			startRequest();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// we don't need the results anymore
		if (mServerTask != null) {
			mServerTask.cancel(true);
			mServerTask = null;
		}
		if (mThumbnailLoaderTask != null) {
			mThumbnailLoaderTask.cancel(true);
			mThumbnailLoaderTask = null;
		}
		if (mMapLoaderTask != null) {
			mMapLoaderTask.cancel(true);
			mMapLoaderTask = null;
		}
	}

	/**
	 * Three cases: no task starts a fetch, a finished task reuses its items, and a running task is
	 * left alone because its onPostExecute continues the chain. The thumbnail size is a third of
	 * the screen width, e.g. 1080 px gives 360.
	 */
	private void startRequest() {
		progressDialog.setVisibility(View.VISIBLE);
		hideView(de.ixrolor.baselib.R.id.no_entries);
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		if (mServerTask == null) {
			mServerTask = new NetPlanListLoader(this,
					metrics.widthPixels / 3);

			AsyncUtil.execute(mServerTask);
		} else if (mServerTask.getStatus() == AsyncTask.Status.FINISHED) {
			mNetPlanItems = mServerTask.mNetPlanItems;
			startThumbnailLoaderTask();
		}

	}

	/**
	 * Reconciles the offline record with the new server list, matching plans by
	 * getFileNameFromUrl. Recorded plans missing from the new list lose their PDF and thumbnail
	 * file; records whose PDF no longer exists are dropped without touching files. The parameter
	 * shadows the field of the same name.
	 */
	private void checkNetPlanList(ArrayList<NetPlan> mNetPlanItems) {

		// Compare items
		// Delete not anymore needed if there are any
		// Get shared preferences
		SharedPreferences prefs = getActivity().getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE);

		// The "[]" default yields an empty list; a JSON parse failure leaves storedNetPlans null
		// and nothing is pruned or rewritten.
		String availablePlans = prefs.getString("availableNetplans", "[]");

		// get previously stored items
		ArrayList<NetPlan> storedNetPlans = null;
		try {
			storedNetPlans = RESTUtil.getNetPlanItems(new JSONArray(
					availablePlans));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (storedNetPlans != null && storedNetPlans.size() > 0) {
			ArrayList<String> newFileNames = new ArrayList<String>();

			for (NetPlan tmpNetPlan : mNetPlanItems) {
				newFileNames.add(getFileNameFromUrl(tmpNetPlan));
			}

			ListIterator<NetPlan> iterator = storedNetPlans.listIterator();
			while (iterator.hasNext()) {
				NetPlan tmp = iterator.next();
				// No longer in list?
				// Then delete file and remove item
				String fileName = getFileNameFromUrl(tmp);
				// Matching on file name means a plan whose map URL changes its last segment counts
				// as removed and its old files are deleted.
				if (!newFileNames.contains(fileName)) {
					boolean filesDeleted = false;
					String filePath = Environment.getExternalStorageDirectory()
							+ "/Download/" + fileName;

					File file = new File(filePath);
					if (file != null) {
						filesDeleted = file.delete();
					}
					file = new File(getActivity().getFilesDir(),
							getThumbnailFileNameFromUrl(tmp));
					if (file != null) {
						filesDeleted = file.delete();
					}
					iterator.remove();

					if (filesDeleted) {
						Log.i("NetPlan",
								(getFileNameFromUrl(tmp) + "and "
										+ getThumbnailFileNameFromUrl(tmp) + " deleted"));
					} else {
						Log.i("NetPlan", "Error deleting files.");
					}
				}
			}
			
			// A second pass drops records whose PDF was removed from the Download folder by other
			// means.
			if(storedNetPlans.size() > 0){
				
				iterator = storedNetPlans.listIterator();
				while(iterator.hasNext()){
					NetPlan tmp = iterator.next();
					// Netplan item left in list. Check if pdf exists.
					String fileName = getFileNameFromUrl(tmp);
					String filePath = Environment.getExternalStorageDirectory()
							+ "/Download/" + fileName;
					
					File file = new File(filePath);
					if (!file.exists()){
						// Remove from storedNetplan list
						iterator.remove();
					}
				}
			}

			// fill in changes

			// JSONArray with saved NetPlan items
			JSONArray jsonArray = new JSONArray();
			// The rebuilt record replaces the stored one; commit writes synchronously before the
			// list is shown.
			for (NetPlan tmpNetPlan : storedNetPlans) {
				jsonArray.put(tmpNetPlan.getJSON());
			}

			// fill in new JSONArray to shared preferences
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("availableNetplans", jsonArray.toString());
			editor.commit();
		}
	}

	/**
	 * getMemoryClass is in megabytes, so 64 gives 1024*1024*64/8 = 8,388,608 bytes of cache. A
	 * previous loader is cancelled so only one fills the new cache. Null items, as after a failed
	 * request, skip loading and go straight to showNetPlanItems, which handles the offline and
	 * error paths.
	 */
	private void startThumbnailLoaderTask() {
		if (mThumbnailCache != null && mThumbnailCache.size() > 0) {
			mThumbnailCache.evictAll();
		}

		final int memClass = ((ActivityManager) getActivity().getSystemService(
				Context.ACTIVITY_SERVICE)).getMemoryClass();

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = 1024 * 1024 * memClass / 8;

		mThumbnailCache = createThumbnailCache(cacheSize);

		if (mThumbnailLoaderTask != null) {
			mThumbnailLoaderTask.cancel(true);
			mThumbnailLoaderTask = null;
		}

		if (mNetPlanItems != null) {
			mThumbnailLoaderTask = new ThumbNailLoader(this, mNetPlanItems);

			AsyncUtil.execute(mThumbnailLoaderTask);
		} else {
			showNetPlanItems();
		}
	}

	/**
	 * sizeOf counts bytes, so the cache limit is in bytes: a 360x240 bitmap with 1440 bytes per
	 * row costs 345,600. The method is static so the anonymous subclass holds no reference to the
	 * fragment.
	 */
	private static LruCache<String, Bitmap> createThumbnailCache(int cacheSize) {
		return new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	private void showNetPlanItems() {
		progressDialog.setVisibility(View.GONE);
		mainGUI.setVisibility(View.VISIBLE);
		// if > 0 save items
		if (mNetPlanItems != null && mNetPlanItems.size() > 0) {
			checkNetPlanList(mNetPlanItems);
		}

		// No task or status 200 takes the online path; an empty online list binds nothing and
		// shows no message.
		if (mServerTask == null //
				|| mServerTask.getServerRequest().getRequestStatus() == 200) {
			if (mNetPlanItems != null && mNetPlanItems.size() > 0) {
				ListView list_items = (ListView) getView().findViewById(
						R.id.list_netplan_items);

				NetPlanItemsAdapter adapter = new NetPlanItemsAdapter(
						getActivity(), R.id.list_netplan_items, mNetPlanItems);
				list_items.setAdapter(adapter);

				list_items.setCacheColorHint(0);
			}
		} else {

			// Offline fallback: shows a notice dialog, builds a fresh cache and reads each
			// recorded plan's thumbnail from private storage; a missing thumbnail file is only
			// logged and that row shows no image.
			SharedPreferences prefs = getActivity().getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE);
			String availablePlans = prefs.getString("availableNetplans", "[]");
			try {
				ArrayList<NetPlan> storedNetPlans = RESTUtil
						.getNetPlanItems(new JSONArray(availablePlans));
				if (storedNetPlans != null && storedNetPlans.size() > 0) {
					CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(
							getActivity(),
							getActivity().getString(
									R.string.text_netplan_show_offline));
					customDialogBuilder.showDialog();

					final int memClass = ((ActivityManager) getActivity()
							.getSystemService(Context.ACTIVITY_SERVICE))
							.getMemoryClass();

					// Use 1/8th of the available memory for this memory cache.
					final int cacheSize = 1024 * 1024 * memClass / 8;

					mThumbnailCache = createThumbnailCache(cacheSize);

					for (int i = 0; i < storedNetPlans.size(); i++) {
						FileInputStream inStream = null;
						try {
							inStream = getActivity().openFileInput(
									getThumbnailFileNameFromUrl(storedNetPlans
											.get(i)));
							Bitmap bitmap = BitmapFactory.decodeStream(inStream);
							mThumbnailCache.put(storedNetPlans.get(i)
									.getElementId(), bitmap);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} finally {
							if (inStream != null) {
								try {
									inStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}

					ListView list_items = (ListView) getView().findViewById(
							R.id.list_netplan_items);

					NetPlanItemsAdapter adapter = new NetPlanItemsAdapter(
							getActivity(), R.id.list_netplan_items,
							storedNetPlans);
					list_items.setAdapter(adapter);

					list_items.setCacheColorHint(0);
				} else {
					// mServerTask is not null here, because a null task takes the online branch.
					String errorMessage = mServerTask.getErrorMessage();
					if (errorMessage == null) {
						errorMessage = getString(R.string.msg_server_problem);
					}

					showNoEntries(de.ixrolor.baselib.R.id.no_entries,
							errorMessage);
				}

			} catch (JSONException e) {
				String errorMessage = mServerTask.getErrorMessage();
				if (errorMessage == null) {
					errorMessage = getString(R.string.msg_server_problem);
				}

				showNoEntries(de.ixrolor.baselib.R.id.no_entries, errorMessage);
			}

		}
	}

	/**
	 * loadingIndex is the position of the row being downloaded, or -1 when none is; MapLoaderTask
	 * sets it before the download and resets it afterwards.
	 */
	private class NetPlanItemsAdapter extends ArrayAdapter<NetPlan> {

		private int loadingIndex = -1;

		public NetPlanItemsAdapter(Context context, int textViewResourceId,
				ArrayList<NetPlan> items) {
			super(context, textViewResourceId, items);
		}

		protected void setLoadingIndex(int index) {
			loadingIndex = index;
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listrow_netplan, null);
			}

			final NetPlan tmpNetPlanItem = getItem(position);

			TextView name = (TextView) v.findViewById(R.id.row_map_name);
			TextView valid = (TextView) v.findViewById(R.id.row_map_valid);
			TextView creator = (TextView) v
					.findViewById(R.id.row_map_creator);

			ImageView thumbnail = (ImageView) v
					.findViewById(R.id.row_map_thumbnail);

			final ImageView downloadStatus = (ImageView) v
					.findViewById(R.id.row_map_download_status);

			name.setText(tmpNetPlanItem.getName());
			valid.setText(tmpNetPlanItem.getValid());
			creator.setText(tmpNetPlanItem.getAuthor());

			// A cache miss returns null and clears any image left on a recycled row.
			thumbnail.setImageBitmap(mThumbnailCache.get(tmpNetPlanItem
					.getElementId()));

			final String fileName = getFileNameFromUrl(tmpNetPlanItem);
			if (isOfflineAvailable(fileName)) {
				downloadStatus.setImageDrawable(getActivity()
						.getResources().getDrawable(
								R.drawable.download_complete));
				downloadStatus.setVisibility(View.VISIBLE);
				// Keeps the spinner on the row that is loading even once its file exists.
				if (loadingIndex != position) {
					v.findViewById(R.id.row_map_progress).setVisibility(
							View.GONE);
				}
				// Every bind of a downloaded row rewrites its thumbnail and makes sure the plan is
				// recorded offline. A null thumbnail leaves the stored thumbnail file untouched.
				saveToFile(null, null, tmpNetPlanItem,
						mThumbnailCache.get(tmpNetPlanItem.getElementId()));
			} else {
				if (loadingIndex == position) {
					v.findViewById(R.id.row_map_progress).setVisibility(
							View.VISIBLE);

					downloadStatus.setImageDrawable(getActivity()
							.getResources()
							.getDrawable(R.drawable.download));
					downloadStatus.setVisibility(View.VISIBLE);
				} else {
					downloadStatus.setVisibility(View.GONE);
					v.findViewById(R.id.row_map_progress).setVisibility(
							View.GONE);
				}
			}

			// While a download runs, rows get no new listener and are not re-enabled, so further
			// taps are ignored until loadingIndex returns to -1 and the list redraws.
			if (loadingIndex == -1) {
				v.setEnabled(true);
				final NetPlanItemsAdapter itemsAdapter = this;
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						v.setEnabled(false);
						NetPlanListFragmentPdf.this.getView().setEnabled(false);
						if (!isOfflineAvailable(fileName)) {
							startMapLoaderTask(tmpNetPlanItem,
									itemsAdapter, position,
									mThumbnailCache.get(tmpNetPlanItem
											.getElementId()));
						} else {
							showDetails(tmpNetPlanItem);
						}
					}
				});
			}

			return v;
		}

	}

	/**
	 * Downloads each thumbnail one after another in the background; failed loads leave no cache
	 * entry, and the list is shown once all have been tried.
	 */
	static class ThumbNailLoader extends RNVBaseServerTask {
		private ArrayList<NetPlan> netPlanItems;

		public ThumbNailLoader(RNVBaseFragment fragment,
				ArrayList<NetPlan> items) {
			super(fragment);
			netPlanItems = items;
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (NetPlan item : netPlanItems) {
				Bitmap tmpBitMap = BitmapHelper.loadBitmapFromURL(item
						.getThumbNailUrl());
				if (tmpBitMap != null) {
					((NetPlanListFragmentPdf) fragment).mThumbnailCache.put(
							item.getElementId(), tmpBitMap);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			((NetPlanListFragmentPdf) fragment).showNetPlanItems();
		}

	}

	/**
	 * onPreExecute marks the row and computes the target file name, doInBackground downloads the
	 * map URL to that name and sets success, and onPostExecute records and opens the plan or shows
	 * an error toast.
	 */
	static class MapLoaderTask extends RNVBaseServerTask {

		private Bitmap mapImage;

		private int loadingIndex = -1;
		private NetPlan netPlan;
		private NetPlanItemsAdapter adapter;
		private boolean success = false;
		private String imageName;
		private Bitmap thumbNail;

		public MapLoaderTask(RNVBaseFragment fragment, NetPlan netPlan,
				NetPlanItemsAdapter adapter, int loadingIndex, Bitmap thumbNail) {
			super(fragment);
			this.netPlan = netPlan;
			this.adapter = adapter;
			this.loadingIndex = loadingIndex;
			this.thumbNail = thumbNail;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			adapter.setLoadingIndex(loadingIndex);
			imageName = ((NetPlanListFragmentPdf) fragment)
					.getFileNameFromUrl(netPlan);

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mapImage != null) {
				mapImage.recycle();
				mapImage = null;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				success = BitmapHelper.downloadFile((getActivity()), netPlan
						.getMapUrl(), imageName);

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				// Set here so onPostExecute shows the out-of-memory text instead of the generic
				// failure text.
				errorMessage = fragment.getActivity().getString(
						R.string.text_netplan_load_oom);

				if (mapImage != null) {
					mapImage.recycle();
					mapImage = null;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (success) {

				((NetPlanListFragmentPdf) fragment).saveToFile(mapImage,
						imageName, netPlan, thumbNail);
				((NetPlanListFragmentPdf) fragment).showDetails(netPlan);
			} else {
				// TextUtils.isEmpty treats null and "" alike, so either falls back to the
				// load-failure text.
				errorMessage = TextUtils.isEmpty(errorMessage) ? fragment
						.getActivity()
						.getString(R.string.text_netplan_load_fail)
						: errorMessage;
				Toast.makeText(fragment.getActivity(), errorMessage,
						Toast.LENGTH_LONG).show();
			}

			// Runs for both outcomes, so rows become clickable again after a failure too.
			adapter.setLoadingIndex(-1);
		}
	}

	/**
	 * Fetches the plan list for the given thumbnail size into serverRequest, which
	 * showNetPlanItems later checks for status 200, and parses its JSON array. The items stay on
	 * the task so startRequest can reuse them once it has finished.
	 */
	static class NetPlanListLoader extends RNVBaseServerTask {

		private ArrayList<NetPlan> mNetPlanItems = null;
		private int thumbnailSize;

		public NetPlanListLoader(NetPlanListFragmentPdf f, int thumbnailSize) {
			super(f);
			this.thumbnailSize = thumbnailSize;
		}

		@Override
		protected Void doInBackground(Void... params) {
			serverRequest = RESTUtil.getNetPlanItems(thumbnailSize);

			mNetPlanItems = RESTUtil.getNetPlanItems(serverRequest
					.getResponseAsJSONArray());

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			((NetPlanListFragmentPdf) fragment).mNetPlanItems = mNetPlanItems;
			((NetPlanListFragmentPdf) fragment).startThumbnailLoaderTask();
		}
	}

	/**
	 * Passes only the file name inside the Download folder; the base listener must implement
	 * NetPlanPdfOverviewListener, or the cast throws ClassCastException.
	 */
	private void showDetails(NetPlan tmpNetPlanItem) {
		String imageName = getFileNameFromUrl(tmpNetPlanItem);
		((NetPlanPdfOverviewListener) getBaseListener()).onNetPlanSelected(
				getActivity(), imageName);
	}

	/**
	 * Only one download runs at a time; starting another cancels the previous task.
	 */
	private void startMapLoaderTask(NetPlan tmpNetPlanItem,
			NetPlanItemsAdapter adapter, int position, Bitmap thumbnail) {
		if (mMapLoaderTask != null) {
			mMapLoaderTask.cancel(true);
			mMapLoaderTask = null;
		}

		mMapLoaderTask = new MapLoaderTask(this, tmpNetPlanItem, adapter,
				position, thumbnail);
		AsyncUtil.execute(mMapLoaderTask);
	}

	/**
	 * Stores the thumbnail of the net plan and records the net plan as
	 * available offline.
	 * 
	 * @param bitmap
	 *            unused
	 * @param path
	 *            unused
	 * @param netPlan
	 *            the net plan to store
	 * @param thumbNail
	 *            the thumbnail to write
	 * @return True on success, false otherwise.
	 */
	private boolean saveToFile(Bitmap bitmap, String path, NetPlan netPlan,
			Bitmap thumbNail) {
		// Writes the thumbnail as a JPEG at quality 100 into private storage, then appends the
		// plan's JSON to the offline record unless an entry with the same element id exists, which
		// returns true without rewriting. Any caught exception, including a NullPointerException,
		// is logged and gives false.
		try {
			// Thumbnail
			String thumbNailFileName = getThumbnailFileNameFromUrl(netPlan);

			if (thumbNail != null) {
				FileOutputStream outStream = getActivity().openFileOutput(
						thumbNailFileName, Context.MODE_PRIVATE);
				thumbNail.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

				outStream.flush();
				outStream.close();
			}
			// Save in shared_prefs
			SharedPreferences prefs = getActivity().getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE);
			String availablePlans = prefs.getString("availableNetplans", "[]");

			JSONArray jsonArray = new JSONArray(availablePlans);
			ArrayList<NetPlan> availableNetPlans = RESTUtil
					.getNetPlanItems(jsonArray);

			if (!CollectionUtils.isEmpty(availableNetPlans)) {
				for (NetPlan availableNetPlan : availableNetPlans) {
					if (StringUtils.equals(availableNetPlan.getElementId(),
							netPlan.getElementId())) {
						return true;
					}
				}
			}

			jsonArray.put(netPlan.getJSON());
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("availableNetplans", jsonArray.toString());
			edit.commit();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True only when the path exists, is a regular file and is readable; this is the same Download
	 * path checkNetPlanList prunes.
	 */
	private boolean isOfflineAvailable(String imageName) {
		String filePath = Environment.getExternalStorageDirectory()
				+ "/Download/" + imageName;

		File pdf = new File(filePath);
		boolean exitsFile = pdf.exists();
		boolean isFileNotADirectory = pdf.isFile();
		boolean isFileReadable = pdf.canRead();
		return exitsFile && isFileNotADirectory && isFileReadable;
	}

	/**
	 * Element id and last URL path segment are joined with no separator: id "12" with path
	 * "/plans/net.pdf" gives "12net.pdf". A URL without a path segment gives "12null".
	 */
	private String getFileNameFromUrl(NetPlan tmpNetPlanItem) {
		Uri uri = Uri.parse(tmpNetPlanItem.getMapUrl());

		return tmpNetPlanItem.getElementId() + uri.getLastPathSegment();
	}

	/**
	 * For example "thumb_12net.pdf", although the file holds JPEG data.
	 */
	private String getThumbnailFileNameFromUrl(NetPlan tmpNetPlanItem) {
		return "thumb_" + getFileNameFromUrl(tmpNetPlanItem);
	}

	/**
	 * The host receives the downloaded file's name inside the external Download folder.
	 */
	public interface NetPlanPdfOverviewListener extends BaseFragment.BaseListener {
		public void onNetPlanSelected(Activity activity, String imageName);
	}

}

package de.tormetra.rnv.server;

import android.graphics.Bitmap;

import de.tormetra.rnv.DIObjectTree;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.util.ui.RNVBaseServerTask;
import de.tormetra.tafdroid.BitmapHelper;

/**
 * Task Klasse für Download der Image URLs
 * 
 */
public class ImageLoaderTask extends RNVBaseServerTask {

	String url;
	Bitmap bitmap;

	/**
	 * ImageLoaderTask Konstruktor. 
	 * @param fragment 
	 * @param url
	 *            URL des Bildes
	 */
	public ImageLoaderTask(RNVBaseFragment fragment, String url) {
		super(fragment);
		this.url = url;
	}

	@Override
	protected Void doInBackground(Void... params) {
		this.bitmap = BitmapHelper.loadBitmapFromURL(url);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// This runs on the UI thread after the download, so event bus subscribers receive the
		// bitmap there. They receive it by its Bitmap type.
		// A failed download gives no bitmap, and Otto refuses to post null.
		if (bitmap != null) {
			DIObjectTree.getInstance().provideEventBus().post(bitmap);
		}
	}
}

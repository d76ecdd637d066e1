/*
 * Base fragment for the scout report screens. It loads the selectable messages for its SCOUT_TYPE
 * and a server timestamp in background tasks, lets the user pick a station, a line and a message
 * from filterable dialogs, attaches a camera or gallery photo, and hands everything to a mail
 * chooser. Subclasses own the form and receive each choice through the abstract setters and change
 * callbacks. Lifecycle order matters: onActivityCreated loads the preferences that the picture
 * pickers write to, onStart launches the tasks, onPause cancels them, clears time and frees the
 * preview bitmap, and onResume redraws the picture through refresh. The station dialog sets
 * selectedStationId, which the line dialog uses to limit the lines offered for punctuality and
 * information reports.
 */
package de.tormetra.rnv.ui.fragment.scout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.tormetra.rnv.R;
import de.tormetra.rnv.object.Line;
import de.tormetra.rnv.object.ScoutMessage;
import de.tormetra.rnv.object.ScoutSubMessage;
import de.tormetra.rnv.ui.adapter.LineListAdapter;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.util.RealPathUtil;
import de.tormetra.rnv.util.db.LineDBHelper;
import de.tormetra.rnv.util.db.StationDBHelper;
import de.tormetra.rnv.util.ui.RNVBaseServerTask;
import de.tormetra.tafdroid.AsyncUtil;
import de.tormetra.tafdroid.BitmapHelper;
import de.tormetra.tafdroid.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Abstract class with common base functionality for all scout fragments
 * 
 */
public abstract class ScoutBaseFragment extends RNVBaseFragment implements
	View.OnKeyListener
{
	/**
	 * Report categories. OTHER is the only one for which onStart loads no message list.
	 */
	public static enum SCOUT_TYPE
	{
		VEHICLE, STOP, PUNCTUALITY, INFORMATION, OTHER
	}

	/**
	 * Loads the message list for one type off the main thread and hands it to the fragment, where
	 * the message dialog later shows it.
	 */
	static class MessageTask extends RNVBaseServerTask
	{
		ArrayList<ScoutMessage> messages = null;
		SCOUT_TYPE type;

		public MessageTask(ScoutBaseFragment fragment, SCOUT_TYPE type)
		{
			super(fragment);
			this.type = type;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// The request object is kept in serverRequest, a field of the base task, before its
			// JSON array body is parsed into messages.
			serverRequest = RESTUtil.getScoutMessages(type);
			messages = RESTUtil.getScoutMessages(serverRequest
				.getResponseAsJSONArray());
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Results are pushed into the fragment here on the main thread, where view changes are
			// allowed. A null or empty list shows the no-entries view with the base task's
			// errorMessage instead of the buttons.
			super.onPostExecute(result);
			((ScoutBaseFragment) fragment).messages = messages;
			((ScoutBaseFragment) fragment).hideView(R.id.progress_container);
			if (messages != null && messages.size() != 0)
			{
				((ScoutBaseFragment) fragment).showView(R.id.scout_button_wrapper);
			}
			else
			{
				((ScoutBaseFragment) fragment).showNoEntries(
					de.ixrolor.baselib.R.id.no_entries, errorMessage);
			}
		}

	}

	/**
	 * Fetches the server clock so the report time does not rely on the device clock. The result
	 * returns to the fragment through taskFinished.
	 */
	static class ServerTimeTask extends RNVBaseServerTask
	{
		String serverTime = null;

		public ServerTimeTask(ScoutBaseFragment fragment)
		{
			super(fragment);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			((ScoutBaseFragment) fragment).taskFinished(serverTime);
		}

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            // Only the fragment's current task may report back. onStart cancels an older task and
            // installs a new one, so without this check the late cancellation of the old task
            // would null out serverTimeTask while the new one is still running.
            if (((ScoutBaseFragment) fragment).serverTimeTask == this)
                ((ScoutBaseFragment) fragment).taskFinished(null);
        }

        @Override
		protected Void doInBackground(Void... params)
		{
			status = false;
			// A non-200 status leaves serverTime null, so taskFinished keeps the device time that
			// is already shown.
			serverRequest = RESTUtil.getServerTime(5000);
			if (serverRequest.getRequestStatus() == 200)
			{
				// The body is trimmed because taskFinished parses it with Long.parseLong, which
				// rejects surrounding whitespace or a trailing newline.
				serverTime = serverRequest.getResponse().trim();
			}
			else
			{
				Log.i("ScoutBaseFragmnet",
					"failed to get server time, status = "
						+ serverRequest.getRequestStatus());
			}

			return null;
		}

	}

	/**
	 * Formatted report time. Null means it still has to be fetched; onPause resets it to null so
	 * the next onStart fetches it again.
	 */
	protected String time = null;
	/** background task fetching the server time **/
	protected ServerTimeTask serverTimeTask = null;
	/**
	 * Id of the station picked in the station dialog. It is empty until then and is passed to the
	 * line query.
	 */
	protected String selectedStationId = "";
	/**
	 * Messages delivered by MessageTask. This stays null until that task finishes.
	 */
	protected ArrayList<ScoutMessage> messages;
	protected MessageTask messageTask;
	protected SCOUT_TYPE type;

	/**
	 * Set in onActivityCreated: true when the fragment is rebuilt from a picker result, false
	 * otherwise.
	 */
	protected boolean restoreFromPrefs = false;
	/**
	 * Target file the camera app writes into, kept so onActivityResult can show it.
	 */
	protected Uri fileUri = null;
	/**
	 * Image that is shown and attached to the mail. It is null while no picture is chosen.
	 */
	protected Uri finalPictureUri = null;
	/**
	 * Preview bitmap in memory. purgeImage recycles it and sets it to null.
	 */
	protected Bitmap image = null;
	protected SharedPreferences mPrefs;

	/**
	 * One shared formatter serves both the device time shown first and the server time that
	 * replaces it.
	 */
	@SuppressLint("SimpleDateFormat")
	protected static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat(
		"dd.MM.yyy HH:mm");

	static
	{
		TIME_FORMATTER.setTimeZone(TimeZone.getDefault());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	public void onStart()
	{
		super.onStart();
		// Runs only when no time is held yet. The device time is shown at once and a server
		// request runs to replace it. Any running request is cancelled first, so only one can
		// deliver a result.
		if (time == null)
		{
			this.setTime(TIME_FORMATTER.format(new Date()));
			if (serverTimeTask != null)
				serverTimeTask.cancel(true);
			serverTimeTask = new ServerTimeTask(this);
			AsyncUtil.execute(serverTimeTask);
		}

		// A new message load starts on each onStart. onPause cancels and drops the previous one.
		if (type != SCOUT_TYPE.OTHER)
		{
			messageTask = new MessageTask(this, type);
			AsyncUtil.execute(messageTask);
		}

	}

	public void onDestroyView()
	{
		super.onDestroyView();
		if (serverTimeTask != null)
			serverTimeTask.cancel(true);
	}

	/**
	 * Turns the server value, read as seconds since the epoch, into the display format; for
	 * example "90" becomes 90000 ms after the epoch. On null or an unparsable string, the device
	 * time set in onStart stays. After either outcome the field is cleared so onStart can start a
	 * new request.
	 */
	private void taskFinished(String serverTime)
	{
		if (serverTime != null)
		{
			try
			{
				Date date = new Date(Long.parseLong(serverTime) * 1000L);
				time = TIME_FORMATTER.format(date);
				this.setTime(TIME_FORMATTER.format(date));
			}
			catch (NumberFormatException e)
			{
				Log.e("ScoutBaseFragmnet", "Failed to parse time string from server: "+serverTime);
			}
		}
		serverTimeTask = null;
	}

	protected String getDefaultForMailBody(String parameter)
	{
		// Null or empty values become "-" so the mail body has no blank fields.
		return TextUtils.isEmpty(parameter) ? "-" : parameter;
	}

    /**
     * Launches the camera with a fresh file in the public DCIM folder; the millisecond timestamp
     * in the name gives each shot its own file. The request code is 1100 plus ten times
     * scoutFragment plus 0. For example, 2 gives 1120, which onActivityResult reads as hundreds 11
     * and last digit 0 for the camera. This decoding holds only for scoutFragment 0 to 9.
     */
    public void pickImageFromCamera(int scoutFragment)
	{
		// The old preview is freed before another one can be loaded.
		purgeImage();

		Intent takePictureIntent = new Intent(
			MediaStore.ACTION_IMAGE_CAPTURE);

		File pictureFile = new File(
			Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
			"IMG_" + System.currentTimeMillis() + ".jpg");
		fileUri = Uri.fromFile(pictureFile);

		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		// The previous choice is dropped, so a cancelled capture leaves no picture attached.
		finalPictureUri = null;

		// The target URI is committed before the camera starts. onActivityCreated reads it back
		// from scout.prefs when its arguments carry a request code ending in 0.
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString("pictureUri", fileUri.toString());
		edit.commit();

		// Lets the subclass save its form before another activity takes over.
		storeContentsToPrefs();

		int requestCode = (scoutFragment) * 10 + 1100 + 0;
		startActivityForResult(takePictureIntent, requestCode);
	}

	/**
	 * Hook for subclasses to save their form fields before a picker starts. It is empty here and
	 * paired with restoreContentFromPrefs.
	 */
	protected void storeContentsToPrefs()
	{

	}

	/**
	 * Opens a chooser for any image; the request code ends in 1, so scoutFragment 2 gives 1121.
	 * The chosen URI is not stored in preferences here; onActivityCreated takes it from the
	 * pictureUri argument instead.
	 */
	public void pickImageFromGallery(int scoutFragment)
	{
		purgeImage();

		Intent takePictureIntent = new Intent();
		takePictureIntent.setType("image/*");
		takePictureIntent.setAction(Intent.ACTION_GET_CONTENT);
		finalPictureUri = null;
		storeContentsToPrefs();

		int requestCode = (scoutFragment) * 10 + 1100 + 1;

		startActivityForResult(
			Intent.createChooser(takePictureIntent,
				getString(R.string.scout_choose_from_gallery)), requestCode);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		final SharedPreferences pref = getActivity().getSharedPreferences(
			"rnv_prefs", Context.MODE_PRIVATE);
		// The hint is shown until the user confirms it. Only the OK button sets scoutHint, so a
		// dialog dismissed any other way appears again next time.
		boolean hintShown = pref.getBoolean("scoutHint", false);
		if (!hintShown)
		{
			final AlertDialog alertDialog = new AlertDialog.Builder(
				getActivity()).create();

			alertDialog.setMessage(getActivity().getString(
				R.string.msg_scout_hint));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getActivity().getString(R.string.text_ok),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						SharedPreferences.Editor edit = pref.edit();
						edit.putBoolean("scoutHint", true);
						edit.commit();
					}
				});
			alertDialog.show();
		}

		// This must be set before the picker and restore code run, since both read or write it.
		mPrefs = getActivity().getSharedPreferences("scout.prefs",
			Context.MODE_PRIVATE);

		Bundle arguments = getArguments();
		// A requestCode argument marks a fragment rebuilt from a picker result. A last digit of 0
		// takes the camera file URI saved in preferences; any other digit takes the pictureUri
		// argument. The subclass then restores its form from preferences.
		if (arguments != null && arguments.containsKey("requestCode"))
		{
			String pictureUri;

			int requestCode = arguments.getInt("requestCode");

			if (requestCode % 10 == 0)
			{
				pictureUri = mPrefs.getString("pictureUri", null);
			}
			else
			{
				pictureUri = arguments.getString("pictureUri");
			}

			if (pictureUri != null)
			{
				finalPictureUri = Uri.parse(pictureUri);
				showImage(finalPictureUri);
			}

			restoreFromPrefs = true;
			restoreContentFromPrefs();
		}
		else
		{
			restoreFromPrefs = false;
		}
	}

	/**
	 * Hook for subclasses to refill their form after a picker. It is empty here.
	 */
	protected void restoreContentFromPrefs()
	{

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A result code of 0 is Activity.RESULT_CANCELED, so a cancelled picker changes nothing.
		if (resultCode == 0)
			return;

		// Request codes built by the picker methods fall between 1100 and 1199. Any other code
		// only shows the loading error.
		if (requestCode / 100 == 11)
		{
			if (requestCode % 10 == 0)
			{
				if (resultCode == Activity.RESULT_OK)
				{

					try
					{
						purgeImage();

						// The camera has written into fileUri, so that file is shown and becomes
						// the picture to send.
						showImage(fileUri);
						finalPictureUri = fileUri;

					}
					catch (Exception e)
					{
						Toast.makeText(getActivity(),
							getString(R.string.scout_error_loading_picture),
							Toast.LENGTH_SHORT).show();
					}
				}
			}
			else if (requestCode % 10 == 1)
			{
				if (resultCode == Activity.RESULT_OK)
				{
					try
					{
						purgeImage();

						// The content URI from the gallery is turned into a file path because
						// showImage and createSmallBitmap read the picture by path. Any exception
						// in this block shows a toast instead.
						String filePath = RealPathUtil
							.getRealPathFromURISomeWay(getActivity(),
								data.getData());
						finalPictureUri = Uri.parse("file://" + filePath);
						showImage(finalPictureUri);

					}
					catch (Exception e)
					{
						e.printStackTrace();
						Toast.makeText(getActivity(),
							getString(R.string.scout_error_loading_picture),
							Toast.LENGTH_SHORT).show();
					}
				}

			}
		}
		else
			Toast.makeText(getActivity(),
				getString(R.string.scout_error_loading_picture),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Redraws the chosen picture, which onPause freed. onResume calls this when the fragment is
	 * visible to the user.
	 */
	@Override
	public void refresh()
	{
		super.refresh();
		if (finalPictureUri != null)
			showImage(finalPictureUri);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Both tasks are cancelled so no result reaches a paused fragment, and time is cleared so
		// onStart fetches it again.
		if (serverTimeTask != null)
			serverTimeTask.cancel(true);
		time = null;
		if (messageTask != null)
		{
			messageTask.cancel(true);
			messageTask = null;
		}

		// The preview bitmap is recycled to free memory. refresh decodes it again from
		// finalPictureUri.
		purgeImage();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (getIsVisibleToUser())
		{
			refresh();
		}
	}

	/**
	 * Decodes in two passes: first only the bounds to get the aspect ratio, then a subsampled
	 * bitmap about a third of the screen wide. For example, a 3000x4000 picture on a 1080 px wide
	 * screen gives a factor of 1.333, so the request is 360x480. An OutOfMemoryError is caught and
	 * answered with the restart dialog, leaving the preview unchanged.
	 */
	protected void showImage(Uri finalPictureUri)
	{
		try
		{
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(finalPictureUri.getPath(), options);

			float h = options.outHeight;
			float w = options.outWidth;
			float factor = h / w;

			DisplayMetrics displaymetrics = new DisplayMetrics();

			getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
			image = decodeSampledBitmapFromResource(finalPictureUri.getPath(),
				(int) (displaymetrics.widthPixels / 3),
				Math.round(displaymetrics.widthPixels / 3f * factor));

			((ImageView) getView().findViewById(R.id.image_preview))
				.setImageBitmap(image);

			getView().findViewById(R.id.message_photo_preview_wrapper)
				.setVisibility(View.VISIBLE);

			imageSet(true);
		}
		catch (OutOfMemoryError e)
		{
			showRestartDialog(false);
			Log.e("Scout", "Could not restore image "
				+ "because out of memory", e);
		}
	}

	protected void purgeImage()
	{
		// Does nothing when no bitmap is held. The ImageView is cleared before recycle so it does
		// not draw a recycled bitmap, and the subclass is then told the image is gone.
		if (image != null)
		{
			((ImageView) getView().findViewById(R.id.image_preview))
				.setImageDrawable(null);

			getView().findViewById(R.id.message_photo_preview_wrapper)
				.setVisibility(View.GONE);

			image.recycle();
			image = null;

			imageSet(false);
		}
	}

	/**
	 * Method for converting a image in the sd-card to a small one with reduced
	 * size and quality
	 * 
	 * @param originalUri
	 *            Uri of the original image that should be converted
	 * @return Uri to the new image on the sd-card
	 * @throws IOException
	 */
	public Uri createSmallBitmap(Uri originalUri)
		throws IOException
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(originalUri.getPath(), options);

		int h = options.outHeight;
		int w = options.outWidth;

		File originalFile = new File(originalUri.getPath());
		long originalSize = originalFile.length();
		// Files up to 1,024,000 bytes are returned unchanged. Larger ones get both sides scaled by
		// the square root of the size ratio, so the pixel count shrinks by that ratio. For
		// example, 4,096,000 bytes gives a ratio of 0.25 and a root of 0.5, so 4000x3000 asks for
		// 2000x1500.
		if (originalSize > 1024 * 1000)
		{
			double faktor = 1024d * 1000d / Double.valueOf(originalSize);
			double srqrtFaktor = Math.sqrt(faktor);
			w = Double.valueOf(w * srqrtFaktor).intValue();
			h = Double.valueOf(h * srqrtFaktor).intValue();

			options.inJustDecodeBounds = false;
			// The sample size from BitmapHelper is set on the same options, so the decode below
			// reads a reduced bitmap rather than the full picture.
			options.inSampleSize = BitmapHelper.calculateInSampleSize(options,
				w, h);

			Bitmap resizedFile = null;

			FileOutputStream out = null;
			Uri sourceUri = originalUri;
			try
			{

				resizedFile = BitmapFactory.decodeFile(originalUri.getPath(),
					options);

				// The new name puts "_small" before the extension, so IMG_5.jpg becomes
				// IMG_5_small.jpg. StringUtils.replace changes every occurrence of the
				// dot-plus-extension text in the URI string.
				String path = StringUtils.replace(originalUri.toString(), "."
					+ FilenameUtils.getExtension(originalUri.toString()),
					"_small" + "."
						+ FilenameUtils.getExtension(originalUri.toString()));
				if (!StringUtils.isEmpty(path))
					originalUri = Uri.parse(path);

				out = new FileOutputStream(originalUri.getPath());
				// The copy is written as JPEG at quality 90, whatever the source format.
				resizedFile.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// On failure the original file is returned and sent instead of a reduced copy.
				originalUri = sourceUri;
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
				originalUri = sourceUri;
				showRestartDialog(false);
			}
			finally
			{
				// The bitmap is recycled in every outcome. Flushing or closing the stream can
				// still throw IOException to the caller.
				if (resizedFile != null)
				{
					resizedFile.recycle();
				}
				if (out != null)
				{
					out.flush();
					out.close();
				}
			}
		}
		return originalUri;
	}

	public static Bitmap decodeSampledBitmapFromResource(String uri,
		int reqWidth, int reqHeight)
	{
		// A collection is requested first so memory from freed bitmaps can be reclaimed before the
		// new allocation.
		System.gc();

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(uri, options);

		// Calculate inSampleSize
		options.inSampleSize = BitmapHelper.calculateInSampleSize(options,
			reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(uri, options);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Returning true consumes the back key for views using this listener; other keys pass on.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	/**
	 * Method that indicates if the user has inserted stuff that would be lost
	 * if this would be called.
	 * 
	 * @return If user input occurred
	 */
	public abstract boolean userInputOccured();

	/**
	 * checks if the station was changed by the user input
	 * 
	 * @param int_user
	 *            true if the station was changed by the user
	 */
	protected abstract void stationChanged(Boolean int_user);

	/**
	 * checks if the line was changed by the user input
	 * 
	 * @param int_user
	 *            true if the line was changed by the user
	 */
	protected abstract void lineChanged(Boolean int_user);

	/**
	 * checks if the message was changed by the user input
	 * 
	 */
	protected abstract void messageChanged(Boolean int_user);

	/**
	 * Method for hooking into result of the time fetcher
	 * 
	 * @param time
	 *            String representation of a timestamp
	 */
	protected abstract void setTime(String time);

	/**
	 * Method for hooking into result of a station selection
	 * 
	 * @param station
	 *            String representation of the selected station
	 */
	protected abstract void setStation(String station);

	/**
	 * Method for hooking into result of a line selection
	 * 
	 * @param line
	 *            String representation of the selected line
	 */
	protected abstract void setLine(String line);

	/**
	 * Method for hooking into result of a message selection
	 * 
	 * @param message
	 *            String representation of the selected message
	 */
	protected abstract void setMessage(String message);

	/**
	 * Method for hooking into result of a image selection
	 * 
	 * @param isSet
	 *            Boolean represeting if an image was set
	 */
	protected abstract void imageSet(Boolean isSet);

	/**
	 * Method building the send mail intent and opening it via an
	 * application chooser.
	 * 
	 * @param text
	 *            content (mail body)
	 * @param subject
	 *            mail subject
	 */
	protected void sendMail(String text, String subject)
	{
		try
		{
			final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);

			// Only a reduced copy is attached. If createSmallBitmap throws IOException, the catch
			// below prints it and no chooser opens.
			if (finalPictureUri != null)
				emailIntent.putExtra(Intent.EXTRA_STREAM,
					createSmallBitmap(finalPictureUri));
			emailIntent.putExtra(Intent.EXTRA_TEXT, text);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { getString(R.string.scout_address) });
			emailIntent.setType("application/octet-stream");
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(Intent.createChooser(emailIntent,
				getString(R.string.scout_send_mail)));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Lists lines from the local database. For PUNCTUALITY and INFORMATION, it shows only the
	 * lines of selectedStationId, in that query's order, plus an extra "Sonstige" entry. Picking a
	 * line passes its id to setLine, calls lineChanged(true) and closes the dialog.
	 */
	public void openLineSelectionDialog()
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
			getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogView = inflater.inflate(
			de.ixrolor.baselib.R.layout.item_filter, null);

		dialogBuilder.setView(dialogView);

		final AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.setTitle(getString(R.string.msg_choose_line));

		final List<String> lines = new LineDBHelper(getActivity())
			.getStationLines(selectedStationId, "");

		List<Line> manyLines = new LineDBHelper(getActivity())
			.getLineList("");

		if (type == SCOUT_TYPE.PUNCTUALITY || type == SCOUT_TYPE.INFORMATION)
		{

			manyLines = getLinesToStationline(manyLines, lines);

			Line other = new Line();
			other.setID("Sonstige");
			other.setLineType("SONSTIGE");
			manyLines.add(other);
		}
		final LineListAdapter adapter = new LineListAdapter(getActivity()
			.getApplicationContext(), manyLines);
		final ListView list_items;
		list_items = (ListView) dialogView
			.findViewById(R.id.lv_list_items);

		list_items.setAdapter(adapter);
		list_items.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id)
			{
				setLine(((Line) adapter.getItem(pos)).getID());
				lineChanged(true);
				alertDialog.dismiss();
			}

		});

		EditText et_filter;
		et_filter = (EditText) dialogView.findViewById(R.id.et_filter);
		et_filter.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
				int count)
			{
				// Each text change queries the database again with the typed text and replaces the
				// adapter's list.
				String filterStr = s.toString();
				List<Line> filteredLines;
				List<String> lineNames = new LineDBHelper(getActivity())
					.getStationLines(selectedStationId, filterStr);

				filteredLines = new LineDBHelper(getActivity())
					.getLineList(filterStr);

				if (type == SCOUT_TYPE.PUNCTUALITY
					|| type == SCOUT_TYPE.INFORMATION)
				{

					filteredLines = getLinesToStationline(filteredLines,
						lineNames);
				}
				// Set the filtered line
				adapter.setLines(filteredLines);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
		alertDialog.show();

	}

	/**
	 * Maps line names to Line objects in the order of lineNames. Names with no match are logged
	 * and skipped, and a repeated name yields the same Line twice.
	 */
	private List<Line> getLinesToStationline(List<Line> manyLines,
		List<String> lineNames)
	{
		List<Line> lineToStationLines = new ArrayList<Line>();

		for (String linename : lineNames)
		{
			Line line = findLine(linename, manyLines);
			if (line != null)
				lineToStationLines.add(line);
			else
				Log.e("FindLine", "Line " + linename + "does not exits!");
		}

		return lineToStationLines;
	}

	/**
	 * Linear search that returns the first Line whose id equals the name, or null.
	 * StringUtils.equals also copes with null ids.
	 */
	private Line findLine(String linename, List<Line> manyLines)
	{
		for (Line line : manyLines)
		{
			if (StringUtils.equals(line.getID(), linename))
				return line;
		}

		return null;
	}

	/**
	 * Each station row is a String array: index 0 is the id and index 1 the shown name. On
	 * selection, the name goes to setStation and the id to selectedStationId before stationChanged
	 * runs, so the subclass already sees the new id.
	 */
	public void openStationSelectionDialog()
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
			getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogView = inflater.inflate(
			de.ixrolor.baselib.R.layout.item_filter, null);
		dialogBuilder.setView(dialogView);

		final AlertDialog alertDialog = dialogBuilder.create();

		alertDialog.setTitle(getString(R.string.msg_choose_station));

		final ArrayList<String[]> stations = new StationDBHelper(getActivity()
			.getApplicationContext()).getStationList("", null, null);

		final StationAdapter adapter = new StationAdapter(getActivity(),
			stations);

		final ListView list_items;
		list_items = (ListView) dialogView.findViewById(R.id.lv_list_items);
		list_items.requestFocus();
		list_items.setAdapter(adapter);
		list_items.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id)
			{
				String stationname = ((String[]) adapter.getItem(pos))[1];
				String stationId = ((String[]) adapter.getItem(pos))[0];
				setStation(stationname);
				selectedStationId = stationId;
				stationChanged(true);
				alertDialog.dismiss();
			}
		});

		EditText et_filter;
		et_filter = (EditText) dialogView.findViewById(R.id.et_filter);
		et_filter.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
				int count)
			{
				String filterStr = s.toString();

				// setStations only swaps the list, so notifyDataSetChanged is needed for the
				// ListView to show it.
				ArrayList<String[]> stationListFiltered = new StationDBHelper(
					getActivity()).getStationList(filterStr, null, null);
				adapter.setStations(stationListFiltered);
				adapter.notifyDataSetChanged();				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		list_items.requestFocus();
		alertDialog.show();
	}

	/**
	 * Shows the messages loaded by MessageTask as expandable groups. The adapter closes the dialog
	 * itself once a message is chosen.
	 */
	public void openMessageSelectionDialog()
	{

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
			getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogView = inflater.inflate(
			de.ixrolor.baselib.R.layout.item_expandable_filter, null, false);
		dialogBuilder.setView(dialogView);

		final AlertDialog alertDialog = dialogBuilder.create();

		alertDialog.setTitle(getString(R.string.msg_choose_message));

		final ExpandableListView list_items;
		list_items = (ExpandableListView) dialogView
			.findViewById(R.id.lv_list_items);

		final MessageListAdapter adapter = new MessageListAdapter(this,
			messages, alertDialog, list_items);

		list_items.requestFocus();
		list_items.setAdapter(adapter);
		list_items.requestFocus();
		alertDialog.show();
	}

	/**
	 * Plain list adapter over station rows that shows only index 1, the name.
	 */
	protected static class StationAdapter extends BaseAdapter
	{
		Context ctx;
		ArrayList<String[]> stations;

		public StationAdapter(Context ctx, ArrayList<String[]> stations)
		{
			super();
			this.ctx = ctx;
			this.stations = stations;
		}

		public int getCount()
		{
			return stations.size();
		}

		public Object getItem(int pos)
		{
			return stations.get(pos);
		}

		@Override
		public long getItemId(int pos)
		{
			// Every id is 0; the click handler works with the position instead.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// create a new TextView for each item referenced by the Adapter
			if (convertView == null)
				convertView = LayoutInflater.from(ctx).inflate(R.layout.item,
					parent, false);
			// Rows reuse convertView. The image is hidden because station rows carry only text.
			TextView tv = (TextView) convertView.findViewById(R.id.title);
			ImageView iv = (ImageView) convertView.findViewById(R.id.image);
			iv.setVisibility(View.GONE);

			tv.setText(((String[]) getItem(position))[1]);

			return convertView;
		}

		public void setStations(ArrayList<String[]> stationListFiltered)
		{
			stations = stationListFiltered;
		}
	}

	/**
	 * Two-level adapter: each ScoutMessage is a group and its sub messages are the children. A
	 * group without children is chosen directly, while a group with children only opens or closes.
	 */
	static class MessageListAdapter extends BaseExpandableListAdapter
	{
		private ScoutBaseFragment fragment;
		private final ArrayList<ScoutMessage> messages;
		private AlertDialog dialog;
		/**
		 * Kept so a group row's click handler can expand or collapse its own group.
		 */
		ExpandableListView listView;

		public MessageListAdapter(ScoutBaseFragment fragment,
			ArrayList<ScoutMessage> messages, AlertDialog dialog,
			ExpandableListView listView)
		{
			this.fragment = fragment;
			this.messages = messages;
			this.dialog = dialog;
			this.listView = listView;
		}

		@Override
		public Object getChild(int groupPosition, int childPosititon)
		{
			return messages.get(groupPosition).getSubMessages()
				.get(childPosititon);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent)
		{
			// A child row is a plain TextView. A click sends its title to setMessage, calls
			// messageChanged(true) and closes the dialog.
			final ScoutSubMessage subMessage = (ScoutSubMessage) messages
				.get(groupPosition).getSubMessages().get(childPosition);
			if (convertView == null)
				convertView = LayoutInflater.from(fragment.getActivity())
					.inflate(R.layout.message_item, parent, false);
			TextView tv = (TextView) convertView;
			tv.setText(subMessage.getTitle());
			convertView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					fragment.setMessage(subMessage.getTitle());
					fragment.messageChanged(true);
					dialog.dismiss();
				}
			});
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return messages.get(groupPosition).getSubMessages().size();
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return messages.get(groupPosition);
		}

		@Override
		public int getGroupCount()
		{
			// messages must be non-null here; it is the list MessageTask stored in the fragment.
			return messages.size();
		}

		@Override
		public void onGroupCollapsed(int groupPosition)
		{
			super.onGroupCollapsed(groupPosition);
		}

		@Override
		public void onGroupExpanded(int groupPosition)
		{
			super.onGroupExpanded(groupPosition);

		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return 0;
		}

		@Override
		public View getGroupView(final int groupPosition,
			final boolean isExpanded, View convertView, ViewGroup parent)
		{
			ScoutMessage messageGroup = messages.get(groupPosition);
			final ScoutMessage message = messageGroup;
			if (convertView == null)
				convertView = LayoutInflater.from(fragment.getActivity())
					.inflate(2130903114, parent, false);
			TextView mTitle = (TextView) convertView.findViewById(2131624172);
			mTitle.setText(messageGroup.getTitle());
			ImageView mImage = (ImageView) convertView
				.findViewById(de.ixrolor.baselib.R.id.image);
			// The arrow points up when expanded and down when collapsed. Resource 0 removes the
			// background for groups with no children.
			mImage
				.setBackgroundResource(message.getSubMessages().size() > 0 ? isExpanded ? R.drawable.arrow_top
					: R.drawable.arrow_bttm
					: 0);
			convertView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// A group without sub messages is itself the choice. Otherwise the click
					// toggles the group based on the isExpanded value from when this row was
					// bound.
					if (message.getSubMessages().size() == 0)
					{
						fragment.setMessage(message.getTitle());
						fragment.messageChanged(true);
						dialog.dismiss();
					}
					else
					{
						if (isExpanded)
							listView.collapseGroup(groupPosition);
						else
							listView.expandGroup(groupPosition);
					}
				}
			});
			return convertView;
		}

		@Override
		public boolean hasStableIds()
		{
			// Returns false because every id is 0, so ids cannot tell rows apart.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

	}
}

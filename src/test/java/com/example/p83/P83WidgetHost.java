package com.example.p83;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import de.tormetra.rnv.AppHost;
import standin.graphql.GraphQLServer;

/**
 * The launcher's and the system's side of the p83 widgets under Robolectric: installs the providers
 * the manifest declares (from their appwidget-provider XML), adds a widget with a size and sends its
 * first update (a widget with a configure activity gets that activity's intent instead), and serves
 * each widget's list as the system's RemoteViewsAdapter does: the factory from the list service,
 * onDataSetChanged when bound and again on each notifyAppWidgetViewDataChanged for the list, rows
 * from getViewAt, a tap through the row's fill-in intent on the provider's template. Tests register
 * {@link Notify} as a shadow.
 */
public final class P83WidgetHost {
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";
	private static final Map<Integer, Rows> lists = new HashMap<>();
	private static int nextId = 1;
	private static GraphQLServer graphql;
	private static ActivityController<? extends Activity> search;

	private P83WidgetHost() {
	}

	/** Starts the GraphQL and token stand-in (once) and points the p83 settings at it. */
	public static synchronized GraphQLServer startGraphQL() throws IOException {
		if (graphql == null) {
			graphql = GraphQLServer.start(0);
		}
		System.setProperty("p83.graphqlUrl", graphql.url() + "/graphql");
		System.setProperty("p83.tokenUrl", graphql.url() + "/tenant/oauth2/token");
		return graphql;
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static AppWidgetManager manager() {
		return AppWidgetManager.getInstance(app());
	}

	/** Adds a widget of the provider, maxHeight dp tall; returns its id. */
	public static int add(Class<? extends AppWidgetProvider> provider, int maxHeight) throws Exception {
		if (manager().getInstalledProviders().isEmpty()) {
			install();
		}
		int id = nextId++;
		manager().bindAppWidgetIdIfAllowed(id, new ComponentName(app(), provider), options(maxHeight));
		if (manager().getAppWidgetInfo(id).configure == null) {
			deliver(id, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		}
		return id;
	}

	/**
	 * The user resizes the widget to maxHeight dp; its provider hears of it and refreshes the list.
	 * The refresh the factory asks for next may already come while the broadcast is delivered, so
	 * {@link #refreshed} counts from before it.
	 */
	public static void resize(int id, int maxHeight) throws Exception {
		Rows rows = lists.get(id);
		int before = rows.refreshes;
		manager().updateAppWidgetOptions(id, options(maxHeight));
		deliver(id, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options(maxHeight)));
		rows.resized = before + 1;
	}

	private static Bundle options(int maxHeight) {
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
		return options;
	}

	/** The system's broadcast to the widget's provider, delivered to that receiver alone. */
	private static void deliver(int id, Intent intent) throws Exception {
		ComponentName provider = manager().getAppWidgetInfo(id).provider;
		((AppWidgetProvider) Class.forName(provider.getClassName()).getDeclaredConstructor().newInstance())
				.onReceive(app(), intent.setComponent(provider));
		AppHost.idleUntil(() -> true, 0);
	}

	private static void install() throws Exception {
		PackageManager pm = app().getPackageManager();
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app().getPackageName());
		for (ResolveInfo receiver : pm.queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
			ActivityInfo ai = receiver.activityInfo;
			XmlResourceParser xml = ai.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
			while (xml.next() != XmlResourceParser.START_TAG) {
				// to appwidget-provider
			}
			AppWidgetProviderInfo info = new AppWidgetProviderInfo();
			info.provider = new ComponentName(ai.packageName, ai.name);
			info.providerInfo = ai;
			String configure = xml.getAttributeValue(ANDROID, "configure");
			info.configure = configure == null ? null : new ComponentName(ai.packageName, configure);
			info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
			shadowOf(manager()).addInstalledProvider(info);
		}
	}

	/** Starts the widget's configure activity as the launcher does. */
	public static Activity configure(int id) {
		return AppHost.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setComponent(manager().getAppWidgetInfo(id).configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
	}

	/** Taps the row of the setup screen; returns the search screen it opens. */
	public static Activity open(Activity setup, int row) {
		setup.findViewById(row).performClick();
		search = Robolectric.buildActivity(SearchActivity.class, shadowOf(setup).getNextStartedActivityForResult().intent).setup();
		return search.get();
	}

	/** The finished search screen goes away and its result goes back to the setup screen. */
	public static void back(Activity setup) {
		Activity finished = search.get();
		if (!finished.isFinishing()) {
			throw new AssertionError("the search screen did not finish");
		}
		search.pause().stop().destroy();
		shadowOf(setup).callOnActivityResult(1, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** The widget as the launcher shows it, its list bound to the list service, laid out w x h px. */
	public static View view(int id, int w, int h) {
		View view = shadowOf(manager()).getViewFor(id);
		ListView list = view.findViewById(R.id.station_list);
		if (!(list.getAdapter() instanceof Rows)) {
			Rows rows = lists.get(id);
			if (rows == null) {
				rows = new Rows(((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent());
				lists.put(id, rows);
			}
			list.setAdapter(rows);
		}
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
		return view;
	}

	/** The widget's list after the next refresh its factory asks for (timeout 20 s). */
	public static ListView refreshed(int id) {
		view(id, 800, 1200);
		Rows rows = lists.get(id);
		int before = rows.resized >= 0 ? rows.resized : rows.refreshes;
		rows.resized = -1;
		AppHost.idleUntil(() -> rows.refreshes > before, 20000);
		return view(id, 800, 1200).findViewById(R.id.station_list);
	}

	/** The texts of each row shown, a line per row. */
	public static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.append(AppHost.texts(list.getChildAt(i)).trim().replace('\n', '|')).append('\n');
		}
		return out.toString();
	}

	/**
	 * Taps the row: a view in it with its own click handling takes the tap, else the list does.
	 * Returns the intent of the activity that starts.
	 */
	public static Intent tap(ListView list, int position) {
		View row = list.getChildAt(position);
		View target = clickable(row);
		if (target != null) {
			target.performClick();
		} else {
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		}
		AppHost.idleUntil(() -> true, 0);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static View clickable(View view) {
		if (view.hasOnClickListeners()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = clickable(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * What MainActivity sends to Dart for the tap, as "channel method(argument)" lines: when the tap
	 * starts it, and when it reaches it already running.
	 */
	public static String[] opened(Intent tap) {
		MainActivity cold = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		ActivityController<MainActivity> warm = Robolectric.buildActivity(MainActivity.class).setup();
		warm.newIntent(tap);
		return new String[] { sent(cold), sent(warm.get()) };
	}

	static String sent(MainActivity main) {
		StringBuilder out = new StringBuilder();
		for (Object[] call : main.P().l().k().sent) {
			out.append(call[0]).append(' ').append(call[1]).append('(').append(call[2]).append(")\n");
		}
		return out.toString();
	}

	/** Writes the widget's rows (text) and picture (PNG, where native graphics runs) under target/start. */
	public static void write(int id, String name) throws IOException {
		File dir = new File(System.getProperty("start.dir", "target/start"));
		dir.mkdirs();
		View view = view(id, 600, 700);
		Files.write(new File(dir, name + ".txt").toPath(), rows(view.findViewById(R.id.station_list)).getBytes(StandardCharsets.UTF_8));
		Bitmap bitmap = Bitmap.createBitmap(600, 700, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}

	/** Lets the list services go, as when the widgets are removed. */
	public static void clear() {
		for (Rows rows : lists.values()) {
			rows.factory.onDestroy();
		}
		lists.clear();
	}

	/** A widget list as RemoteViewsAdapter serves it. */
	static final class Rows extends BaseAdapter {
		final RemoteViewsService.RemoteViewsFactory factory;
		volatile int refreshes;
		int resized = -1; // the count after a resize's own refresh, until refreshed() waits past it

		@SuppressWarnings("unchecked")
		Rows(Intent service) {
			try {
				Class<? extends RemoteViewsService> type = (Class<? extends RemoteViewsService>) Class
						.forName(service.getComponent().getClassName());
				factory = Robolectric.buildService(type, service).create().get().onGetViewFactory(service);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			factory.onCreate();
			factory.onDataSetChanged();
		}

		void refresh() {
			factory.onDataSetChanged();
			refreshes++;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return factory.getCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return factory.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RemoteViews row = factory.getViewAt(position);
			row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
			return row.apply(parent.getContext(), parent);
		}
	}

	/** Delivers notifyAppWidgetViewDataChanged for a widget's list to that list, on the main thread. */
	@Implements(AppWidgetManager.class)
	public static class Notify extends ShadowAppWidgetManager {
		@Implementation
		protected void notifyAppWidgetViewDataChanged(int id, int viewId) {
			notifyAppWidgetViewDataChanged(new int[] { id }, viewId);
		}

		@Implementation
		protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
			for (int id : ids) {
				Rows rows = lists.get(id);
				if (rows != null && viewId == R.id.station_list) {
					new Handler(Looper.getMainLooper()).post(rows::refresh);
				}
			}
		}
	}
}

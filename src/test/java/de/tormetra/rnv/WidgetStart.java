/*
 * Runs a first start and then adds the big and the small transit widget, each through its
 * configure activity. For each widget, add picks a station by filter text and name, then a line,
 * saves, and waits for the widget's content view. The text of every screen it passes and of the
 * finished widget is written, together with a PNG of the widget laid out at 320 dp wide. Both
 * widgets share one app state, so the second is added after the first has loaded.
 */
package de.tormetra.rnv;

import android.app.Activity;
import android.appwidget.AppWidgetProvider;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.tormetra.rnv.widget.WidgetHost;
import de.tormetra.rnv.widget.WidgetProvider;
import de.tormetra.rnv.widget.WidgetProviderSmall;

/**
 * The widget start: after the first-run data load, both transit widgets are added the way a
 * launcher adds them (AppWidgetManager, then the configure activity their provider XML names) and
 * configured; the configuration screens and what each widget shows are written under target/start.
 * Run: mvn -q test -Dtest='*Start'
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetStart {

	@BeforeClass
	public static void backend() throws Exception {
		AppHost.startBackend();
	}

	@Test
	public void start() throws Exception {
		// The station and line lists the configure screens offer come from the data this first-run
		// load stores.
		AppHost.firstRun();
		// Arguments in order: widget info XML, the view that shows loaded content, the filter
		// typed in the station search, the station picked, the line picked, and the output file
		// prefix.
		add(WidgetProvider.class, R.xml.rnv_widget_big_info, R.id.widgetContent, "turm", "Wasserturm", "Linie 5", "widget-big");
		add(WidgetProviderSmall.class, R.xml.rnv_widget_small_info, R.id.id_list, "national", "Nationaltheater", "Linie 60",
				"widget-small");
		System.out.println("widget start: widgets written to target/start");
	}

	private static void add(Class<? extends AppWidgetProvider> provider, int info, int content, String filter, String station,
			String line, String name) throws Exception {
		// The id returned here ties together the configure activity, the load wait and the widget
		// view below.
		int id = WidgetHost.add(provider, info);
		Activity config = WidgetHost.configure(id, info);
		AppHost.writeScreen(config, name + "-1-configure");
		Activity selector = WidgetHost.pick(config, R.id.stationButton);
		WidgetHost.pickStation(config, selector, filter, station);
		AppHost.writeScreen(selector, name + "-2-station");
		Activity lines = WidgetHost.pick(config, R.id.lineButton);
		AppHost.writeScreen(lines, name + "-3-line");
		// The line screen is written before the pick, so the file shows the full list.
		WidgetHost.pickLine(config, lines, line);
		config.findViewById(R.id.saveButton).performClick();
		WidgetHost.fireAlarms();
		// Blocks until the widget's content view (content) has loaded, so the text and image below
		// show data and not an empty layout.
		WidgetHost.loaded(id, content);

		View widget = WidgetHost.view(id);
		File dir = new File(System.getProperty("start.dir", "target/start"));
		dir.mkdirs();
		Files.write(new File(dir, name + ".txt").toPath(), AppHost.texts(widget).getBytes(StandardCharsets.UTF_8));
		// 320 dp in pixels, for example 320 at density 1.0 and 640 at density 2.0.
		int width = (int) (320 * widget.getResources().getDisplayMetrics().density);
		// Width is fixed and height is UNSPECIFIED, so the widget takes exactly the height its
		// content needs.
		widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Without layout, getWidth and getHeight stay 0, and Bitmap.createBitmap throws for a size
		// of zero.
		widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888);
		widget.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}
}

// Stand-in for the Flutter host activity (FlutterActivity, under the short name MainActivity
// extends): it makes an engine and hands it to t(engine) in onCreate.
package Z5;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class i_2 extends Activity {

	private FlutterEngine engine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		engine = new FlutterEngine();
		t(engine);
	}

	/** Configures the engine; subclasses open their channels here. */
	public void t(FlutterEngine flutterEngine) {
	}

	/** The engine, null before onCreate. */
	public FlutterEngine P() {
		return engine;
	}

	/** The activity as the context to start other activities from. */
	public Activity b() {
		return this;
	}
}

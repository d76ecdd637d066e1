// Stand-in for Flutter's engine: l() gives the Dart executor, whose k() gives the messenger that
// method channels send through. With no Dart side, the messenger records what is sent to Dart and
// lets a caller (a test) send a call in.
package io.flutter.embedding.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import k6.j_2;

public class FlutterEngine {

	private final DartExecutor dartExecutor = new DartExecutor();

	public DartExecutor l() {
		return dartExecutor;
	}

	public static class DartExecutor {

		private final Messenger messenger = new Messenger();

		public Messenger k() {
			return messenger;
		}
	}

	public static class Messenger {

		/** Calls sent to Dart, each as {channel, method, arguments}. */
		public final List<Object[]> sent = new ArrayList<>();
		private final Map<String, j_2.Handler> handlers = new HashMap<>();

		public void send(String channel, String method, Object arguments) {
			sent.add(new Object[] { channel, method, arguments });
		}

		public void setHandler(String channel, j_2.Handler handler) {
			handlers.put(channel, handler);
		}

		/** Delivers a call from Dart to the channel's handler; with none it is not implemented. */
		public void dispatch(String channel, String method, Object arguments, j_2.Result result) {
			j_2.Handler handler = handlers.get(channel);
			if (handler == null) {
				result.c();
			} else {
				handler.d(new j_2.Call(method, arguments), result);
			}
		}
	}
}

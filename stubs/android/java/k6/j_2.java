// Stand-in for Flutter's method channel (under the short name MainActivity uses): c(method, args)
// sends a call to Dart, e(handler) takes the calls Dart sends on this channel.
package k6;

import io.flutter.embedding.engine.FlutterEngine;

public class j_2 {

	/** A call from Dart: a is the method, b the arguments. */
	public static class Call {
		public final String a;
		public final Object b;

		public Call(String method, Object arguments) {
			a = method;
			b = arguments;
		}
	}

	/** The reply to a call: a(value) on success, c() when the method is not implemented. */
	public interface Result {
		void a(Object value);

		void c();
	}

	public interface Handler {
		void d(Call call, Result result);
	}

	private final FlutterEngine.Messenger messenger;
	private final String name;

	public j_2(FlutterEngine.Messenger messenger, String name) {
		this.messenger = messenger;
		this.name = name;
	}

	public void c(String method, Object arguments) {
		messenger.send(name, method, arguments);
	}

	public void e(Handler handler) {
		messenger.setHandler(name, handler);
	}
}

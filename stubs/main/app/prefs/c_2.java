/*
 * Stand-in for the licence library's checker and for the licence server (outside code and a
 * server that cannot be had). The server part, Server below, refuses every request whatever it is
 * asked: not licensed (561), no extras. The policy and the callback then decide as written.
 */
package app.prefs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norledor.forscancore.BaseLicenseChecker;

public class c_2 implements Releasable {
	/** Response code of a refusal (not licensed). */
	static final int NOT_LICENSED = 561;
	/** Error code passed to d_2.c when the server's answer cannot be read. */
	static final int ERROR_BAD_ANSWER = 1;

	private final String packageName;
	private final BaseLicenseChecker policy;
	private final Server server = new Server();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private d_2 callback;

	/**
	 * base64PublicKey would verify a granting answer's signature; the server here grants nothing,
	 * so it is not used.
	 */
	public c_2(Context context, BaseLicenseChecker policy, String base64PublicKey) {
		packageName = context.getPackageName();
		this.policy = policy;
	}

	/**
	 * Posts the check to the main looper; the result reaches callback (a d_2) from there.
	 */
	@Override
	public void start(PrefsHelper callback) {
		this.callback = (d_2) callback;
		handler.post(new Runnable() {
			@Override
			public void run() {
				check();
			}
		});
	}

	@Override
	public void release() {
		handler.removeCallbacksAndMessages(null);
		callback = null;
	}

	private void check() {
		PackedValue data;
		int code;
		try {
			data = PackedValue.parse(server.ask(packageName));
			code = Integer.parseInt(data.value);
		} catch (IllegalArgumentException e) {
			callback.c(ERROR_BAD_ANSWER);
			return;
		}

		policy.a(code, data);

		if (policy.b())
			callback.b(code);
		else
			callback.a(code);
	}

	/**
	 * The licence server stand-in. It always refuses.
	 */
	static final class Server {
		/**
		 * Answers in PackedValue's layout "version|flags|key|value|hash|timestamp": key is the
		 * package asked about, value the response code, no hash (unsigned) and no ":extra".
		 */
		String ask(String packageName) {
			return "1|0|" + packageName + "|" + NOT_LICENSED + "||" + System.currentTimeMillis();
		}
	}
}

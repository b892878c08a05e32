/*
 * Routes the app's HTTP requests. post and download go through one static AsyncHttpClient whose
 * sendRequest gives each request a fresh context layered over the shared one. Each of their
 * handlers is wrapped by kept, which holds it in KEPT until its finish message has been handled on
 * the main thread. _post works on its own: it opens an HttpURLConnection, writes a multipart or
 * urlencoded body and blocks until the whole response has been read, so it must not run on the
 * main thread.
 */
package com.vgapp.tripshow.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP calls to the servers: asynchronous ones through one shared AsyncHttpClient (callbacks
 * come on the main thread), and a blocking POST for worker threads.
 */
public class HttpHandler {
	/**
	 * The library (1.4.4) gives every request the client's one HttpContext, where each request
	 * keeps its connection: requests running at once then take each other's connection ("Connection
	 * has been shut down"). Each request gets its own context over the shared one.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected RequestHandle sendRequest(DefaultHttpClient c, HttpContext shared, HttpUriRequest request,
				String contentType, ResponseHandlerInterface handler, Context context) {
			// A BasicHttpContext built on a parent looks up missing attributes in the parent but
			// stores new ones in itself. Per-request values such as the connection therefore stay
			// with their own request.
			return super.sendRequest(c, new BasicHttpContext(shared), request, contentType, handler, context);
		}
	};
	/**
	 * Strong references to handlers whose requests are in flight. The set is synchronized because
	 * add runs on the calling thread and remove runs on the main thread.
	 */
	private static final Set<Object> KEPT = Collections.synchronizedSet(new HashSet<Object>());

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		// The handler is wrapped before the library sees it, so the library only ever holds the
		// proxy.
		client.post(url, params, kept(handler));
	}

	/**
	 * GETs url; the handler gets the body if its content type is an allowed one.
	 */
	public static void download(String url, BinaryHttpResponseHandler handler) {
		// Wrapped in the same way as post; the allowed content types are the ones the given
		// BinaryHttpResponseHandler was built with.
		client.get(url, kept(handler));
	}

	/**
	 * Blocking POST of fields (each sent as its toString()) and files; multipart/form-data when
	 * there are files, form-urlencoded otherwise. Returns the response body. The context is not
	 * used.
	 * 
	 * @throws IOException on a network failure or an HTTP status other than 2xx
	 */
	public static String _post(Context context, String url, Map<String, Object> fields,
			Map<String, File> files) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// 15 s to connect and 60 s for each read, so a stalled server ends the call with an
			// IOException instead of hanging.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			// Output must be enabled before getOutputStream can carry the request body.
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			if (files != null && !files.isEmpty()) {
				// The current time in milliseconds makes the boundary differ from call to call.
				// The body is not scanned for it, so it must not appear inside any part's bytes.
				String boundary = "----TripShow" + System.currentTimeMillis();
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				OutputStream out = conn.getOutputStream();
				if (fields != null) {
					for (Map.Entry<String, Object> field : fields.entrySet()) {
						// Each text part is a boundary line, a Content-Disposition header naming
						// the key, a blank line, the value and a closing CRLF.
						out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
								+ field.getKey() + "\"\r\n\r\n").getBytes("UTF-8"));
						// String.valueOf turns a null value into the text "null".
						out.write(String.valueOf(field.getValue()).getBytes("UTF-8"));
						out.write("\r\n".getBytes("UTF-8"));
					}
				}
				// Files come after all the text fields. Each part carries the file's own name and
				// a generic binary type, and copy streams its bytes in 8 KB chunks instead of
				// loading the file whole.
				for (Map.Entry<String, File> file : files.entrySet()) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
							+ file.getKey() + "\"; filename=\"" + file.getValue().getName()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
							.getBytes("UTF-8"));
					InputStream in = new FileInputStream(file.getValue());
					try {
						copy(in, out);
					} finally {
						// Closed even when copying fails, before the exception leaves the method.
						in.close();
					}
					out.write("\r\n".getBytes("UTF-8"));
				}
				// The final delimiter is the boundary followed by two dashes; it tells the server
				// that the last part has ended.
				out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
				out.close();
			} else {
				StringBuilder body = new StringBuilder();
				if (fields != null) {
					for (Map.Entry<String, Object> field : fields.entrySet()) {
						// Pairs are joined with '&'. For example, the entries a=1 and then b="x y"
						// give a=1&b=x+y, because URLEncoder encodes a space as '+'.
						if (body.length() > 0) {
							body.append('&');
						}
						body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
					}
				}
				// The header is sent even when fields is null or empty, in which case the body is
				// empty.
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			// getResponseCode waits for the status line. Any status outside 200..299, for example
			// 404, becomes an IOException carrying the status and the URL.
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			try {
				copy(in, response);
			} finally {
				in.close();
			}
			// The body is decoded as UTF-8 whatever charset the response declares.
			return response.toString("UTF-8");
		} finally {
			// Runs after success and after every exception, releasing the connection.
			conn.disconnect();
		}
	}

	/**
	 * The library (1.4.4) holds the handler only weakly while its messages wait for the main
	 * thread, so a collected handler would get no callbacks: each is kept until its finish message
	 * has run.
	 */
	private static ResponseHandlerInterface kept(final AsyncHttpResponseHandler handler) {
		// Added before the request starts, so the handler is held from the first callback on.
		KEPT.add(handler);
		return (ResponseHandlerInterface) Proxy.newProxyInstance(HttpHandler.class.getClassLoader(),
				new Class<?>[] { ResponseHandlerInterface.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						try {
							// m is a ResponseHandlerInterface method, which
							// AsyncHttpResponseHandler implements, so the call reaches the
							// handler's own override.
							return m.invoke(handler, args);
						} catch (InvocationTargetException e) {
							// Unwraps the reflection wrapper, so the library sees the exception
							// the handler itself threw.
							throw e.getCause();
						} finally {
							// Removal is posted to the main looper after sendFinishMessage
							// returns. When the handler's messages also go to that looper, the
							// removal runs after the finish message queued just before it, so the
							// handler stays reachable until onFinish.
							if ("sendFinishMessage".equals(m.getName()))
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										KEPT.remove(handler);
									}
								});
						}
					}
				});
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Reads up to 8192 bytes at a time until read returns -1 at the end of the stream. Neither
		// stream is closed here; the callers close them.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}

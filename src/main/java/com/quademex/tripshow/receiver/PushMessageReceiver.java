/*
 * Handles push service broadcasts by switching on the intent action. Plain messages are only
 * logged. A bind result carries a JSON payload whose channel id and push user id are posted by
 * updateToken when a user is logged in. A notification tap opens MainActivity with extras chosen
 * from the notification's custom JSON. mContext is set at the start of each onReceive, and
 * updateToken depends on that.
 */
package com.quademex.tripshow.receiver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vgapp.tripshow.http.HttpHandler;
import com.quademex.tripshow.MainActivity;
import com.quademex.tripshow.common.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends BroadcastReceiver {
	/** TAG to Log */
	public static final String TAG = PushMessageReceiver.class.getSimpleName();

	AlertDialog.Builder builder;
	
	private AppContext mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, ">>> Receive intent: \r\n" + intent);

		// Stored in the field before any branch runs, so that updateToken can read the login uid.
		mContext = (AppContext) context.getApplicationContext();
		
		
		if (intent.getAction().equals(
				"com.baidu.android.pushservice.action.MESSAGE")) {
			// 获取消息内容
			String message = intent.getExtras().getString("message_string");

			Log.i(TAG, "onMessage: " + message);
			Log.d(TAG,
					"EXTRA_EXTRA = "
							+ intent.getStringExtra("extra_extra_custom_content"));

		} else if (intent.getAction().equals(
				"com.baidu.android.pushservice.action.RECEIVE")) {

			String method = intent.getStringExtra("method");
			int result = intent.getIntExtra("error_msg", 0);
			String content = "";
			// The byte payload is decoded with the platform charset and parsed as JSON that must
			// hold response_params with user_id and channel_id; bad JSON or a missing key lands in
			// the catch, and nothing is posted.
			if (intent.getByteArrayExtra("content") != null) {
				content = new String(intent.getByteArrayExtra("content"));
				
				try {
					JSONObject data = new JSONObject(content);
					JSONObject repsone = data.getJSONObject("response_params");
					String userId = repsone.getString("user_id");
					
					// The token is sent with the login uid, so it is only sent while someone is
					// logged in.
					if (mContext.isLogin()) {
						updateToken(repsone.getString("channel_id"), userId);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			Log.d(TAG, "onMessage: method : " + method);
			Log.d(TAG, "onMessage: result : " + result);
			Log.d(TAG, "onMessage: content : " + content);
			
			
		} else if (intent.getAction().equals(
				"com.baidu.android.pushservice.action.notification.CLICK")) {
			Log.d(TAG, "intent=" + intent.toUri(0));
			Log.d(TAG,
					"EXTRA_EXTRA = "
							+ intent.getStringExtra("extra_extra_custom_content"));

			String custom = intent.getStringExtra("extra_extra_custom_content");
			String page = "";
			try {
				// A missing extra becomes "{}", whose getString("page") throws and leaves page
				// empty, which falls to the default branch; page is assigned before "trip" is
				// read, so a missing trip key keeps the page value.
				JSONObject cus = new JSONObject(custom != null ? custom : "{}");
				page = cus.getString("page");
				cus.getString("trip");
			} catch (JSONException e) {

				e.printStackTrace();
			}
			Intent aIntent = new Intent();
			// This flag is needed because the activity is started from the receiver's Context, not
			// from an Activity.
			aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// "like" and "comment" both open menu 4 and differ only by segtype 1 or 0; any other
			// page opens MainActivity without these extras.
			if ("like".equals(page)) {
				aIntent.putExtra("menu", 4);
				aIntent.putExtra("segtype", 1);
				aIntent.setClass(context, MainActivity.class);
			} else if ("comment".equals(page)) {
				aIntent.putExtra("menu", 4);
				aIntent.putExtra("segtype", 0);
				aIntent.setClass(context, MainActivity.class);
			} else {
				aIntent.setClass(context, MainActivity.class);
			}

			String title = intent.getStringExtra("notification_title");
			aIntent.putExtra("notification_title", title);
			String content = intent
					.getStringExtra("notification_content");
			aIntent.putExtra("notification_content", content);

			context.startActivity(aIntent);
		}

	}

	/**
	 * Posts the logged-in uid together with the push channel id and push user id; the response
	 * handler only parses the reply for its SUCCESS field.
	 */
	public void updateToken(String channelId, String userId) {
		String url = "http://app-host.example/android_token.cfc?method=addBaiduToken";
		RequestParams params = new RequestParams();
		params.put("user_id", mContext.getLoginUid());
		params.put("channel_id", channelId);
		params.put("baidu_user_id", userId);

		HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {

				try {
					JSONObject dat = new JSONObject(response);

					dat.getBoolean("SUCCESS");

				} catch (JSONException e) {

				}

			}

			@Override
			public void onFailure(Throwable error, String errorMsg) {

			}

		});
	}

	
	
}

/*
 * Signs a user in: the sign-in button checks the email and password fields, hashes the password,
 * and posts both to the login endpoint. On a successful JSON reply it fills in the shared user
 * object, stores it through AppContext.saveLoginInfo, opens MainActivity and closes this screen.
 * The loading indicator is started on every tap and stopped on every exit path: bad input,
 * success, a JSON error or a network failure. A one-shot timer opens the soft keyboard half a
 * second after creation, and resume and pause report analytics sessions.
 */
package com.quademex.tripshow.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.vgapp.tripshow.http.HttpHandler;
import com.quademex.tripshow.MainActivity;
import com.quademex.tripshow.R;
import com.quademex.tripshow.bean.UserInfo;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.util.StringUtils;
import com.quademex.tripshow.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	private final String TAG = LoginActivity.class.getSimpleName();
	
	/**
	 * The application object is cast once in onCreate and is then used for resources, the loading
	 * helpers and saving the login.
	 */
	private AppContext appContext;
	private EditText emailInput;
	private EditText passwordInput;
	private ImageView loadingView;
	private LinearLayout loadinglayout;
	private Button signinBtn;
	private Button signupBtn;
	private ImageButton backBtn;
	/**
	 * Each sign-in tap replaces this object and fills it with the email and hashed password before
	 * the request. The success callback then adds the id, name, avatar and gender from the reply.
	 */
	private UserInfo user;
	/**
	 * This is reassigned on every click that hides the keyboard and is only read right after being
	 * set.
	 */
	private InputMethodManager imm;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getApplication();
		setContentView(R.layout.activity_login);
		
		emailInput = (EditText) findViewById(R.id.email_input);
		passwordInput = (EditText) findViewById(R.id.password_input);
		loadingView = (ImageView) findViewById(R.id.loading);
		loadinglayout = (LinearLayout) findViewById(R.id.layout_loading);
		
		signinBtn = (Button) findViewById(R.id.signin_btn);
		signinBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loading starts before validation, so the invalid-input branch must stop it
				// again.
				Tools.startLoading(appContext, loadingView, loadinglayout);
				imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getWindowToken(),0);
				}
				
				
				String email = emailInput.getText().toString();
				String password = passwordInput.getText().toString();
				// An empty email is rejected before isEmail is consulted. The password is only
				// checked for being non-empty.
				if("".equals(email) || !StringUtils.isEmail(email) || "".equals(password)){
					Tools.stopLoading(appContext, loadingView, loadinglayout);
					Toast.makeText(getApplicationContext(), appContext.getResources().getString(R.string.uncompleted_failed_text), Toast.LENGTH_SHORT).show();
				}else{
					// the server expects the MD5 hash of the password
					password = Tools.md5(password);
					String url = "https://api.example/user.cfc?method=loginUser";
					RequestParams params = new RequestParams();
					params.put("email", email);
					params.put("password", password);
					user = new UserInfo();
					user.setEmail(email);
					// The stored password is the hashed value, the same one sent to the server,
					// not the typed text.
					user.setPwd(password);
					
					HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							// Loading is stopped before parsing, so the indicator clears even when
							// the reply is malformed.
							Tools.stopLoading(appContext, loadingView, loadinglayout);
							try {
								JSONObject res = new JSONObject(response);
								// If the SUCCESS key is missing, JSONException is thrown and the
								// generic failure toast is shown.
								if((Boolean)res.get("SUCCESS")){
									JSONObject data = (JSONObject) res.get("DATA");
									// Each DATA field is read with get, so any missing key throws
									// before saveLoginInfo and nothing is stored.
									user.setUid(data.get("userid").toString());
									user.setName(data.get("nickname").toString());
									user.setAvatar(data.get("avatar").toString());
									user.setGender(data.get("gender").toString());
									AppContext ac = (AppContext)getApplication();
									ac.saveLoginInfo(user);
									Toast.makeText(getApplicationContext(), appContext.getResources().getString(R.string.login_success_text), Toast.LENGTH_SHORT).show();
									Intent intent = new Intent(appContext, MainActivity.class);
									// CLEAR_TOP closes activities above an existing MainActivity
									// in the task instead of stacking a new one. finish() then
									// removes the login screen so back does not return to it.
									startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
									finish();
								}else{
									// When the server rejects the login, the input stays on screen
									// so the user can retry.
									Toast.makeText(getApplicationContext(), appContext.getResources().getString(R.string.login_failed_text), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Toast.makeText(getApplicationContext(), appContext.getResources().getString(R.string.operation_failed_text), Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							Tools.stopLoading(appContext, loadingView, loadinglayout);
							Toast.makeText(getApplicationContext(), appContext.getResources().getString(R.string.operation_failed_text), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
		
		backBtn = (ImageButton) findViewById(R.id.left_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		signupBtn = (Button) findViewById(R.id.navi_signup);
		signupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getWindowToken(),0);
				}
				// This screen is not finished here, so back from sign-up returns to the login
				// form.
				Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
				startActivity(intent);
			}
		});
		
		// bring up the keyboard shortly after the screen opens
		Timer timer = new Timer();
		emailInput.setFocusable(true);
		// The task cancels its own timer after its single run, so the timer thread ends after the
		// 500 ms delay. toggleSoftInput flips the current state, so a keyboard that is already
		// showing would be hidden instead.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
				timer.cancel();
			}
		}, 500);


	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This call is paired with onPause so the analytics agent can time the session.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

	}


}

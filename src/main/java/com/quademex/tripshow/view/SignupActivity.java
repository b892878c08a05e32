/*
 * Lets a new user register, or a logged-in user edit their profile, by collecting a nickname,
 * gender, avatar and, for registration only, an email and password. onCreate binds the views and,
 * when a session exists, fills them from the stored login info and hides the email and password
 * fields. The confirm button starts a loading indicator and then calls clickreg or updateProfile.
 * Registration validates the input, builds the shared user field, calls checkUser and, only when
 * that reply reports SUCCESS, calls regist. A camera or gallery result in onActivityResult writes
 * a downscaled JPEG and stores its path in imageFile, which the requests later attach as the
 * avatar.
 */
package com.quademex.tripshow.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.vgapp.tripshow.http.HttpHandler;
import com.quademex.tripshow.MainActivity;
import com.quademex.tripshow.R;
import com.quademex.tripshow.bean.UserInfo;
import com.quademex.tripshow.common.AppConfig;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.media.BitmapManager;
import com.quademex.tripshow.media.ImageManager;
import com.quademex.tripshow.media.ImageUtils;
import com.quademex.tripshow.util.OpenUDID_manager;
import com.quademex.tripshow.util.StringUtils;
import com.quademex.tripshow.util.Tools;
import com.quademex.tripshow.widget.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens to the gender RadioGroup, so the gender field always follows the checked button.
 */
public class SignupActivity extends Activity implements
		RadioGroup.OnCheckedChangeListener {

	private CircleImageView avatarImage;
	/**
	 * Bitmap shown in the avatar view; starts as the default avatar decoded in onCreate and is
	 * replaced by each successfully picked image.
	 */
	private Bitmap thumbnail = null;

	private ImageButton signinBack;
	private EditText nameInput;
	private EditText emailInput;
	private EditText passwdInput;
	private Button sureBtn;

	/**
	 * Target file for the camera app's full-size output; its name uses the thread's CPU time, and
	 * it is deleted after a successful camera decode and copy.
	 */
	private File avatarFile;
	/**
	 * Compressed JPEG bytes of the last camera avatar; the gallery path leaves this unchanged.
	 */
	private byte[] avatar;

	private FinalBitmap fb;

	/**
	 * Holds "m", "f" or "" when nothing is checked; both submit paths reject the empty value.
	 */
	private String gender = "";

	private RadioGroup group;

	private RadioButton maleRadio;
	private RadioButton femaleRadio;

	/**
	 * Assigned by clickreg or updateProfile before any request is sent, and read again inside the
	 * asynchronous callbacks, so it must be set before checkUser, regist or update run.
	 */
	private UserInfo user;
	private AppContext appContext;

	private InputMethodManager imm;
	private ImageView loadingView;
	private LinearLayout loadinglayout;

	/**
	 * Avatar path sent with the request; "" means no avatar. When editing it starts as the stored
	 * avatar value, which may be a remote address rather than a local file.
	 */
	private String imageFile;

	/**
	 * Picker dialog, built on the first avatar tap and reused afterwards.
	 */
	private Dialog dialog;

	private RadioGroup sexRadio;

	private TextView mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = (AppContext) getApplication();

		fb = FinalBitmap.create(appContext);

		// 设置内容布局样式
		setContentView(R.layout.activity_uprofile);

		signinBack = (ImageButton) findViewById(R.id.left_menu);
		sexRadio = (RadioGroup) findViewById(R.id.sex_radio);
		maleRadio = (RadioButton) findViewById(R.id.male);
		femaleRadio = (RadioButton) findViewById(R.id.female);
		avatarImage = (CircleImageView) findViewById(R.id.user_signup_avatar);
		nameInput = (EditText) findViewById(R.id.nameinput);
		passwdInput = (EditText) findViewById(R.id.passwd_input);
		emailInput = (EditText) findViewById(R.id.email_input);
		loadingView = (ImageView) findViewById(R.id.loading);
		loadinglayout = (LinearLayout) findViewById(R.id.layout_loading);
		mTitle = (TextView) findViewById(R.id.feature_text);
		sureBtn = (Button) findViewById(R.id.sure_btn);

		group = ((RadioGroup) findViewById(R.id.sex_radio));
		group.setOnCheckedChangeListener(SignupActivity.this);

		Resources res = getResources();
		// The default avatar stays visible until the stored login data or a picked image replaces
		// it.
		thumbnail = BitmapFactory.decodeResource(res, R.drawable.default_avatar);
		avatarImage.setImageBitmap(thumbnail);

		// Starts empty so regist omits the avatar part unless the user picks one.
		imageFile = "";

		// Edit mode. Any stored gender other than "m", including null or empty, checks the female
		// button.
		if (appContext.isLogin()) {
			mTitle.setText(R.string.editprofile);
			nameInput.setText(appContext.getLoginInfo().getName());
			if ("m".equals(appContext.getLoginInfo().getGender())) {
				maleRadio.setChecked(true);
				gender = "m";
			} else {
				femaleRadio.setChecked(true);
				gender = "f";
			}

			// Avatar values containing "http" load asynchronously through BitmapManager with the
			// default image as a placeholder; any other non-empty value is decoded directly as a
			// local file path.
			if ("".equals(appContext.getLoginInfo().getAvatar().toString())) {
				avatarImage.setImageResource(R.drawable.default_avatar);
			} else {
				if (!appContext.getLoginInfo().getAvatar().contains("http")) {
					Bitmap bmp = BitmapFactory.decodeFile(appContext
							.getLoginInfo().getAvatar());
					avatarImage.setImageBitmap(bmp);
				} else {
					BitmapManager bimapManager = new BitmapManager();
					bimapManager
							.loadBitmap(
									appContext.getLoginInfo().getAvatar(),
									avatarImage,
									BitmapFactory.decodeResource(
											appContext.getResources(),
											R.drawable.default_avatar));
				}
			}
			// Keeps the current avatar so an unchanged profile resends it; update attaches it only
			// if it exists as a local file, so a remote address is not uploaded.
			imageFile = appContext.getLoginInfo().getAvatar();
			// Email and password cannot be edited here, and updateProfile never reads these
			// inputs.
			passwdInput.setVisibility(View.GONE);
			emailInput.setVisibility(View.GONE);
		}

		// Path is built on every create, even in edit mode, so the camera always has a target.
		avatarFile = new File(Environment.getExternalStorageDirectory()
				.getPath(), "avatar_tmp_"
				+ SystemClock.currentThreadTimeMillis() + ".jpg");

		signinBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SignupActivity.this.finish();
			}

		});

		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				// The indicator starts before validation, so every validation branch that returns
				// early must call Tools.stopLoading itself.
				Tools.startLoading(appContext, loadingView, loadinglayout);

				imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}

				// The mode is checked at click time, so a session started elsewhere switches the
				// button to updating.
				if (appContext.isLogin()) {
					updateProfile();
				} else {
					clickreg();
				}

			}
		});

		avatarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Item 0 starts the camera with request code 1 and item 1 starts the gallery with
				// request code 2; onActivityResult relies on these codes.
				if (dialog == null) {

					dialog = new AlertDialog.Builder(SignupActivity.this).setItems(
							new String[] { "相机", "相册" },
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface,
										int which) {
									if (which == 0) {
										// Take the photo
										Intent camer = new Intent(
												MediaStore.ACTION_IMAGE_CAPTURE);
										// With EXTRA_OUTPUT the camera writes the full image to
										// avatarFile instead of returning it in the intent, so the
										// result is read back from that path.
										camer.putExtra(MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(avatarFile));
										startActivityForResult(camer, 1);
									} else { // Choose the photo in media
										Intent media = new Intent(
												Intent.ACTION_PICK,
												android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
										startActivityForResult(media, 2);
									}
								}

							}).setTitle("选择头像").create();
				}

				// Stops a second show when the avatar is tapped again while the dialog is open.
				if (!dialog.isShowing()) {
					dialog.show();
				}

			}

		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks are ignored, leaving the previous preview and imageFile
		// unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) { // camera
				try {
					// Decoding is downsampled to about 180 by 180 to limit memory, then scaled to
					// 128 by 128. The original path is passed to getRotatedBitmap so rotation is
					// decided from the source file, not from the scaled bitmap.
					thumbnail = ImageManager.decodeScaledBitmapFromSdCard(
							avatarFile.getAbsolutePath(), 180, 180);

					thumbnail = ImageUtils.zoomBitmap(thumbnail, 128, 128);
					thumbnail = ImageManager.getRotatedBitmap(
							avatarFile.getAbsolutePath(), thumbnail);
					ByteArrayOutputStream big = new ByteArrayOutputStream();
					// The camera image is saved at JPEG quality 50; the gallery path uses 60.
					thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, big);
					avatar = big.toByteArray();

					avatarImage.setImageBitmap(thumbnail);
					String path = AppConfig.IMAGE_AVATAR_DIR;
					// A timestamped name gives each pick its own file, so earlier avatars are
					// never overwritten.
					String name = "avatar"
							+ System.currentTimeMillis() + ".jpg";
					File dir = new File(path);
					if (!dir.exists())
						dir.mkdirs();

					FileOutputStream fos = new FileOutputStream(path + name);
					try {
						fos.write(big.toByteArray());
					} finally {
						fos.close();
					}
					big.close();

					// The temporary camera file is deleted only after the copy is written; if any
					// step throws, it remains and imageFile keeps its earlier value.
					avatarFile.delete();
					imageFile = path + name;
				} catch (Exception e) {
					Log.e("error", e.toString());
				}
			} else if (requestCode == 2) { // media
				// The gallery returns a content Uri. Its DATA column is queried for a file path
				// because the ImageManager helpers take paths.
				Uri selectedImage = data.getData();
				String[] filePath = { MediaStore.Images.Media.DATA };
				Cursor c = getContentResolver().query(selectedImage, filePath,
						null, null, null);
				c.moveToFirst();
				int columnIndex = c.getColumnIndex(filePath[0]);
				String picturePath = c.getString(columnIndex);
				c.close();
				thumbnail = ImageManager.decodeScaledBitmap(picturePath, 200,
						200);
				// An image that cannot be decoded returns here without changing the preview or
				// imageFile.
				if (thumbnail == null)
					return;

				thumbnail = ImageUtils.zoomBitmap(thumbnail, 128, 128);
				thumbnail = ImageManager.getRotatedBitmap(picturePath,
						thumbnail);
				ByteArrayOutputStream big = new ByteArrayOutputStream();
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 60, big);
				String path = AppConfig.IMAGE_AVATAR_DIR;
				String name = "avatar"
						+ System.currentTimeMillis() + ".jpg";
				File dir = new File(path);
				if (!dir.exists())
					dir.mkdirs();

				// If the write fails, imageFile keeps its earlier value, but the preview below
				// still shows the new image.
				try {
					FileOutputStream fos = new FileOutputStream(path + name);
					try {
						fos.write(big.toByteArray());
					} finally {
						fos.close();
					}
					big.close();
					imageFile = path + name;
				} catch (Exception e) {
					e.printStackTrace();
				}
				avatarImage.setImageBitmap(thumbnail);
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any id other than the two buttons clears gender, which makes both submit paths stop with
		// the choose-sex message.
		switch (checkedId) {
		case R.id.male:
			gender = "m";
			break;
		case R.id.female:
			gender = "f";
			break;
		default:
			gender = "";
			break;
		}
	}

	/**
	 * Asks the server whether the email can be used. A SUCCESS of true continues to regist with
	 * the fields from user; false means the address is taken, so loading stops and a toast is
	 * shown.
	 */
	public void checkUser(String email) {

		String url = "http://tripshow.example/user.cfc?method=checkUser";

		RequestParams params = new RequestParams();
		params.put("email", email);

		HttpHandler.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String result) {
				Log.v("check user response info", result);
				try {
					JSONObject obj = new JSONObject(result);
					// A reply without SUCCESS throws JSONException, which is handled below with
					// the generic failure toast.
					boolean success = (Boolean) obj
							.get("SUCCESS");
					if (success) {
						// The password is sent as Tools.md5 of the plain value; user keeps the
						// plain text.
						regist(user.getUid(), user.getName(), user.getEmail(),
								user.getAvatar(),
								Tools.md5(user.getPwd()),
								user.getGender());
					} else {
						// Loading is stopped here because regist, which would otherwise stop it,
						// is not reached.
						Tools.stopLoading(appContext, loadingView,
								loadinglayout);
						Toast.makeText(
								getApplicationContext(),
								appContext.getResources().getString(
										R.string.login_email_exited_text),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Tools.stopLoading(appContext, loadingView, loadinglayout);
					Toast.makeText(
							getApplicationContext(),
							appContext.getResources().getString(
									R.string.operation_failed_text),
							Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onFailure(Throwable error, String result) {
				Tools.stopLoading(appContext, loadingView, loadinglayout);
				Toast.makeText(
						getApplicationContext(),
						appContext.getResources().getString(
								R.string.operation_failed_text),
						Toast.LENGTH_SHORT).show();
			}

		});

	}

	/*
	 * @uid: user id
	 * 
	 * @nickname: user nickname
	 * 
	 * @email user email
	 * 
	 * @imageFile user avatar
	 * 
	 * @pwd: user password
	 */
	public void regist(String uid, String nickname, String email,
			String imageFile, String pwd, String gender) {

		// The avatar is attached as a file only when imageFile is non-empty. A
		// FileNotFoundException is swallowed, so registration still goes ahead without an avatar.
		String url = "https://api.example/user.cfc?method=regUser";
		RequestParams params = new RequestParams();
		params.put("userid", uid);
		params.put("email", email);
		params.put("nickname", nickname);
		params.put("gender", gender);
		if (!"".equals(imageFile)) {
			try {
				File myFile = new File(imageFile);
				params.put("avatar", myFile);
			} catch (FileNotFoundException e) {
			}
		}
		params.put("password", pwd);

		HttpHandler.post(url, params, new AsyncHttpResponseHandler() {

			// onFinish runs after either outcome, so the indicator is hidden even if the callbacks
			// below did not stop it.
			@Override
			public void onFinish() {
				Tools.stopLoading(appContext, loadingView, loadinglayout);
			}

			@Override
			public void onSuccess(String result) {
				Tools.stopLoading(appContext, loadingView, loadinglayout);
				Log.v("regitst response info", result);
				try {
					JSONObject obj = new JSONObject(result);
					boolean success = (Boolean) obj
							.get("SUCCESS");
					if (success) {
						AppContext ac = (AppContext) getApplication();
						// Persists user, including its plain password and local avatar path, as
						// the new login session.
						ac.saveLoginInfo(user);
						Toast.makeText(
								getApplicationContext(),
								appContext.getResources().getString(
										R.string.siginup_success_text),
								Toast.LENGTH_SHORT).show();

						// CLEAR_TOP returns to an existing MainActivity and removes the activities
						// above it; this screen then finishes.
						Intent intent = new Intent(appContext, MainActivity.class);
						startActivity(intent
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						SignupActivity.this.finish();

					} else {
						Toast.makeText(
								getApplicationContext(),
								appContext.getResources().getString(
										R.string.siginup_error_text),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(
							getApplicationContext(),
							appContext.getResources().getString(
									R.string.operation_failed_text),
							Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onFailure(Throwable error, String result) {
				Tools.stopLoading(appContext, loadingView, loadinglayout);
			}

		});

	}

	/**
	 * Sends the edited profile. Unlike regist, the avatar is attached only when imageFile names an
	 * existing file, so a remote address or "" is skipped.
	 */
	public void update(String uid, String nickname, String email,
			String imageFile, String pwd, String gender) {

		String url = "https://api.example/user.cfc?method=regUser";
		RequestParams params = new RequestParams();
		params.put("userid", uid);
		params.put("nickname", nickname);
		params.put("gender", gender);
		params.put("email", email);
		params.put("password", pwd);

		try {
			File myFile = new File(imageFile);
			if (myFile.exists())
				params.put("avatar", myFile);
		} catch (FileNotFoundException e) {
		}

		HttpHandler.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String result) {
				Tools.stopLoading(appContext, loadingView, loadinglayout);
				Log.v("regitst response info", result);
				try {
					JSONObject obj = new JSONObject(result);
					boolean success = (Boolean) obj
							.get("SUCCESS");
					if (success) {
						AppContext ac = (AppContext) getApplication();
						// Saves the edited user object as the login info so later screens see the
						// new name, gender and avatar.
						ac.saveLoginInfo(user);
						Toast.makeText(
								getApplicationContext(),
								appContext
										.getResources()
										.getString(
												R.string.update_profile_success_text),
								Toast.LENGTH_SHORT).show();
						// The screen closes only on success; on a failure reply it stays open so
						// the user can try again.
						SignupActivity.this.finish();
					} else {
						Toast.makeText(
								getApplicationContext(),
								appContext
										.getResources()
										.getString(
												R.string.update_profile_failed_text),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(
							getApplicationContext(),
							appContext.getResources().getString(
									R.string.operation_failed_text),
							Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onFailure(Throwable error, String result) {
				Tools.stopLoading(appContext, loadingView, loadinglayout);
			}

		});

	}

	/**
	 * Checks gender, then email, then password, then nickname. The first failure shows a toast,
	 * stops loading and returns, so later fields are not checked. The email must also pass
	 * StringUtils.isEmail.
	 */
	public void clickreg() {

		String nickname = nameInput.getText().toString();
		String pwd = passwdInput.getText().toString();
		String email = emailInput.getText().toString();

		if ("".equals(gender)) { // Sex info
			Toast.makeText(
					appContext,
					appContext.getResources().getString(R.string.choose_sex_text),
					Toast.LENGTH_SHORT).show();
			Tools.stopLoading(appContext, loadingView, loadinglayout);
			return;
		} else if (email == null || "".equals(email)
				|| !StringUtils.isEmail(email)) { // Email info
			Toast.makeText(
					appContext,
					appContext.getResources()
							.getString(R.string.email_failed_text),
							Toast.LENGTH_SHORT).show();
			Tools.stopLoading(appContext, loadingView, loadinglayout);
			return;
		} else if (pwd == null || "".equals(pwd)) { // Password info
			Toast.makeText(
					appContext,
					appContext.getResources().getString(
							R.string.passwd_input_text), Toast.LENGTH_SHORT).show();
			Tools.stopLoading(appContext, loadingView, loadinglayout);
			return;
		} else if ("".equals(nickname)) { // Nick name info
			Toast.makeText(
					appContext,
					appContext.getResources().getString(
							R.string.nickname_failed_text),
					Toast.LENGTH_SHORT).show();
			Tools.stopLoading(appContext, loadingView, loadinglayout);
			return;
		}

		// The OpenUDID manager is synced and the loop waits until it reports initialized, because
		// the id is needed for the uid below.
		OpenUDID_manager.sync(appContext);

		// Wait until the OpenUDID is available
		while (!OpenUDID_manager.isInitialized()) {
		}

		// The uid is the OpenUDID followed by the time as yyyyMMddHHmmss, so an id X becomes X
		// plus 14 digits from year to second.
		String uid = OpenUDID_manager.getOpenUDID()
				+ StringUtils.toFormatDate(System.currentTimeMillis(),
						"yyyyMMddHHmmss");

		// Built before checkUser because that call's callback passes these fields to regist.
		user = new UserInfo();
		user.setUid(uid);
		user.setAvatar(imageFile);
		user.setGender(gender);
		user.setName(nickname);
		user.setEmail(email);
		user.setPwd(pwd);

		// Registration continues only from inside checkUser's asynchronous callback.
		checkUser(email);

	}

	/**
	 * Validates only gender and nickname, since email and password are hidden in edit mode.
	 */
	public void updateProfile() {

		String nickname = nameInput.getText().toString();

		if ("".equals(gender)) { // Sex info
			Toast.makeText(
					appContext,
					appContext.getResources().getString(R.string.choose_sex_text),
					Toast.LENGTH_SHORT).show();
			Tools.stopLoading(appContext, loadingView, loadinglayout);
			return;
		} else if ("".equals(nickname)) { // Nick name info
			Toast.makeText(
					appContext,
					appContext.getResources().getString(
							R.string.nickname_failed_text), Toast.LENGTH_SHORT)
					.show();
			Tools.stopLoading(appContext, loadingView, loadinglayout);
			return;
		}

		// Starts from the stored login info so uid, email, password and distance carry over; only
		// avatar, gender and name take new values.
		user = appContext.getLoginInfo();
		user.setAvatar(imageFile);
		user.setGender(gender);
		user.setName(nickname);
		user.setDistance(user.getDistance());
		user.setEmail(user.getEmail());
		user.setPwd(user.getPwd());

		// The stored password is hashed with Tools.md5 for the request, matching what regist sent.
		update(user.getUid(), nickname, user.getEmail(), imageFile, Tools.md5(user.getPwd()),
				gender);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts analytics session tracking for this screen; onPause ends it.
		MobclickAgent.onResume(SignupActivity.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(SignupActivity.this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}

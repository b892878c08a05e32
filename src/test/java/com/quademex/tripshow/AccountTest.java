/*
 * Robolectric tests that drive the login and sign-up screens through their views while an HTTP
 * server answers their requests. Each result is checked both in the app's saved login and by
 * asking the server directly through post. Helpers fill in fields and press buttons, answer the
 * avatar dialog, write real JPEG files, and read toasts and the loading layout. waitFor and app
 * are inherited from AppTest. networkDown stops the running server so that any later request
 * fails.
 */
package com.quademex.tripshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.quademex.tripshow.bean.UserInfo;
import com.quademex.tripshow.common.AppConfig;
import com.quademex.tripshow.util.Tools;
import com.quademex.tripshow.view.LoginActivity;
import com.quademex.tripshow.view.MyHomeActivity;
import com.quademex.tripshow.view.SignupActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Login (LoginActivity), sign up with a camera avatar and edit profile with a gallery avatar (SignupActivity). */
public class AccountTest extends AppTest {
	/** Posts a form to the stand-in, e.g. post("user.cfc?method=getUser", "userid", "u1"). */
	static JSONObject post(String call, String... kv) throws Exception {
		// Uses HttpURLConnection directly, bypassing the app's HttpHandler, so the checks read the
		// server's state with no app code in between.
		HttpURLConnection c = (HttpURLConnection) new URL("http://app.example/" + call).openConnection();
		c.setDoOutput(true);
		StringBuilder b = new StringBuilder();
		// kv holds name and value pairs in order and must have an even length. Only the values are
		// URL-encoded; for example, ("email", "a b") gives email=a+b.
		for (int i = 0; i < kv.length; i += 2)
			b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		c.getOutputStream().write(b.toString().getBytes("UTF-8"));
		// The whole reply is read and parsed as JSON, so a reply that is not JSON throws
		// JSONException.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	static void reg(String id, String email, String pwd) throws Exception {
		// Registers on the server directly, with the password already hashed as the app sends it,
		// so tests can log in with the plain password. The nickname is "N" plus the id (u1 gets
		// Nu1), and the gender is f.
		post("user.cfc?method=regUser", "userid", id, "email", email, "nickname", "N" + id, "gender", "f",
				"password", Tools.md5(pwd));
	}

	static void jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A 300x200 JPEG, so the app receives a real image file it can decode.
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Fills both fields and taps sign in. Any request this starts finishes later, so callers wait
	 * for its effects with waitFor.
	 */
	static void login(Activity a, String email, String pwd) {
		type(a, R.id.email_input, email);
		type(a, R.id.password_input, pwd);
		a.findViewById(R.id.signin_btn).performClick();
	}

	static void signup(Activity a, String email, String pwd, String name) {
		type(a, R.id.email_input, email);
		type(a, R.id.passwd_input, pwd);
		type(a, R.id.nameinput, name);
		a.findViewById(R.id.sure_btn).performClick();
	}

	/** Taps the avatar and picks camera (0) or gallery (1); returns what the screen asked for. */
	static Intent pickAvatar(Activity a, int which) {
		DeviceFixture.media();
		a.findViewById(R.id.user_signup_avatar).performClick();
		// Clicks item which in the latest dialog, which must be the one the avatar tap just
		// opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		// The intent the screen started for a result, which the test later answers with
		// receiveResult.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static boolean loading(Activity a) {
		// The indicator counts as showing only while the layout is VISIBLE; stopLoading sets it to
		// GONE.
		return a.findViewById(R.id.layout_loading).getVisibility() == View.VISIBLE;
	}

	/** The network goes down: the stand-in stops; the next test starts a new one. */
	static void networkDown() throws Exception {
		// Reaches the private static instance and its http and https servers by reflection, so
		// these field names must match StubServer's.
		Field f = StubServer.class.getDeclaredField("instance");
		f.setAccessible(true);
		for (String name : new String[] { "http", "https" }) {
			Field s = StubServer.class.getDeclaredField(name);
			s.setAccessible(true);
			((HttpServer) s.get(f.get(null))).stop(0);
		}
		// Set to null after both servers stop. stop(0) closes them without waiting for exchanges
		// still in progress.
		f.set(null, null);
	}

	@Test
	public void loginSavesUserAndOpensMain() throws Exception {
		reg("u1", "ann@x.com", "pw");
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login(a, "ann@x.com", "pw");
		// Login completes asynchronously. Afterwards the uid and name come from the server's
		// record, including the nickname Nu1 made by reg.
		waitFor(app::isLogin);
		assertEquals("u1", app.getLoginUid());
		assertEquals("Nu1", app.getLoginInfo().getName());
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The login screen closes itself after starting MainActivity.
		assertTrue(a.isFinishing());
	}

	@Test
	public void loginRefusesIncompleteBadEmailAndWrongPassword() throws Exception {
		// The server holds an account with the email "bad" and one with an empty password. The
		// refusals below therefore come from the screen's own checks, not from missing accounts.
		reg("u1", "bad", "pw");
		reg("u2", "ann@x.com", "");
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		for (String[] in : new String[][] { { "", "pw" }, { "bad", "pw" }, { "ann@x.com", "" } }) {
			ShadowToast.reset();
			login(a, in[0], in[1]);
			// Checked without waiting, so each refusal happens before any request. An empty email,
			// an invalid email and an empty password all give the same incomplete-form toast.
			assertEquals(text(R.string.uncompleted_failed_text), toast());
		}
		// A wrong password does reach the server, so the test waits for the failure toast.
		login(a, "ann@x.com", "nope");
		waitFor(() -> text(R.string.login_failed_text).equals(toast()));
		assertFalse(app.isLogin());
		// No MainActivity was started.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void signUpWithCameraAvatarLogsIn() throws Exception {
		SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
		// Camera is item 0; the capture intent carries the output URI where the screen expects to
		// find the photo.
		Intent camera = pickAvatar(a, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The test writes the photo itself into the file behind that output URI.
		File shot = DeviceFixture.file(app, (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		jpeg(shot);
		// RESULT_OK comes with null data, so the screen has to use the file it named rather than
		// anything in the returned intent.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		a.findViewById(R.id.male).performClick();
		signup(a, "bo@x.com", "pw", "Bo");
		waitFor(app::isLogin);
		UserInfo me = app.getLoginInfo();
		assertEquals("Bo", me.getName());
		JSONObject u = post("user.cfc?method=getUser", "userid", me.getUid()).getJSONObject("DATA");
		assertEquals("Bo", u.getString("nickname"));
		assertEquals("m", u.getString("gender"));
		// The uploaded avatar is stored under the server's avatar folder with a .jpg name.
		assertTrue(u.getString("avatar").matches(StubServer.FILES + "avatar/.+\\.jpg"));
		// The new account accepts a later login with the same hashed password.
		assertTrue(post("user.cfc?method=loginUser", "email", "bo@x.com", "password", Tools.md5("pw")).getBoolean("SUCCESS"));
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signUpRefusesMissingFieldsAndTakenEmail() throws Exception {
		reg("u1", "ann@x.com", "pw");
		SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
		signup(a, "new@x.com", "pw", "Ann");
		// Gender is checked first: with every text field valid but no gender chosen, the
		// choose-gender toast appears and loading never starts.
		assertEquals(text(R.string.choose_sex_text), toast());
		assertFalse(loading(a));
		a.findViewById(R.id.female).performClick();
		// Each case breaks one field of an otherwise valid form. The toast is expected at once,
		// with no request and no loading indicator.
		Object[][] cases = { { "bad", "pw", "Ann", R.string.email_failed_text },
				{ "new@x.com", "", "Ann", R.string.passwd_input_text },
				{ "new@x.com", "pw", "", R.string.nickname_failed_text } };
		for (Object[] c : cases) {
			ShadowToast.reset();
			signup(a, (String) c[0], (String) c[1], (String) c[2]);
			assertEquals(text((Integer) c[3]), toast());
			assertFalse(loading(a));
		}
		// This email differs from the registered one only in case and is still refused as taken
		// after the server check, so taken emails are matched regardless of case.
		signup(a, "ANN@x.com", "pw", "Ann");
		waitFor(() -> text(R.string.login_email_exited_text).equals(toast()));
		assertFalse(app.isLogin());
		assertTrue(post("user.cfc?method=checkUser", "email", "new@x.com").getBoolean("SUCCESS"));
	}

	@Test
	public void editProfileFromMyHomeWithGalleryAvatar() throws Exception {
		reg("u1", "ann@x.com", "pw");
		// The login is saved directly rather than through the login screen, with the avatar set to
		// the path of the server's avatar folder.
		UserInfo me = new UserInfo();
		me.setUid("u1");
		me.setName("Nu1");
		me.setGender("f");
		me.setAvatar(StubServer.FILES + "avatar/");
		app.saveLoginInfo(me);
		AppConfig.getAppConfig(app).set("first_start", "done");
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.switchContent(new MyHomeActivity());
		// Runs the queued main-thread work, so the switched-in content is in place before the edit
		// button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		m.findViewById(R.id.navi_edit_profile).performClick();
		// The edit screen is built from the intent MainActivity started, so it receives the same
		// extras.
		SignupActivity a = Robolectric.buildActivity(SignupActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		EditText name = (EditText) a.findViewById(R.id.nameinput);
		// In edit mode the screen fills in the saved name.
		assertEquals("Nu1", name.getText().toString());
		name.setText("");
		a.findViewById(R.id.sure_btn).performClick();
		// An empty name is refused on the screen itself, before any request, and no loading
		// starts.
		assertEquals(text(R.string.nickname_failed_text), toast());
		assertFalse(loading(a));
		// only the name: saved, the avatar stays
		name.setText("Ann");
		a.findViewById(R.id.sure_btn).performClick();
		waitFor(a::isFinishing);
		JSONObject u = post("user.cfc?method=getUser", "userid", "u1").getJSONObject("DATA");
		assertEquals("Ann", u.getString("nickname"));
		assertEquals(StubServer.FILES + "avatar/", u.getString("avatar"));

		m.findViewById(R.id.navi_edit_profile).performClick();
		a = Robolectric.buildActivity(SignupActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		File pic = new File(app.getCacheDir(), "pic.jpg");
		jpeg(pic);
		Intent pick = pickAvatar(a, 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// a listed picture whose file is gone: nothing changes
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(DeviceFixture.picked(app, pic + "-gone")));
		// This pick points at an existing file and becomes the new avatar.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(DeviceFixture.picked(app, pic.getPath())));
		a.findViewById(R.id.male).performClick();
		a.findViewById(R.id.sure_btn).performClick();
		waitFor(a::isFinishing);
		u = post("user.cfc?method=getUser", "userid", "u1").getJSONObject("DATA");
		assertEquals("Ann", u.getString("nickname"));
		assertEquals("m", u.getString("gender"));
		assertTrue(u.getString("avatar").matches(StubServer.FILES + "avatar/.+\\.jpg"));
		me = app.getLoginInfo();
		assertEquals("Ann", me.getName());
		assertEquals("m", me.getGender());
		// The saved login's avatar is a path to an existing local file, not the server URL.
		assertTrue(new File(me.getAvatar()).isFile());
	}

	@Test
	public void loginAndEmailCheckReportNetworkFailure() throws Exception {
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		SignupActivity s = Robolectric.buildActivity(SignupActivity.class).setup().get();
		// Gender is chosen before the server stops, so the later sign-up gets past the local
		// checks and reaches the email request.
		s.findViewById(R.id.female).performClick();
		// Both screens are built before the server stops, so only their requests meet the failure.
		networkDown();
		login(l, "ann@x.com", "pw");
		waitFor(() -> toast() != null);
		// A failed request gives the generic operation-failed toast, and the indicator is hidden
		// again.
		assertEquals(text(R.string.operation_failed_text), toast());
		assertFalse(loading(l));
		ShadowToast.reset();
		// For sign-up the request that fails is the email check, so no account is created and
		// nobody is logged in.
		signup(s, "ann@x.com", "pw", "Ann");
		waitFor(() -> toast() != null);
		assertEquals(text(R.string.operation_failed_text), toast());
		assertFalse(loading(s));
		assertFalse(app.isLogin());
	}
}

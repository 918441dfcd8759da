/*
 * Drives the settings screen through Robolectric and checks each effect both on screen and in the
 * test server's live data (server.db). The profile test edits three fields through one shared
 * entry dialog. The avatar tests follow the album and camera flows by request code (5 for the
 * album, 4 for the camera, 6 for the crop) and hand each result back with receiveResult, because
 * no real picker, camera or cropper runs. The row test opens each row's screen, logs out, and then
 * checks that the guarded rows lead to login. The last test covers the about and feedback screens.
 */
package com.lorrodor.pulemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lorrodor.service.PlmService;
import com.nbheyi.util.ChoosePhotosUtil;
import com.nbheyi.util.FilesHelp;
import com.nbheyi.util.UserInfoHelp;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen (profile edits, avatar, logout, rows), about and feedback. */
public class SettingsTest extends AppTestBase {

	/**
	 * Reads entry 0 of the server's users array on every call, so it sees the changes the app's
	 * requests have made. The profile and avatar assertions compare against this entry.
	 */
	private JsonObject user() {
		return server.db.getAsJsonArray("users").get(0).getAsJsonObject();
	}

	/**
	 * Copies the avatar.png bundled beside PlmService to f, creating parent folders and
	 * overwriting any existing file. The album, camera and crop steps then find a real PNG where
	 * the app looks for one.
	 */
	private static void png(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (InputStream in = PlmService.class.getResourceAsStream("img/avatar.png")) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Clicks the row and asserts, by class name, that the next started intent targets screen. It
	 * returns the intent so callers can check its extras.
	 */
	private static Intent started(Activity a, int rowId, Class<?> screen) {
		click(a, rowId);
		Intent i = nextStarted(a);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void showsAndEditsTheProfile() {
		login();
		MySettingsActivity a = launch(MySettingsActivity.class);
		assertEquals(PHONE, text(a, R.id.mySettings_tv_phoneNum));
		int[] rows = { R.id.mySettings_ll_nickName, R.id.mySettings_ll_name, R.id.mySettings_ll_editEMail };
		int[] shown = { R.id.mySettings_nickName, R.id.mySettings_realName, R.id.mySettings_eMail };
		// The arrays are parallel. Index i pairs a row, the view that shows its value, the label
		// the empty-input toast names, and the users key checked after the save
		// (PlmService.userInfoEdit maps these three labels to nickname, actualName and email).
		String[] types = { "昵称", "真实姓名", "邮箱" }, keys = { "nickname", "actualName", "email" };
		String[] old = { "乐乐妈", "王丽", "lele@example.com" }, values = { "小乐", "王芳", "new@example.com" };
		for (int i = 0; i < 3; i++) {
			assertEquals(old[i], text(a, shown[i]));
			click(a, rows[i]);
			Dialog d = ShadowDialog.getLatestDialog();
			EditText et = d.findViewById(R.id.dialog_et_enter);
			assertEquals(old[i], et.getText().toString());
			// An empty value is refused with a toast and the dialog stays open. That is why the
			// same dialog and EditText are reused for the real value.
			et.setText("");
			d.findViewById(R.id.dialog_tv_sure).performClick();
			assertEquals("请输入您的" + types[i], getTextOfLatestToast());
			et.setText(values[i]);
			d.findViewById(R.id.dialog_tv_sure).performClick();
			// The save goes through the server. The screen, server.db and userInfo.txt are checked
			// only once the dialog has closed.
			await(() -> !d.isShowing());
			assertEquals(values[i], text(a, shown[i]));
			assertEquals(values[i], user().get(keys[i]).getAsString());
			assertTrue(new FilesHelp().getTxtFileStr("userInfo.txt", a).contains(values[i]));
		}
	}

	@Test
	public void avatarFromTheAlbumIsCroppedAndUploaded() throws Exception {
		login();
		// The picture goes into the public Pictures folder so the album screen has a folder to
		// list; the crop request is later expected to point at this file.
		File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "baby.png");
		png(picture);
		MySettingsActivity a = launch(MySettingsActivity.class);
		// The stored avatar loads first, so that it cannot land over the uploaded one.
		ImageView icon = a.findViewById(R.id.mySettings_iv_icon);
		await(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.ico_tx);
		click(a, R.id.mySettings_ll_userImg);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pick_photo).performClick();
		// Choosing "pick photo" must start the album for result with request code 5.
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(5, pick.requestCode);
		// The album is launched with the exact intent the settings screen started, and its first
		// folder row is tapped.
		PhotoAlbumActivity album = launch(PhotoAlbumActivity.class, pick.intent);
		ListView list = album.findViewById(R.id.id_list_dir);
		await(() -> list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(album.isFinishing());
		// Hands the album's result code and intent back to the settings screen as if Android had
		// delivered them.
		shadowOf(a).receiveResult(pick.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());

		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(6, crop.requestCode);
		assertEquals(Uri.fromFile(picture), crop.intent.getData());
		// No cropper runs here. The test writes a PNG at the EXTRA_OUTPUT path the app gave the
		// crop request, then reports RESULT_OK.
		png(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// The upload finishes asynchronously. PlmService.upload stores the file under
		// /upload/u<userId>_<n>.png and sets userImg to that path, and the icon must then show the
		// very same Bitmap object.
		await(() -> UserInfoHelp.userImg != null);
		assertTrue(user().get("userImg").getAsString().startsWith("/upload/"));
		assertSame(UserInfoHelp.userImg, ((BitmapDrawable) icon.getDrawable()).getBitmap());
	}

	/** The part of the media provider that a file:// EXTRA_OUTPUT needs under targetSdk 23 (MediaStore.scanFile). */
	private static class MediaScanner extends ContentProvider {
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		/**
		 * Queries, inserts, updates and deletes do nothing, returning null or 0; only call carries
		 * behaviour.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void avatarFromTheCameraGoesToCrop() throws Exception {
		login();
		MySettingsActivity a = launch(MySettingsActivity.class);
		// The provider is attached and registered under authority "media" before the camera is
		// chosen, so the app's calls to that authority reach MediaScanner.
		ProviderInfo info = new ProviderInfo();
		info.authority = "media";
		MediaScanner media = new MediaScanner();
		media.attachInfo(a, info);
		ShadowContentResolver.registerProviderInternal("media", media);
		click(a, R.id.mySettings_ll_userImg);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_take_photo).performClick();
		IntentForResult take = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(4, take.requestCode);
		// No camera runs. The test writes the photo at ChoosePhotosUtil.PHOTO_DIR/picName and
		// reports RESULT_OK with an empty intent; the crop request must then point at that file.
		File photo = new File(ChoosePhotosUtil.PHOTO_DIR, ChoosePhotosUtil.picName);
		png(photo);
		shadowOf(a).receiveResult(take.intent, Activity.RESULT_OK, new Intent());
		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(6, crop.requestCode);
		assertEquals(Uri.fromFile(photo), crop.intent.getData());
	}

	@Test
	public void rowsOpenTheirScreensAndLogoutClearsTheLogin() {
		login();
		// The controller is kept in c so the same activity can be paused and resumed after the
		// second login.
		ActivityController<MySettingsActivity> c = Robolectric.buildActivity(MySettingsActivity.class).setup();
		MySettingsActivity a = c.get();
		// The address row must pass an empty "flag" extra to MyAddressActivity.
		assertEquals("", started(a, R.id.mySettings_ll_area, MyAddressActivity.class).getStringExtra("flag"));
		started(a, R.id.mySettings_about, SetAboutActivity.class);
		started(a, R.id.mySettings_option, SetFeedbackActivity.class);
		started(a, R.id.mySettings_ll_modifyPwd, UserPwdModifyActivity.class);

		click(a, R.id.mySettings_btn_loginOut);
		// The negative button of the logout confirmation must leave the login in place. idle()
		// runs the queued main-looper work before the check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(UserInfoHelp.isLogin);
		click(a, R.id.mySettings_btn_loginOut);
		// The positive button logs out. After that, userId is "", userInfo.txt is gone, the logout
		// button is GONE and the nickname is blank.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(UserInfoHelp.isLogin);
		assertEquals("", UserInfoHelp.userId);
		assertFalse(new FilesHelp().fileIsExists("userInfo.txt", a));
		assertEquals(View.GONE, a.findViewById(R.id.mySettings_btn_loginOut).getVisibility());
		assertEquals("", text(a, R.id.mySettings_nickName));
		// When logged out, each of these six rows opens UserLoginActivity instead of its own
		// screen.
		for (int row : new int[] { R.id.mySettings_ll_area, R.id.mySettings_ll_nickName, R.id.mySettings_ll_name,
				R.id.mySettings_ll_editEMail, R.id.mySettings_ll_modifyPwd, R.id.mySettings_ll_userImg }) {
			started(a, row, UserLoginActivity.class);
		}
		login();
		// Pause and resume give the screen a chance to reload; the checks show it picks up the new
		// login's phone and shows the logout button again.
		c.pause().resume();
		assertEquals(PHONE, text(a, R.id.mySettings_tv_phoneNum));
		assertEquals(View.VISIBLE, a.findViewById(R.id.mySettings_btn_loginOut).getVisibility());
	}

	@Test
	public void aboutAndFeedback() {
		SetAboutActivity about = launch(SetAboutActivity.class);
		assertEquals("\u5173\u4e8e\u6211\u4eec", text(about, R.id.head_tv_title));

		SetFeedbackActivity f = launch(SetFeedbackActivity.class);
		// The contact field is checked before the opinion field. Each empty field gives its own
		// toast, and nothing is sent.
		click(f, R.id.SetOpinion_btn_opinion);
		assertEquals("\u8bf7\u8f93\u5165\u8054\u7cfb\u65b9\u5f0f", getTextOfLatestToast());
		type(f, R.id.SetOpinion_et_contact, "13900001111");
		click(f, R.id.SetOpinion_btn_opinion);
		assertEquals("\u8bf7\u8f93\u5165\u60a8\u7684\u610f\u89c1", getTextOfLatestToast());
		type(f, R.id.SetOpinion_et_opinion, "希望多些有机辅食");
		click(f, R.id.SetOpinion_btn_opinion);
		// The success toast follows the server reply, hence awaitToast. The screen then finishes.
		assertEquals("\u60a8\u7684\u610f\u89c1\u5df2\u63d0\u4ea4\u6210\u529f!", awaitToast());
		assertTrue(f.isFinishing());
		// PlmService.feedback appends, so entry 0 is this submission only while the seeded
		// feedback list starts empty.
		JsonObject saved = server.db.getAsJsonArray("feedback").get(0).getAsJsonObject();
		assertEquals("13900001111", saved.get("contact").getAsString());
		assertEquals("希望多些有机辅食", saved.get("opinion").getAsString());
	}
}

/*
 * Drives the register, login, find-password and modify-password screens against the test server,
 * checking both the screens' toasts and the server's state afterwards. Local checks, such as empty
 * fields or a wrong phone length, are asserted right after the click. Server replies are awaited
 * because they arrive from a background thread. The tests read issued codes from server.codes and
 * confirm a changed password by logging in with a direct call.
 */
package com.lorrodor.pulemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.os.Looper;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.nbheyi.util.FilesHelp;
import com.nbheyi.util.MyApplication;
import com.nbheyi.util.UserInfoHelp;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Register, login (and its restore at start), find password, modify password. */
public class AccountTest extends AppTestBase {
	private static final String NEW_PHONE = "13900001111";

	/**
	 * Pulls status.code from a reply; these tests treat "0" as success.
	 */
	private static String code(JsonObject reply) {
		return reply.getAsJsonObject("status").get("code").getAsString();
	}

	@Test
	public void registerWithTheCodeTheServerSent() {
		UserRegisterActivity a = launch(UserRegisterActivity.class);
		Button code = a.findViewById(R.id.UserRegistered_btn_getSecurityCode);
		// Ten digits, one short, so the code request is refused locally and the button stays
		// clickable.
		type(a, R.id.UserRegistered_phoneNum, "1390000111");
		click(a, R.id.UserRegistered_btn_getSecurityCode);
		assertEquals("请输入正确的手机号!", getTextOfLatestToast());
		assertTrue(code.isClickable());
		type(a, R.id.UserRegistered_phoneNum, NEW_PHONE);
		click(a, R.id.UserRegistered_btn_getSecurityCode);
		// The code request runs on a background thread, so this waits until the server has stored
		// a code for the number.
		await(() -> server.codes.containsKey(NEW_PHONE));
		assertEquals("60秒后重发", code.getText().toString());
		assertFalse(code.isClickable());
		// Advancing the main looper's clock by 60 seconds runs the whole countdown without waiting
		// in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("获取验证码", code.getText().toString());
		assertTrue(code.isClickable());

		Button register = a.findViewById(R.id.UserRegister_btn_register);
		assertFalse(register.isEnabled());
		// The agreement toggle enables and disables the register button. Three clicks leave it on
		// for the register click below.
		click(a, R.id.UserRegister_iv_register_no);
		assertTrue(register.isEnabled());
		click(a, R.id.UserRegister_iv_register_no);
		assertFalse(register.isEnabled());
		click(a, R.id.UserRegister_iv_register_no);
		type(a, R.id.UserRegistered_securityCode, server.codes.get(NEW_PHONE));
		type(a, R.id.UserRegistered_loginPassword, "abc123");
		click(a, R.id.UserRegister_btn_register);
		assertEquals("注册成功!", awaitToast());
		assertTrue(a.isFinishing());
		assertEquals("0", code(call("userLogin", "phoneNum", NEW_PHONE, "loginPwd", "abc123")));
	}

	@Test
	public void registerRefusesEmptyFieldsAndBadCodes() {
		UserRegisterActivity a = launch(UserRegisterActivity.class);
		click(a, R.id.UserRegister_iv_register_no);
		click(a, R.id.UserRegister_btn_register);
		assertEquals("请输入正确的手机号!", getTextOfLatestToast());
		type(a, R.id.UserRegistered_phoneNum, NEW_PHONE);
		click(a, R.id.UserRegister_btn_register);
		assertEquals("请输入验证码!", getTextOfLatestToast());
		// Any non-empty code passes the local checks, so the next refusal is for the missing
		// password.
		type(a, R.id.UserRegistered_securityCode, "1234567");
		click(a, R.id.UserRegister_btn_register);
		assertEquals("请输入新密码!", getTextOfLatestToast());

		// Makes the server issue a code for NEW_PHONE, so the typed 1234567 is now judged by the
		// server and rejected as incorrect.
		assertEquals("0", code(call("getVerifycode", "phoneNum", NEW_PHONE, "type", "1")));
		type(a, R.id.UserRegistered_loginPassword, "abc123");
		click(a, R.id.UserRegister_btn_register);
		assertEquals("验证码不正确", awaitToast());
		type(a, R.id.UserRegistered_securityCode, server.codes.get(NEW_PHONE));
		// Backdates the code by six minutes, so the same correct code is now refused as expired.
		server.codeTimes.put(NEW_PHONE, System.currentTimeMillis() - 6 * 60_000L);
		click(a, R.id.UserRegister_btn_register);
		assertEquals("验证码已过期", awaitToast());
		// The seeded account's number, which the server reports as taken.
		type(a, R.id.UserRegistered_phoneNum, PHONE);
		click(a, R.id.UserRegister_btn_register);
		assertEquals("该手机号已经被注册", awaitToast());
		assertFalse(a.isFinishing());
		// Only the seeded user remains, so none of the refused attempts created an account.
		assertEquals(1, server.db.getAsJsonArray("users").size());
	}

	@Test
	public void loginIsSavedShownAndRestoredAtStart() {
		UserLoginActivity a = launch(UserLoginActivity.class);
		click(a, R.id.UserLogin_btn_login);
		assertEquals("请输入您的手机号!", getTextOfLatestToast());
		type(a, R.id.UserLogin_userName, PHONE);
		click(a, R.id.UserLogin_btn_login);
		assertEquals("请输入密码!", getTextOfLatestToast());
		type(a, R.id.UserLogin_userPwd, "654321");
		click(a, R.id.UserLogin_btn_login);
		assertEquals("用户名或密码错误", awaitToast());
		// After the wrong password the user is neither logged in nor is the screen closed.
		assertFalse(UserInfoHelp.isLogin || a.isFinishing());

		type(a, R.id.UserLogin_userPwd, PASSWORD);
		click(a, R.id.UserLogin_btn_login);
		assertEquals("登录成功", awaitToast());
		assertTrue(a.isFinishing() && UserInfoHelp.isLogin);
		assertEquals(PHONE, UserInfoHelp.mobile);
		assertEquals("1", UserInfoHelp.userId);
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		String saved = new FilesHelp().getTxtFileStr("userInfo.txt", app);
		// The saved reply must hold no password field, but it must hold the profile, nickname
		// included.
		assertTrue(saved, !saved.contains("password") && saved.contains("乐乐妈"));
		MainActivity main = launch(MainActivity.class);
		click(main, R.id.main_ll_mine);
		// The mine tab shows the phone masked, keeping the first three and last four digits.
		assertEquals("138****5678", text(main, R.id.tabMine_tv_userName));

		// Clears the in-memory login, then reruns application start-up, which must restore the
		// login from userInfo.txt alone.
		UserInfoHelp.isLogin = false;
		UserInfoHelp.mobile = UserInfoHelp.userId = UserInfoHelp.userImgUrl = "";
		app.onCreate();
		assertTrue(UserInfoHelp.isLogin);
		assertEquals(PHONE, UserInfoHelp.mobile);
		assertEquals("1", UserInfoHelp.userId);
		// The stored avatar path comes back as an absolute URL on the service host.
		assertEquals(server.url() + "/img/avatar.png", UserInfoHelp.userImgUrl);
		assertEquals("王丽", UserInfoHelp.userInfoModel.getUserInfo().getActualName());
	}

	@Test
	public void findPasswordWithTheCodeTheServerSent() {
		UserFindPwdActivity a = launch(UserFindPwdActivity.class);
		// Twelve digits, one too many, so the request is refused locally.
		type(a, R.id.UserFind_et_phoneNum, "138123456789");
		click(a, R.id.UserFind_btn_getSecurityCode);
		assertEquals("请输入正确的手机号!", getTextOfLatestToast());
		type(a, R.id.UserFind_et_phoneNum, PHONE);
		click(a, R.id.UserFind_btn_getSecurityCode);
		await(() -> server.codes.containsKey(PHONE));
		type(a, R.id.UserFind_securityCode, "1234567");
		type(a, R.id.UserFind_newloginPassword, "654321");
		click(a, R.id.UserFind_btn_find);
		assertEquals("验证码不正确", awaitToast());
		assertFalse(a.isFinishing());
		type(a, R.id.UserFind_securityCode, server.codes.get(PHONE));
		click(a, R.id.UserFind_btn_find);
		assertEquals("密码修改成功", awaitToast());
		assertTrue(a.isFinishing());
		assertEquals("0", code(call("userLogin", "phoneNum", PHONE, "loginPwd", "654321")));
	}

	@Test
	public void modifyPassword() {
		// The base class login sets up the session without going through the login screen.
		login();
		UserPwdModifyActivity a = launch(UserPwdModifyActivity.class);
		click(a, R.id.UserModifyPwd_btn_submit);
		assertEquals("请输入原密码", getTextOfLatestToast());
		type(a, R.id.UserModifyPwd_oldPwd, "000000");
		click(a, R.id.UserModifyPwd_btn_submit);
		assertEquals("请输入新密码", getTextOfLatestToast());
		type(a, R.id.UserModifyPwd_newPwd, "654321");
		click(a, R.id.UserModifyPwd_btn_submit);
		assertEquals("原密码不正确", awaitToast());
		assertFalse(a.isFinishing());
		type(a, R.id.UserModifyPwd_oldPwd, PASSWORD);
		click(a, R.id.UserModifyPwd_btn_submit);
		assertEquals("密码修改成功", awaitToast());
		assertTrue(a.isFinishing());
		assertEquals("0", code(call("userLogin", "phoneNum", PHONE, "loginPwd", "654321")));
	}
}

/*
 * Account settings screen. It shows the phone, nickname, e-mail, real name and avatar from the
 * static UserInfoHelp state and offers text edits, avatar upload, password change and logout. All
 * text edits share one dialog: alertDialog records the field in type, the confirm tap stores the
 * input in value and sends userInfoEdit, and the callback writes value into the in-memory model,
 * rewrites userInfo.txt as JSON and redraws. Avatar changes run through onActivityResult in this
 * order: crop, upload to uploadFile.aspx, then show the local file on success. initUserInfo runs
 * on every onResume, so the screen reflects changes made on other screens.
 */
package com.lorrodor.pulemao;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lorrodor.model.UserInfoModel;
import com.nbheyi.util.ChoosePhotosUtil;
import com.nbheyi.util.FilesHelp;
import com.nbheyi.util.UploadUtil;
import com.nbheyi.util.UrlHelp;
import com.nbheyi.util.UserInfoHelp;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WebServiceHelp;
import com.nbheyi.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MySettingsActivity extends BaseActivity {
	View alertView;
	WebServiceHelp wsh = new WebServiceHelp(this, "heroapp_plm");
	Map<String, String> userInfoEditMap = new HashMap<String, String>();
	String userInfoEditMethod = "userInfoEdit";
	Dialog dialog;
	/**
	 * Text from the dialog, kept so the web-service callback can copy it into the model after the
	 * server accepts it.
	 */
	String value = "";
	/**
	 * The Chinese label of the field being edited. It is sent as the edit type and also picks the
	 * update method in wsCallback, so the labels in both places have to match.
	 */
	String type = "";
	CircleImageView civ;
	ChoosePhotosUtil cpu = new ChoosePhotosUtil();
	/**
	 * Path of the last processed photo. The upload callback decodes this field, not a copy.
	 */
	String picPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_settings);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initUserInfo();
	}

	private void init() {
		initPublicHead("设置");
		initControls();
		wsh.setOnWebServiceCallback(wsCallback);
	}

	private void initControls() {
		btn = (Button) findViewById(R.id.mySettings_btn_loginOut);
		btn.setOnClickListener(listener);
		ll = (LinearLayout) findViewById(R.id.mySettings_ll_modifyPwd);
		ll.setOnClickListener(listener);
		ll = (LinearLayout) findViewById(R.id.mySettings_ll_userImg);
		ll.setOnClickListener(listener);
	}

	private void initUserInfo() {
		if (UserInfoHelp.isLogin) {
			findViewById(R.id.mySettings_btn_loginOut).setVisibility(View.VISIBLE);
			tv = (TextView) findViewById(R.id.mySettings_tv_phoneNum);
			tv.setText(UserInfoHelp.mobile);
			tv = (TextView) findViewById(R.id.mySettings_nickName);
			tv.setText(UserInfoHelp.userInfoModel.getUserInfo()
					.getNickname());
			tv = (TextView) findViewById(R.id.mySettings_eMail);
			tv.setText(UserInfoHelp.userInfoModel.getUserInfo()
					.getEmail());
			tv = (TextView) findViewById(R.id.mySettings_realName);
			tv.setText(UserInfoHelp.userInfoModel.getUserInfo()
					.getActualName());
			// civ is looked up once and reused; the upload callback draws into it.
			if (civ == null) {
				civ = (CircleImageView) findViewById(R.id.mySettings_iv_icon);
			}
			// A cached bitmap in userImg takes priority over loading userImgUrl, so a
			// just-uploaded avatar shows without a network fetch.
			if (UserInfoHelp.userImg != null) {
				civ.setImageBitmap(UserInfoHelp.userImg);
			} else {
				ImageLoader.getInstance().displayImage(
						UserInfoHelp.userImgUrl, civ);
			}
		} else {
			// Logged-out state blanks every field, shows the plain avatar and hides the logout
			// button.
			((CircleImageView) findViewById(R.id.mySettings_iv_icon)).setImageResource(R.drawable.ico_tx);
			tv = (TextView) findViewById(R.id.mySettings_tv_phoneNum);
			tv.setText("");
			tv = (TextView) findViewById(R.id.mySettings_nickName);
			tv.setText("");
			tv = (TextView) findViewById(R.id.mySettings_eMail);
			tv.setText("");
			tv = (TextView) findViewById(R.id.mySettings_realName);
			tv.setText("");
			btn = (Button) findViewById(R.id.mySettings_btn_loginOut);
			btn.setVisibility(View.GONE);
		}
	}

	// 收货地址
	public void myAddress(View v) {
		if (!UserInfoHelp.isLogin) {
			goLogin();
		} else {
			intent = new Intent(getApplicationContext(), MyAddressActivity.class);
			intent.putExtra("flag", "");
			startActivity(intent);
		}
	}

	// 关于
	public void about(View v) {
		intent = new Intent(getApplicationContext(), SetAboutActivity.class);
		startActivity(intent);
	}

	// 意见反馈
	public void option(View v) {
		intent = new Intent(getApplicationContext(), SetFeedbackActivity.class);
		startActivity(intent);
	}

	@SuppressLint("InflateParams")
	// 编辑框
	public void alertDialog(View v) {
		if (!UserInfoHelp.isLogin) {
			goLogin();
		} else {
			// A new view and dialog are built on each call, and the confirm handler reads the
			// input from the current alertView.
			alertView = this.getLayoutInflater().inflate(
					R.layout.view_dialog_userinfo, null);
			dialog = new Dialog(this, R.style.dialog);
			dialog.setContentView(alertView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			// The dialog takes 90% of the screen width, for example 972 pixels on a 1080-pixel
			// display.
			lp.width = (int) (display.getWidth() * 0.9);
			dialog.getWindow().setAttributes(lp);
			tv = (TextView) alertView.findViewById(R.id.dialog_tv_cancle);
			tv.setOnClickListener(listener);
			tv = (TextView) alertView.findViewById(R.id.dialog_tv_sure);
			tv.setOnClickListener(listener);
			// The tapped row picks the field. Any other id leaves the title and input as the
			// layout has them and leaves type as it was after the previous edit.
			switch (v.getId()) {
			case R.id.mySettings_ll_nickName:
				type = "昵称";
				tv = (TextView) alertView.findViewById(R.id.dialog_tv_title);
				tv.setText(type);
				et = (EditText) alertView.findViewById(R.id.dialog_et_enter);
				et.setHint("请输入" + type);
				et.setText(UserInfoHelp.userInfoModel.getUserInfo()
						.getNickname());
				break;
			case R.id.mySettings_ll_name:
				type = "真实姓名";
				tv = (TextView) alertView.findViewById(R.id.dialog_tv_title);
				tv.setText(type);
				et = (EditText) alertView.findViewById(R.id.dialog_et_enter);
				et.setHint("请输入您的" + type);
				et.setText(UserInfoHelp.userInfoModel.getUserInfo()
						.getActualName());
				break;
			case R.id.mySettings_ll_editEMail:
				type = "邮箱";
				tv = (TextView) alertView.findViewById(R.id.dialog_tv_title);
				tv.setText(type);
				et = (EditText) alertView.findViewById(R.id.dialog_et_enter);
				et.setHint("请输入您的" + type);
				et.setText(UserInfoHelp.userInfoModel.getUserInfo()
						.getEmail());
				break;
			default:
				break;
			}
			dialog.show();
		}
	}

	// 提示框
	private void alertLoginOut() {
		new AlertDialog.Builder(this)
				.setTitle("系统提示")
				.setMessage("确定要退出登录吗?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Redrawing right after logout switches the screen to the
								// logged-out view without waiting for onResume.
								loginOut();
								initUserInfo();
							}
						}).setNegativeButton("取消", null).show();
	}

	// 退出登录
	private void loginOut() {
		// Deletes the saved user file and resets the shared static state. The model is replaced by
		// a new empty UserInfoModel, not null.
		FilesHelp fh = new FilesHelp();
		fh.deleteFile("userInfo.txt", this);
		UserInfoHelp.isLogin = false;
		UserInfoHelp.userInfoModel = new UserInfoModel();
		UserInfoHelp.mobile = "";
		UserInfoHelp.userId = "";
		UserInfoHelp.email = "";
		UserInfoHelp.userImgUrl = "";
		UserInfoHelp.userImg = null;
	}

	// 监听对象的初始化方法
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mySettings_btn_loginOut:
				alertLoginOut();
				break;
			case R.id.mySettings_ll_modifyPwd:
				if (!UserInfoHelp.isLogin) {
					goLogin();
				} else {
					intent = new Intent(getApplicationContext(),
							UserPwdModifyActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.dialog_tv_cancle:
				dialog.dismiss();
				break;
			case R.id.dialog_tv_sure:
				et = (EditText) alertView
						.findViewById(R.id.dialog_et_enter);
				value = et.getText().toString();
				// Empty input only shows a toast, and the dialog stays open.
				if (value.equals("")) {
					Toast.makeText(getApplicationContext(),
							"请输入您的" + type, Toast.LENGTH_SHORT).show();
				} else {
					modify();
				}
				break;
			case R.id.mySettings_ll_userImg:
				if (!UserInfoHelp.isLogin) {
					goLogin();
				} else {
					cpu.alertChoosePhoto(MySettingsActivity.this, true);
				}
				break;
			default:
				break;
			}
		}
	};

	// webservice回调对象的初始化方法
	private WebServiceHelp.WebServiceCallback wsCallback = new WebServiceHelp.WebServiceCallback() {

		@Override
		public void doWebServiceCallback(String Method, String Json,
				boolean issuccess) {
			try {
				JSONObject jsonObj = new JSONObject(Json);
				if (userInfoEditMethod.equals(Method)) {
					// Only status code "0" applies the edit. On any other code the model, the file
					// and the dialog stay as they are.
					if (Utils
							.getJsonString(jsonObj.getJSONObject("status"),
									"code").equals("0")) {
						if ("昵称".equals(type)) {
							updateNickName();
						} else if ("邮箱".equals(type)) {
							updateEmail();
						} else if ("真实姓名".equals(type)) {
							updateActualName();
						}
						// Rewrites userInfo.txt, the same file loginOut deletes, with the whole
						// model as JSON.
						Gson gson = new Gson();
						FilesHelp fh = new FilesHelp();
						fh.saveTextStr("userInfo.txt", gson
								.toJson(UserInfoHelp.userInfoModel),
								getApplicationContext());
						dialog.dismiss();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 4 crops the photo at ChoosePhotosUtil.PHOTO_DIR with picName, 5 crops the first
		// path in the imgPath extra, and 6 passes the returned data to takePhoto for upload.
		// Results other than RESULT_OK are ignored.
		switch (requestCode) {
		case 4:
			if (resultCode == RESULT_OK) {
				if (requestCode == 4) {
					cutImg(requestCode, data, 0);
				}
			}
			break;
		case 5:
			if (resultCode == RESULT_OK) {
				if (requestCode == 5) {
					cutImg(requestCode, data, 1);
				}
			}
			break;
		case 6:
			System.out.println("收到回复");
			if (resultCode == RESULT_OK) {
				if (requestCode == 6) {
					takePhoto(requestCode, data);
				}
			}
			break;
		}
	}

	public void takePhoto(int requestCode, Intent data) {
		picPath = cpu.doPhoto(requestCode, data);
		// doPhoto signals failure with an empty path, which gets a toast and no upload.
		if ("".equals(picPath)) {
			Toast.makeText(getApplicationContext(), "图片出错，请重试",
					Toast.LENGTH_SHORT).show();
		} else {
			if (requestCode == 6) {
				upLoadImg(picPath);
			} else {
				upLoadImg(picPath);
			}
		}
	}

	private void upLoadImg(String picPath) {
		UploadUtil uploadUtil = UploadUtil
				.getInstance(this, 1);
		uploadUtil.setUpLoadDoneCallback(uploadCallBack);
		Map<String, String> params = new HashMap<String, String>();
		// userId and uploadType are sent along with the file, which goes under the field name
		// file.
		params.put("userId", UserInfoHelp.userId);
		params.put("uploadType", "userIco");
		uploadUtil.uploadFile(picPath, "file", UrlHelp.WEB_SERVICE_IP + "/uploadFile.aspx",
				params);
	}

	private UploadUtil.UploadCallback uploadCallBack = new UploadUtil.UploadCallback() {

		@Override
		public void doUploadCallback(int status) {
			// Only an upload the server took (HTTP 200) shows the local picPath. If it cannot be
			// decoded, decodeFile gives null and the old image stays.
			Bitmap bmp = BitmapFactory.decodeFile(picPath);
			if (status != HttpURLConnection.HTTP_OK) {
				Toast.makeText(getApplicationContext(), "图片上传失败,请重试", Toast.LENGTH_SHORT).show();
			} else if (bmp != null) {
				UserInfoHelp.userImg = bmp;
				civ.setImageBitmap(UserInfoHelp.userImg);
			}
		}
	};

	public void cutImg(int requestCode, Intent data, int flag) {
		Uri uri;
		if (flag == 1) {// 选择相册
			// Only the first entry of the imgPath array is used.
			String picPath = data.getStringArrayExtra("imgPath")[0];
			File out = new File(picPath);
			uri = Uri.fromFile(out);
		} else {// 拍照
			File out = new File(ChoosePhotosUtil.PHOTO_DIR, ChoosePhotosUtil.picName);
			uri = Uri.fromFile(out);
		}
		cpu.crop(uri);
	}

	private void modify() {
		// The same map is reused, and each call overwrites its four keys.
		userInfoEditMap.put("userId", UserInfoHelp.userId);
		userInfoEditMap.put("yzm", "YOUR_YZM_KEY");
		userInfoEditMap.put("type", type);
		userInfoEditMap.put("value", value);
		wsh.RequestWebService(userInfoEditMethod, userInfoEditMap, true, "正在加载...");
	}

	/**
	 * The three update methods run only after the server accepted the edit. Each writes value into
	 * the shared model and redraws the screen.
	 */
	private void updateNickName() {
		UserInfoHelp.userInfoModel.getUserInfo().setNickname(value);
		initUserInfo();
	}

	private void updateEmail() {
		UserInfoHelp.userInfoModel.getUserInfo().setEmail(value);
		initUserInfo();
	}

	private void updateActualName() {
		UserInfoHelp.userInfoModel.getUserInfo().setActualName(value);
		initUserInfo();
	}
}

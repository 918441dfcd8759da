/*
 * Shows a bottom dialog offering camera or album, starts the chosen screen for a result, and can
 * later crop an image into a square file in the cache directory. Calls must come in order:
 * alertChoosePhoto stores the activity that takePhoto, pickPhoto and crop use, and crop sets the
 * file that doPhoto reads. The camera file's name stays in the static picName, so the host can
 * locate the picture under PHOTO_DIR when the result arrives.
 */
package com.nbheyi.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrodor.pulemao.PhotoAlbumActivity;
import com.lorrodor.pulemao.R;

import java.io.File;

/**
 * 选择头像:拍照(请求码4)、相册(请求码5)、裁剪(请求码6)
 */
public class ChoosePhotosUtil {
	// 拍照保存的目录和文件名
	public static File PHOTO_DIR = new File(
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera");
	/**
	 * Empty until takePhoto runs; after that it holds the last capture's name in the form of
	 * milliseconds followed by .jpg.
	 */
	public static String picName = "";
	/**
	 * Set by alertChoosePhoto and used by every later step.
	 */
	private Activity activity;
	private File cropFile;

	// 弹出选择框;cancelable:点框外是否关闭
	public void alertChoosePhoto(Activity activity, boolean cancelable) {
		this.activity = activity;
		View alertView = LayoutInflater.from(activity).inflate(R.layout.alert_select_pic, null);
		final Dialog dialog = new Dialog(activity, R.style.dialog_share);
		dialog.setContentView(alertView);
		dialog.setCanceledOnTouchOutside(cancelable);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first for all three buttons; the cancel button only
				// reaches the default branch.
				dialog.dismiss();
				switch (v.getId()) {
				case R.id.btn_take_photo:
					takePhoto();
					break;
				case R.id.btn_pick_photo:
					pickPhoto();
					break;
				default:
					break;
				}
			}
		};
		alertView.findViewById(R.id.btn_take_photo).setOnClickListener(listener);
		alertView.findViewById(R.id.btn_pick_photo).setOnClickListener(listener);
		alertView.findViewById(R.id.btn_cancel).setOnClickListener(listener);
		dialog.show();
		// Anchors the dialog at the bottom, full width, with its height fitting the content.
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	// 拍照
	private void takePhoto() {
		PHOTO_DIR.mkdirs();
		picName = System.currentTimeMillis() + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT set, the camera writes the full image to this file instead of
		// returning a thumbnail.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(PHOTO_DIR, picName)));
		activity.startActivityForResult(intent, 4);
	}

	// 从相册选择
	private void pickPhoto() {
		Intent intent = new Intent(activity, PhotoAlbumActivity.class);
		activity.startActivityForResult(intent, 5);
	}

	// 裁剪为200x200,结果写入缓存目录
	public void crop(Uri uri) {
		// The file name is fixed, so each crop replaces the previous one. Deleting the file first
		// leaves its length at 0 unless the crop writes a new one.
		cropFile = new File(activity.getCacheDir(), "crop_userIco.jpg");
		cropFile.delete();
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("scale", true);
		// With return-data false, the cropped image goes only to the output file and not into the
		// result intent.
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
		activity.startActivityForResult(intent, 6);
	}

	// 裁剪结果的路径,没有结果时返回""
	public String doPhoto(int requestCode, Intent data) {
		// Checks the file length rather than the intent, so a cancelled or failed crop leaves 0
		// bytes and returns an empty string. Neither requestCode nor data is read.
		if (cropFile.length() > 0) {
			return cropFile.getAbsolutePath();
		}
		return "";
	}
}

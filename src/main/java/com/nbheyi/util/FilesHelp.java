/*
 * Reads and writes whole UTF-8 text files, by name, in the app's private file storage; IO errors
 * are only printed.
 */
package com.nbheyi.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 应用私有目录下的文本文件读写
 */
public class FilesHelp {

	public void saveTextStr(String name, String text, Context context) {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any existing file of the same name.
			fos = context.openFileOutput(name, Context.MODE_PRIVATE);
			fos.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 读取失败时返回""
	public String getTxtFileStr(String name, Context context) {
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(name);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Reads in 4 KB chunks until read returns -1, then decodes all the bytes at once, so a
			// multi-byte character split across chunks stays whole.
			byte[] buf = new byte[4096];
			int len;
			while ((len = fis.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			return new String(bos.toByteArray(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean fileIsExists(String name, Context context) {
		// getFileStreamPath resolves the name in the same private directory that openFileOutput
		// and openFileInput use.
		return context.getFileStreamPath(name).exists();
	}

	public void deleteFile(String name, Context context) {
		context.deleteFile(name);
	}
}

/*
 * File helpers for text. The two Sdcard methods read and overwrite files under AppSetingManager's
 * log path, and writeFile appends to any path. Both writers create missing parent folders and
 * encode UTF-8. The delete helpers report a boolean instead of throwing.
 */
package com.galrifen.Tmsp7.baidulocation.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FileUtil {

	/**
	 * 写日志目录下的文件（覆盖）
	 */
	public static void writeFileSdcardFile(String fileName, String content) throws IOException {
		write(new File(AppSetingManager.EM_TMSP_SAVE_URL.getLogPath(), fileName), content, false);
	}

	/**
	 * 读日志目录下的文件，不存在时为空串
	 */
	public static String readFileSdcardFile(String fileName) throws IOException {
		File file = new File(AppSetingManager.EM_TMSP_SAVE_URL.getLogPath(), fileName);
		if (!file.exists())
			return "";
		FileInputStream in = new FileInputStream(file);
		try {
			// The buffer is sized from file.length() and filled in a loop, since one read may
			// return fewer bytes. If the file shrinks meanwhile, reading ends early and only the
			// bytes read are decoded.
			byte[] buffer = new byte[(int) file.length()];
			int read = 0;
			while (read < buffer.length) {
				int n = in.read(buffer, read, buffer.length - read);
				if (n < 0)
					break;
				read += n;
			}
			return new String(buffer, 0, read, StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/**
	 * 追加内容到文件（完整路径），目录不存在时创建
	 */
	public static void writeFile(String filePath, String content) throws IOException {
		write(new File(filePath), content, true);
	}

	private static void write(File file, String content, boolean append) throws IOException {
		File dir = file.getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();
		// If the folders couldn't be made, this constructor throws FileNotFoundException.
		FileOutputStream out = new FileOutputStream(file, append);
		try {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	public static boolean deleteFile(String filePath) {
		File file = new File(filePath);
		// Returns false for a folder or a missing path and deletes nothing.
		return file.isFile() && file.delete();
	}

	/**
	 * 删除目录及其下所有文件
	 */
	public static boolean deleteDirectory(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.isDirectory())
			return false;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Stops at the first failed delete and returns false, leaving the remaining
				// entries. The folder itself is removed last, once it is empty.
				boolean ok = f.isFile() ? f.delete() : deleteDirectory(f.getAbsolutePath());
				if (!ok)
					return false;
			}
		}
		return dir.delete();
	}
}

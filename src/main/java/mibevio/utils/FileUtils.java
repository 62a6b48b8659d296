/*
 * Builds paths under the external storage root and creates, checks, writes and reads files there.
 * Each method takes a directory and a file name relative to that root, and the write and read
 * helpers report failure by returning null instead of throwing.
 */
package mibevio.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Files under external storage; every path given is relative to its root.
 */
public class FileUtils {
	private String SDPATH;

	public FileUtils() {
		// The root is read once, when the object is built. Its trailing separator lets every
		// method join paths by plain concatenation.
		SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	}

	public File creatSDFile(String fileName, String dir) throws IOException {
		File file = new File(SDPATH + dir + File.separator + fileName);
		// createNewFile leaves an existing file in place; write2SDFromInputStream's
		// FileOutputStream then truncates it.
		file.createNewFile();
		return file;
	}

	public File creatSDDir(String dirName) {
		File dir = new File(SDPATH + dirName);
		// mkdirs also creates missing parents and does nothing if the directory already exists.
		dir.mkdirs();
		return dir;
	}

	public boolean isFileExist(String fileName, String path) {
		File file = new File(SDPATH + path + File.separator + fileName);
		return file.exists();
	}

	/**
	 * Copies the stream into path/fileName; returns null when writing fails.
	 */
	public File write2SDFromInputStream(String path, String fileName, InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			// The directory must exist before createNewFile, which fails when the parent is
			// missing.
			creatSDDir(path);
			file = creatSDFile(fileName, path);
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];
			int len;
			// The data is copied in 4 KB chunks until read returns -1 at end of stream. The input
			// stream is not closed here, so the caller keeps it.
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		} finally {
			try {
				// output is still null if the failure came before it was opened; the resulting
				// exception is caught here.
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * The file's text as UTF-8, lines joined without separators; null when it cannot be read.
	 */
	public String getStringFromFile(String fileName, String path) {
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(SDPATH + path
					+ File.separator + fileName), "utf-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// finally still runs after this return, so the reader is closed or its null is caught.
			return null;
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}

/*
 * Downloads from a URL either as text or into a file. Download joins every line the response
 * yields. downloadFile writes through FileUtils and skips the fetch when the file already exists.
 * getInputStreamFromUrl opens the connection and returns its raw stream, which downloadFile closes
 * in its finally block.
 */
package mibevio.download;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import mibevio.utils.FileUtils;

public class HttpDownloader {

	public String Download(String urlstr) {

		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader buffer = null;
		try {

			URL url = new URL(urlstr);
			HttpURLConnection httpurlconn = (HttpURLConnection) url
					.openConnection();
			// 将url资源的内容转成BufferReader并使用BufferedReader的readLine()的实现读取
			buffer = new BufferedReader(new InputStreamReader(
					httpurlconn.getInputStream()));
			// readLine strips line terminators and nothing adds them back, so a body "a\nb" comes
			// back as "ab"; on any exception the text read so far is returned.
			while ((line = buffer.readLine()) != null) {
				sb.append(line);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				buffer.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return sb.toString();
	}

	/** 下载文件 **/

	public int downloadFile(String urlstr, String path, String filename) {

		InputStream inputStream = null;
		try {
			FileUtils fileUtils = new FileUtils();
			// Return codes: 1 if the file already exists and nothing is downloaded, 0 after a
			// successful write, and -1 if FileUtils returns null or any step throws.
			if (fileUtils.isFileExist(filename, path) == true) {
				return 1;
			} else {
				inputStream = getInputStreamFromUrl(urlstr);
				File resultfile = fileUtils.write2SDFromInputStream(path,
						filename, inputStream);
				if (resultfile == null) {
					return -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				inputStream.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return 0;
	}

	/** 得到InputStream */
	public InputStream getInputStreamFromUrl(String urlstr)
			throws MalformedURLException, IOException {
		URL url = new URL(urlstr);
		HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();
		return urlconn.getInputStream();
	}
}

/*
 * Fetches an XML weather response for a city over HTTP and saves it to a file, returning 1 on
 * success and 0 otherwise. xmlDownloadToFile URL-encodes the city name as UTF-8, appends it to
 * preUrl and passes the result to getXmlFromApi. getXmlFromApi returns the response body only for
 * status 200, and the sentinel "erro" for any other status or any exception. Any other string is
 * written through FileUtils into fileName under path.
 */
package mibevio.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import mibevio.utils.FileUtils;

public class DownloadXml {

	private String preUrl = "http://www.google.com/ig/api?weather=";
	private String path = "iloverun";
	private String fileName = "weather.xml";

	/**
	 * ReadXmlFromNet
	 * 
	 * @param url
	 *            String - XMLPath
	 * @return String - XML
	 */
	private String getXmlFromApi(String url) {
		// The sentinel stays in place for non-200 responses, so callers treat an error status the
		// same as a thrown exception.
		String xml = "erro";
		HttpGet getMethod = new HttpGet(url);
		DefaultHttpClient client = new DefaultHttpClient();

		try {
			HttpResponse response = client.execute(getMethod);

			if (response.getStatusLine().getStatusCode() == 200) {
				xml = EntityUtils.toString(response.getEntity());
			}

		} catch (ClientProtocolException e) {
			xml = "erro";
			e.printStackTrace();

		} catch (IOException e) {
			xml = "erro";
			e.printStackTrace();

		} catch (Exception e) {
			xml = "erro";
			e.printStackTrace();
		} finally {
			// Releases the connection, also when a non-200 body was left unread.
			client.getConnectionManager().shutdown();
		}
		return xml;
	}

	public int xmlDownloadToFile(String cityName) {
		String xmlstr;
		try {
			xmlstr = getXmlFromApi(preUrl + URLEncoder.encode(cityName, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			return 0;
		}
		if (!xmlstr.equals("erro")) {
			FileUtils fileUtils = new FileUtils();
			File resultFile = null;
			OutputStream outStream = null;
			try {
				fileUtils.creatSDDir(path);
				resultFile = fileUtils.creatSDFile(fileName, path);
				outStream = new FileOutputStream(resultFile);
				OutputStreamWriter outWrite = new OutputStreamWriter(outStream);
				outWrite.write(xmlstr);
				outWrite.flush();
				outWrite.close();
				outStream.flush();
			} catch (Exception e) {

				e.printStackTrace();
				return 0;

			} finally {
				try {
					outStream.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			// Reaching here means the writer closed without an exception, and 1 is returned only
			// when FileUtils handed back a file.
			return resultFile != null ? 1 : 0;
		}
		return 0;
	}
}

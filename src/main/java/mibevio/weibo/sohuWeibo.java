/*
 * Wraps a microblog HTTP API whose requests are signed with OAuth 1.0 through signpost. getToken
 * trades a user name and password for an access token and secret through xAuth, and every other
 * method needs that pair to sign its own request. Each method builds its own consumer from KEY and
 * SECRET and opens a single HttpURLConnection. It reports back through a status array, a 1/0 code,
 * or the raw response body. getUsers and getMes page through getFans and getMessage, feeding each
 * XML page to a SAX handler that shares one result list, and stop when a page's root element is
 * empty.
 */
package mibevio.weibo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.http.HttpParameters;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import mibevio.messagemodel.message;
import mibevio.usermodel.User;
import mibevio.xml.MessageContentHandler;
import mibevio.xml.UserContentHandler;

public class sohuWeibo {
	/**
	 * App credentials shared by every consumer this class builds; the token pair passed to each
	 * method is signed on top of them.
	 */
	private static String KEY = "YOUR_APP_KEY";
	private static String SECRET = "YOUR_APP_SECRET";

	/**
	 * Returns {status, token, secret}: "ok" with the parsed pair on 200, "erro" with empty strings
	 * on 401 or any other code, and "httperro" when any step throws, including a reply the parsing
	 * below cannot split.
	 */
	public String[] getToken(String userName, String passWord) {
		OAuthConsumer consumer = new DefaultOAuthConsumer(KEY, SECRET);
		HttpURLConnection httpconn = null;
		try {
			String urlStr = "http://api.t.sohu.com/oauth/access_token";
			URL url = new URL(urlStr);
			httpconn = (HttpURLConnection) url.openConnection();
			httpconn.setDoOutput(true);
			httpconn.setDoInput(true);
			httpconn.setRequestMethod("POST");
			// 设置xauth参数
			HttpParameters para = new HttpParameters();
			// Values are encoded once, and the same encoded strings go both to the signer and into
			// the body, so the signature covers exactly what is sent.
			String username = URLEncoder.encode(userName, "utf-8");
			String password = URLEncoder.encode(passWord, "utf-8");
			para.put("x_auth_username", username);
			para.put("x_auth_password", password);
			para.put("x_auth_mode", "client_auth");
			// The xAuth fields reach the signer only as extra parameters, because sign() runs on
			// the connection before any body is written.
			consumer.setAdditionalParameters(para);
			// Signing adds the Authorization header, so it has to happen before getOutputStream();
			// after that, HttpURLConnection refuses new request headers.
			consumer.sign(httpconn);
			OutputStream out = httpconn.getOutputStream();
			String str = "x_auth_username=" + username + "&x_auth_password="
					+ password + "&x_auth_mode=client_auth";
			out.write(str.getBytes());
			out.flush();
			out.close();
			httpconn.connect();
			if (httpconn.getResponseCode() == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpconn.getInputStream()));
				String b;
				StringBuffer sb = new StringBuffer();
				while ((b = reader.readLine()) != null) {
					sb.append(b);
				}
				// 对得到的字符串进行分割处理
				String result = sb.toString();
				// For a reply like oauth_token=abc&oauth_token_secret=def&x=1, temp starts at the
				// first '=', and the token is "abc", the text up to the first '&'.
				String temp = result.substring(result.indexOf("="));
				String token = temp.substring(1, temp.indexOf("&"));
				temp = temp.substring(temp.indexOf("secret="));
				// Skips the 7 characters of "secret=" and stops at the next '&', giving "def"; the
				// reply therefore has to carry another field after the secret.
				String token_secret = temp.substring(7, temp.indexOf("&"));
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 成功登录
				return new String[] { "ok", token, token_secret };
			} else if (httpconn.getResponseCode() == 401) {
				return new String[] { "erro", "", "" };// 用户名或密码错误
			}
			httpconn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			return new String[] { "httperro", "", "" };// http通讯出现异常
		}
		return new String[] { "erro", "", "" };
	}

	/**
	 * Posts a text-only status and returns 1 on HTTP 200, or 0 on any other code or exception; the
	 * response body is only echoed to the console.
	 */
	public int publishBlogWithoutPic(String token, String token_secret,
			String content) {
		HttpURLConnection httpconn = null;
		OAuthConsumer consumer = new DefaultOAuthConsumer(KEY, SECRET);
		consumer.setTokenWithSecret(token, token_secret);
		OutputStream out = null;
		try {
			URL url = new URL("http://api.t.sohu.com/statuses/update.json"); // 发表微博的http地址
			httpconn = (HttpURLConnection) url.openConnection();
			httpconn.setDoOutput(true);
			httpconn.setRequestMethod("POST");

			// 设置xauth参数
			HttpParameters para = new HttpParameters();
			// URLEncoder turns spaces into '+', so they are rewritten to %20 in both the signed
			// value and the body to keep the two identical.
			String status = URLEncoder.encode(content, "utf-8").replaceAll(
					"\\+", "%20");
			para.put("status", status);
			consumer.setAdditionalParameters(para);
			consumer.sign(httpconn);

			out = httpconn.getOutputStream();
			out.write(("status=" + URLEncoder.encode(content, "utf-8"))
					.replaceAll("\\+", "%20").getBytes());
			System.out.println("Sending request......");

			httpconn.connect();
			int result;
			if (httpconn.getResponseCode() == 200) {
				System.out.println("Response:" + httpconn.getResponseCode()
						+ "  " + httpconn.getResponseMessage());
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpconn.getInputStream()));
				String b;
				StringBuffer sb = new StringBuffer();
				while ((b = reader.readLine()) != null) {
					sb.append(b);
					System.out.println(b);
				}
				reader.close();
				result = 1;
			} else
				result = 0;
			httpconn.disconnect();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}finally{
			try {
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uploads a status with one image as multipart/form-data and returns 1 on HTTP 200, else 0;
	 * the image is always labelled postpic.jpg and image/jpeg, whatever picPath points to.
	 */
	public int publishBlogWithPic(String token, String token_secret,
			String wenzi, String picPath) {
		HttpURLConnection httpconn = null;
		OAuthConsumer consumer = new DefaultOAuthConsumer(KEY, SECRET);
		consumer.setTokenWithSecret(token, token_secret);
		try {
			URL url = new URL("http://api.t.sohu.com/statuses/upload.json");
			httpconn = (HttpURLConnection) url.openConnection();
			httpconn.setDoOutput(true);
			httpconn.setRequestMethod("POST");
			// 设置xauth参数
			HttpParameters para = new HttpParameters();
			// The status part carries the same URL-encoded text that is given to the signer, since
			// the signer learns the status only through the extra parameters.
			String status = URLEncoder.encode(wenzi, "utf-8").replaceAll("\\+",
					"%20");
			para.put("status", status);
			// Every part opens with "--" plus this boundary, and the body closes with it plus
			// "--", matching the boundary announced in the Content-Type header.
			String boundary = "---------------------------37531613912423";
			String content = "--"
					+ boundary
					+ "\r\nContent-Disposition: form-data; name=\"status\"\r\n\r\n";
			String pic = "\r\n--"
					+ boundary
					+ "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"postpic.jpg\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n";
			String end = "\r\n--" + boundary + "--\r\n";
			byte[] end_data = end.getBytes();
			File f = new File(picPath);

			FileInputStream stream = new FileInputStream(f);
			// The whole image is held in memory, sized by f.length(), which is also the figure
			// Content-Length counts below.
			byte[] file = new byte[(int) f.length()];
			stream.read(file);
			stream.close();
			httpconn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			// Sum of the five pieces written below, in bytes; it must match them exactly, so any
			// new part has to be added here too.
			long dataLength = content.getBytes().length
					+ status.getBytes().length + pic.getBytes().length
					+ f.length() + end_data.length;
			httpconn.setRequestProperty("Content-Length",
					String.valueOf(dataLength));
			consumer.setAdditionalParameters(para);
			consumer.sign(httpconn);
			OutputStream out = httpconn.getOutputStream();
			out.write(content.getBytes());
			out.write(status.getBytes());
			out.write(pic.getBytes());
			out.write(file);
			out.write(end_data);
			out.flush();
			out.close();

			System.out.println("Sending request......");

			httpconn.connect();
			int resCode = httpconn.getResponseCode();
			if (resCode == 200) {
				System.out.println("Response: " + httpconn.getResponseCode()
						+ " " + httpconn.getResponseMessage());
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpconn.getInputStream()));
				String b;
				StringBuffer sb = new StringBuffer();
				while ((b = reader.readLine()) != null) {
					sb.append(b);
					System.out.println(b);
				}
				reader.close();
				return 1;
			} else {
				return 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	// 获取登录用户的所有的关注着列表
	public String getFriends(String token, String token_secret) {
		// Returns the raw XML of friends.xml as one string, or null when the code is not 200 or
		// the request throws.
		OAuthConsumer consumer = new DefaultOAuthConsumer(KEY, SECRET);
		consumer.setTokenWithSecret(token, token_secret);
		String urlStr = "http://api.t.sohu.com/statuses/friends.xml";
		String result = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection httpconn = (HttpURLConnection) url
					.openConnection();
			httpconn.setDoInput(true);
			httpconn.setRequestMethod("GET");
			consumer.sign(httpconn);
			httpconn.connect();
			System.out.println("Response: " + httpconn.getResponseCode() + " "
					+ httpconn.getResponseMessage());
			if (httpconn.getResponseCode() == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpconn.getInputStream()));
				String b;
				StringBuffer sb = new StringBuffer();
				while ((b = reader.readLine()) != null) {
					sb.append(b);
				}
				result = sb.toString();
				System.out.println(result);
				reader.close();
			}
			httpconn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}


	// 获取登录用户的粉丝列表（按游标分页）
	public String getFans(String token, String token_secret, String cursorId) {
		OAuthConsumer consumer = new DefaultOAuthConsumer(KEY, SECRET);
		consumer.setTokenWithSecret(token, token_secret);
		// cursorId goes into the query unencoded; getUsers passes -1 for the first page and then
		// the value from each page's cursor_id element.
		String urlStr = "http://api.t.sohu.com/statuses/followers.xml?cursor="
				+ cursorId;
		String result = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection httpconn = (HttpURLConnection) url
					.openConnection();
			httpconn.setDoInput(true);
			httpconn.setRequestMethod("GET");
			consumer.sign(httpconn);
			httpconn.connect();
			System.out.println("Response: " + httpconn.getResponseCode() + " "
					+ httpconn.getResponseMessage());
			if (httpconn.getResponseCode() == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpconn.getInputStream()));
				String b;
				StringBuffer sb = new StringBuffer();
				// readLine drops line breaks, so the XML comes back on one line; getUsers relies
				// on this when it compares the text right after the declaration.
				while ((b = reader.readLine()) != null) {
					sb.append(b);
				}
				result = sb.toString();
				System.out.println(result);
				reader.close();
			}
			httpconn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// 发私信
	public int mailToFriend(String token, String token_secret, String id,
			String content) {
		// Sends a direct message and returns 1 on HTTP 200, otherwise 0.
		HttpURLConnection httpconn = null;
		OAuthConsumer consumer = new DefaultOAuthConsumer(KEY, SECRET);
		consumer.setTokenWithSecret(token, token_secret);
		try {
			String urlStr = "http://api.t.sohu.com/direct_messages/new.xml";
			URL url = new URL(urlStr);

			httpconn = (HttpURLConnection) url.openConnection();
			httpconn.setDoInput(true);
			httpconn.setDoOutput(true);
			httpconn.setRequestMethod("POST");

			HttpParameters para = new HttpParameters();
			// The user id goes into the signer and the body as given, unencoded, while the text is
			// encoded with %20 for spaces, as in the status methods.
			para.put("user", id);
			String text = URLEncoder.encode(content, "utf-8").replaceAll("\\+",
					"%20");
			para.put("text", text);
			consumer.setAdditionalParameters(para);
			consumer.sign(httpconn);

			OutputStream out = httpconn.getOutputStream();
			String str = "user=" + id + "&text=" + text;
			out.write(str.getBytes());
			out.flush();
			out.close();

			httpconn.connect();
			int resCode = httpconn.getResponseCode();
			System.out.println("Response:" + httpconn.getResponseCode() + "  "
					+ httpconn.getResponseMessage());
			if (resCode == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpconn.getInputStream()));
				String b;
				StringBuffer sb = new StringBuffer();
				while ((b = reader.readLine()) != null) {
					sb.append(b);
					System.out.println(b);
				}
				reader.close();
				return 1;
			}
			httpconn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	// 获取粉丝列表，逐页请求直到返回空结果
	public List<User> getUsers(String token,String token_secret){	
		XMLReader xmlReader = null;
		List<User> users = new ArrayList<User>();
		SAXParserFactory pf = SAXParserFactory.newInstance();
		// UserContentHandler reads localName, which only a namespace-aware parser fills in.
		pf.setNamespaceAware(true);
			try {
				xmlReader = pf.newSAXParser().getXMLReader();
				// The handler is handed the result list, so every parsed page adds to the same
				// list that this method returns.
				UserContentHandler handler = new UserContentHandler(users);
				xmlReader.setContentHandler(handler);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		
		// -1 asks for the first page; each later request uses the cursor read from the previous
		// reply.
		String cursor = "-1";
		String xmlStr = getFans(token, token_secret,cursor);
		// The loop stops on null (non-200 or a failed request) or when the text after the
		// declaration ending in "no"?> is exactly <result/>; +6 skips those six characters, so for
		// ...standalone="no"?><result/> the rest is "<result/>" and paging ends.
		while(xmlStr != null && !xmlStr.substring(xmlStr.indexOf("\"no\"?>")+6).equals("<result/>")){
			try {
				// A page that fails to parse is only logged, and paging still moves on to that
				// page's cursor.
				xmlReader.parse(new InputSource(new StringReader(xmlStr)));
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (SAXException saxe) {
				saxe.printStackTrace();
			}
			String tempStr = xmlStr.substring(xmlStr.indexOf("<cursor_id>"));
			// 11 is the length of "<cursor_id>", so this takes the text between the tags: for
			// <cursor_id>42</cursor_id> the next cursor is "42".
			cursor = tempStr.substring(11,tempStr.indexOf("</cursor_id>"));
			System.out.println("cursor----->" + cursor);
			xmlStr = getFans(token, token_secret,cursor);
		}
		return users;
	}
	
		
	// 获取登录用户指定页的私信列表
	public String getMessage(String token, String token_secret, int page) {

		OAuthConsumer consumer = new DefaultOAuthConsumer(KEY, SECRET);
		consumer.setTokenWithSecret(token, token_secret);
		// getMes numbers pages from 1; the body is returned whole, or null on a non-200 code or
		// exception.
		String urlStr = "http://api.t.sohu.com/direct_messages.xml?page="
				+ page;
		String result = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection httpconn = (HttpURLConnection) url
					.openConnection();
			httpconn.setDoInput(true);
			httpconn.setRequestMethod("GET");

			consumer.sign(httpconn);

			httpconn.connect();
			System.out.println("Response: " + httpconn.getResponseCode() + " "
					+ httpconn.getResponseMessage());
			if (httpconn.getResponseCode() == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpconn.getInputStream()));
				String b;
				StringBuffer sb = new StringBuffer();
				while ((b = reader.readLine()) != null) {
					sb.append(b);
				}
				result = sb.toString();
				System.out.println(result);
				reader.close();
			}
			httpconn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	// 获取所有私信，逐页请求直到返回空结果
	public List<message> getMes(String token,String token_secret){		
		List<message> meses = new ArrayList<message>();
		SAXParserFactory pf = SAXParserFactory.newInstance();
		// MessageContentHandler reads localName, which only a namespace-aware parser fills in.
		pf.setNamespaceAware(true);
		XMLReader xmlReader = null;
		try {
			xmlReader = pf.newSAXParser().getXMLReader();
			MessageContentHandler handler = new MessageContentHandler(meses);
			xmlReader.setContentHandler(handler);
		} catch (Exception e) {
		} 
		// Paging here is by page number, raised by one after each non-empty page, and ends on a
		// null reply or when the root after the declaration is an empty <direct-messages/>.
		int page = 1;
		String xmlStr = getMessage(token, token_secret,page);
		while(xmlStr != null && !xmlStr.substring(xmlStr.indexOf("\"no\"?>")+6).equals("<direct-messages/>")){
			try {
				xmlReader.parse(new InputSource(new StringReader(xmlStr)));
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (SAXException saxe) {
				saxe.printStackTrace();
			}
			page++;
			xmlStr = getMessage(token, token_secret,page);
		}
		return meses;
	}
	
	// 通过私信的id号删除该私信
	public int delMessage(String token, String token_secret, String id) {
		// Deletes one direct message by id, which is put straight into the path, and returns 1 on
		// HTTP 200, otherwise 0.
		OAuthConsumer consumer = new DefaultOAuthConsumer(KEY, SECRET);
		consumer.setTokenWithSecret(token, token_secret);
		// type=in is part of the URL's query, so OAuth signing includes it in the signature along
		// with the path.
		String urlStr = "http://api.t.sohu.com/direct_messages/destroy/" + id
				+ ".xml?type=in";
		try {
			URL url = new URL(urlStr);
			HttpURLConnection httpconn = (HttpURLConnection) url
					.openConnection();
			httpconn.setDoInput(true);
			// DELETE sends no body, so signing right after setting the method is all this request
			// needs before connecting.
			httpconn.setRequestMethod("DELETE");
			consumer.sign(httpconn);
			httpconn.connect();
			System.out.println("Response: " + httpconn.getResponseCode() + " "
					+ httpconn.getResponseMessage());
			if (httpconn.getResponseCode() == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpconn.getInputStream()));
				String b;
				StringBuffer sb = new StringBuffer();
				while ((b = reader.readLine()) != null) {
					sb.append(b);
				}
				String result = sb.toString();
				System.out.println(result);
				reader.close();
				return 1;
			}
			httpconn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

}

/*
 * Wraps a remote weibo HTTP API with OAuth 1.0 signing from the signpost library. getToken trades
 * a username and password for a token pair through xAuth. Every other method takes that token and
 * token_secret, builds a fresh DefaultOAuthConsumer from the shared KEY and SECRET, signs one
 * HttpURLConnection and reads the reply line by line. POST methods hand-encode their form body and
 * pass the same values to the consumer, so they enter the signature. The picture methods upload
 * the image as multipart, cut the image address out of the reply, and post it appended to the text
 * through publishBlogWithoutPic or publishBlogWithGeo. getUsers and getMes turn the raw JSON from
 * getIam, getFans and getMessage into User and message lists.
 */
package mibevio.weibo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.http.HttpParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mibevio.json.wangyiUserJsonParser;
import mibevio.messagemodel.message;
import mibevio.usermodel.User;

public class wangyiWeibo {

	
	/**
	 * Consumer credentials shared by every request. Each method builds its own consumer from them,
	 * so a change here alters the signature of all calls.
	 */
	private static String KEY = "YOUR_CONSUMER_KEY";
	private static String SECRET = "YOUR_CONSUMER_SECRET";
	
	/**
	 * 获取用户token与token_secret
	 * @param userName 用户名
	 * @param passWord 密码
	 * @return 若成功返回token与token_secret，若失败则返回错误信息
	 */
	public String[] getToken(String userName, String passWord)throws Exception {
		OAuthConsumer consumer = new DefaultOAuthConsumer(KEY,SECRET);
		// Result if the code falls through without a 200 or 401 reply. The first element is a
		// status word and the other two stay empty.
		String[] re= {"erro", "", ""};
		try {
			String urlStr = "http://api.t.163.com/oauth/access_token";
			HttpURLConnection httpconn = (HttpURLConnection) new URL(urlStr).openConnection();
			httpconn.setDoOutput(true);
			httpconn.setDoInput(true);
			httpconn.setRequestMethod("POST");
			HttpParameters para = new HttpParameters();
			// Username and password are encoded once, and the same strings go both to the
			// signature parameters and into the body. If the two ever differed, the server's
			// signature check would fail.
			String username = URLEncoder.encode(userName, "utf-8");
			String password = URLEncoder.encode(passWord, "utf-8");
			para.put("x_auth_username", username);
			para.put("x_auth_password", password);
			para.put("x_auth_mode", "client_auth");
			consumer.setAdditionalParameters(para);
			// Signing adds the Authorization header, so it must come after the method and extra
			// parameters are set. It must also come before getOutputStream, because
			// HttpURLConnection rejects new request headers once the body stream has opened the
			// connection.
			consumer.sign(httpconn);
			OutputStream out = httpconn.getOutputStream();
			out.write(("x_auth_username="+username+"&x_auth_password="+password+"&x_auth_mode="+"client_auth").getBytes());
			out.flush();
			out.close();
			httpconn.connect();
			if(httpconn.getResponseCode()==200){
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));
				StringBuffer sb = new StringBuffer();
				do{
					String line = reader.readLine();
					if(line==null){
						break;
					}
					sb.append(line);
				}while(true);
				String result = sb.toString();
				// Token extraction trace: a reply "oauth_token=abc&oauth_token_secret=xyz" gives
				// "=abc&..." here and "abc" on the next line. The search for "secret=" then leaves
				// "secret=xyz", and substring(7) skips those seven characters to give "xyz". This
				// relies on the token being the first pair in the reply.
				String temp = result.substring(result.indexOf("="));
				String token = temp.substring(1, temp.indexOf("&"));
				temp = temp.substring(temp.indexOf("secret="));
				String token_secret = temp.substring(7);
				re = new String[] {"ok",token,token_secret};
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return re;
			}else if(httpconn.getResponseCode()==401){
				// A 401 reply returns the server's response message as the status word, with both
				// token fields empty.
				return new String[] {httpconn.getResponseMessage(),"",""};
			}
			httpconn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, from the network or from the substring parsing above, replaces the
			// result with "httperro".
			re = new String[] {"httperro","",""};
		}
		return re;
	}
	
	/**
	 * 网易微博纯文字发布接口
	 * @param token 用户token
	 * @param token_secret 用户token_secret
	 * @param content 微博内容
	 * @return 发布成功与否，1为成功，0为其他错误
	 */
	public int publishBlogWithoutPic(String token,String token_secret,String content){
		OAuthConsumer consumer = new DefaultOAuthConsumer(KEY,SECRET);
		// The user's access token pair. Together with KEY and SECRET it produces the signature for
		// this request.
		consumer.setTokenWithSecret(token,token_secret);
		OutputStream out = null;
		int result;
		try{
			URL url = new URL("http://api.t.163.com/statuses/update.json");
			HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
			httpconn.setDoOutput(true);
			httpconn.setRequestMethod("POST");
			HttpParameters para = new HttpParameters();
			String temp = URLEncoder.encode(content,"utf-8");
			temp = temp.replaceAll("\\+", "%20");
			para.put("status", temp);
			consumer.setAdditionalParameters(para);
			consumer.sign(httpconn);
			out = httpconn.getOutputStream();
			out.write( ("status="+URLEncoder.encode(content,"utf-8")).replaceAll("\\+", "%20").getBytes());
			System.out.println("Sending request......");
			httpconn.connect();
			// Only a 200 reply counts as success. The reply body is read and printed but not
			// parsed.
			if(httpconn.getResponseCode()==200){
				System.out.println("Response:"+httpconn.getResponseCode()+"  "+httpconn.getResponseMessage());
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));
				StringBuffer sb = new StringBuffer();
				do{
					String line = reader.readLine();
					if(line==null){
						break;
					}
					sb.append(line);
					System.out.println(line);
				}while(true);
				reader.close();
				result = 1;
			}else{
				result = 0;
			}
			httpconn.disconnect();
		}catch(Exception e){
			e.printStackTrace();
			result = 0;
		}finally{
			// The finally block flushes and closes the body stream on every path. If the stream
			// was never opened, the resulting exception is caught here too, and the return value
			// already set in the try or catch is kept.
			try {
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 网易微博图文分享
	 * @param token 用户token
	 * @param token_secret 用户token_secret
	 * @param wenzi 微博内容
	 * @param picPath 照片路径
	 * @return 0: 失败，1: 成功
	 */
	public int publishBlogWithPic(String token,String token_secret,String wenzi,String picPath){
		// Stays null unless the upload returns 200 and the address can be cut from the reply. A
		// null here stops the second request.
		String path = null;
		//获取图片地址
		OAuthConsumer consumer = new DefaultOAuthConsumer(KEY,SECRET);
		consumer.setTokenWithSecret(token,token_secret);
		try{
    	 	HttpURLConnection httpconn = (HttpURLConnection) new URL("http://api.t.163.com/statuses/upload.json").openConnection();
    	 	httpconn.setDoOutput(true);
    	 	httpconn.setRequestMethod("POST");
    	 	HttpParameters para = new HttpParameters();
    	 	// 这里是上传图片的特征
    	 	String boundary = "---------------------------37531613912423";
    	 	// Header of the single multipart part: a form field named pic, always declared as a
    	 	// JPEG file whatever the picture's real format.
    	 	String pic = "--"+boundary+"\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"postpic.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n";
    	 	byte[] end_data = ("\r\n--"+boundary+"--\r\n").getBytes();
    	 	File f = new File(picPath);
    	 	FileInputStream stream = new FileInputStream(f);
    	 	// The whole picture is read into memory in one array sized by the file length, which
    	 	// is cast to int.
    	 	byte[] file = new byte[(int) f.length()];
    	 	stream.read(file);
    	 	stream.close();
    	 	httpconn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
    	 	httpconn.setRequestProperty("Content-Length", String.valueOf((pic.getBytes().length + f.length() + end_data.length)));
    	 	// para stays empty, so only the OAuth fields are signed and the multipart body takes
    	 	// no part in the signature.
    	 	consumer.setAdditionalParameters(para);
    	 	consumer.sign(httpconn);
    	 	OutputStream out = httpconn.getOutputStream();
    	 	out.write(pic.getBytes());
    	 	out.write(file);
    	 	out.write(end_data);
    	 	out.flush();
    	 	out.close();
    	 	System.out.println("Sending request......");
    	 	httpconn.connect();
    	 	int resCode = httpconn.getResponseCode();
    	 	if(resCode == 200){
    	 		System.out.println("Response: " + httpconn.getResponseCode() + " " + httpconn.getResponseMessage());
    	 		BufferedReader reader = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));
    	 		StringBuffer sb = new StringBuffer();
    	 		String b;
    	 		do {
    	 			b = reader.readLine();
    	 			if (b == null) {
    	 				break;
    	 			}
    	 			sb.append(b);
    	 			System.out.println(b);
    	 		}while(true);
    	 		String pathTemp = sb.toString();
    	 		reader.close();
    	 		// Address extraction trace: a reply {"k":"X"} finds the '"' after k, and +1 leaves
    	 		// ':"X"}'. The next line skips the two characters ':"' and stops at '"}', which
    	 		// yields X. The value taken is the first quoted value that follows a '":"'
    	 		// pattern.
    	 		String temp1 = pathTemp.substring(pathTemp.indexOf("\":\"")+1);
    	 		path = temp1.substring(2, temp1.indexOf("\"}"));
    	 	}
		}catch(Exception e){
			e.printStackTrace();
		}
		// 图片上传失败时不发布，返回0
		if(path==null){
			return 0;
		}
		// 发布包含图片地址的微博
		return publishBlogWithoutPic(token,token_secret,wenzi+path);
	}
	
	/**
	 * 网易微博图文分享
	 * @param token 用户token
	 * @param token_secret 用户token_secret
	 * @param wenzi 微博内容
	 * @param picPath 照片路径
	 * @param lat 纬度
	 * @param longi 经度
	 * @param vid 地点id
	 * @return 同publishBlogWithGeo
	 */
	public int publishBlogWithPicAndGeo(String token,String token_secret,String wenzi,String picPath,String lat,String longi,String vid){
		// Repeats the upload and address parsing of publishBlogWithPic step for step; only the
		// final post differs. A change to the upload format has to be made in both methods.
		String path = null;
		//获取图片地址
		OAuthConsumer consumer = new DefaultOAuthConsumer(KEY,SECRET);
		consumer.setTokenWithSecret(token,token_secret);
		try{
    	 	HttpURLConnection httpconn = (HttpURLConnection) new URL("http://api.t.163.com/statuses/upload.json").openConnection();
    	 	httpconn.setDoOutput(true);
    	 	httpconn.setRequestMethod("POST");
    	 	HttpParameters para = new HttpParameters();
    	 	// 这里是上传图片的特征
    	 	String boundary = "---------------------------37531613912423";
    	 	String pic = "--"+boundary+"\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"postpic.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n";
    	 	byte[] end_data = ("\r\n--"+boundary+"--\r\n").getBytes();
    	 	File f = new File(picPath);
    	 	FileInputStream stream = new FileInputStream(f);
    	 	byte[] file = new byte[(int) f.length()];
    	 	stream.read(file);
    	 	stream.close();
    	 	httpconn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
    	 	httpconn.setRequestProperty("Content-Length", String.valueOf((pic.getBytes().length + f.length() + end_data.length)));
    	 	consumer.setAdditionalParameters(para);
    	 	consumer.sign(httpconn);
    	 	OutputStream out = httpconn.getOutputStream();
    	 	out.write(pic.getBytes());
    	 	out.write(file);
    	 	out.write(end_data);
    	 	out.flush();
    	 	out.close();
    	 	System.out.println("Sending request......");
    	 	httpconn.connect();
    	 	int resCode = httpconn.getResponseCode();
    	 	if(resCode == 200){
    	 		System.out.println("Response: " + httpconn.getResponseCode() + " " + httpconn.getResponseMessage());
    	 		BufferedReader reader = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));
    	 		StringBuffer sb = new StringBuffer();
    	 		String b;
    	 		do {
    	 			b = reader.readLine();
    	 			if (b == null) {
    	 				break;
    	 			}
    	 			sb.append(b);
    	 			System.out.println(b);
    	 		}while(true);
    	 		String pathTemp = sb.toString();
    	 		reader.close();
    	 		String temp1 = pathTemp.substring(pathTemp.indexOf("\":\"")+1);
    	 		path = temp1.substring(2, temp1.indexOf("\"}"));
    	 	}
		}catch(Exception e){
			e.printStackTrace();
		}
		// 图片上传失败时不发布，返回0
		if(path==null){
			return 0;
		}
		// 发布包含图片地址和LBS的微博
		return publishBlogWithGeo(token,token_secret,wenzi+path,lat,longi,vid);
	}
	
	/**
	 * 发布带lbs信息的微博
	 * @param token 用户token
	 * @param token_secret 用户token_secret
	 * @param content 微博内容
	 * @param lat 纬度
	 * @param longi 经度
	 * @param vid 地点id
	 * @return 0: 失败，1: 成功, 2:服务器返回403, -1:服务器返回500
	 */
	public int publishBlogWithGeo(String token,String token_secret,String content,String lat,String longi,String vid){
		OAuthConsumer consumer = new DefaultOAuthConsumer(KEY,SECRET);
		consumer.setTokenWithSecret(token,token_secret);
		OutputStream out = null;
		// Fixed source value sent with every geo post. It is encoded with the same space-to-%20
		// rule as the status, both in the signature and in the body.
		String source = "<a href=\"http://app.example/profile\">我爱跑步</a>";
		int result;
		try{
			URL url = new URL("http://api.t.163.com/statuses/update.json");
			HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
			httpconn.setDoOutput(true);
			httpconn.setRequestMethod("POST");
			HttpParameters para = new HttpParameters();
			String temp = URLEncoder.encode(content,"utf-8");
			temp = temp.replaceAll("\\+", "%20");
			para.put("status", temp);
			// lat, long and vid are signed and written without encoding. They must already be
			// plain form-safe text such as digits and dots, or the body would no longer match the
			// signed values.
			para.put("lat", lat);
			para.put("long", longi);
			para.put("vid", vid);
			para.put("source",URLEncoder.encode(source,"utf-8").replaceAll("\\+", "%20"));
			consumer.setAdditionalParameters(para);
			consumer.sign(httpconn);
			out = httpconn.getOutputStream();
			// The writes build "status=...&lat=...&long=...&vid=...&source=...". Each name and
			// value must match what was put into para, or the signature will not verify.
			out.write( ("status="+URLEncoder.encode(content,"utf-8")).replaceAll("\\+", "%20").getBytes());
			out.write(("&lat="+lat).getBytes());
			out.write(("&long="+longi).getBytes());
			out.write(("&vid="+vid).getBytes());
			out.write(("&source="+URLEncoder.encode(source,"utf-8")).replaceAll("\\+", "%20").getBytes());
			System.out.println("Sending request......");
			httpconn.connect();
			// Maps the reply code to the result: 200 gives 1, 403 gives 2, 500 gives -1, and any
			// other code gives 0. An exception also gives 0, through the catch block.
			int resCode = httpconn.getResponseCode();
			if(resCode==200){
				System.out.println("Response:"+httpconn.getResponseCode()+"  "+httpconn.getResponseMessage());
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));
				StringBuffer sb = new StringBuffer();
				do{
					String line = reader.readLine();
					if(line==null){
						break;
					}
					sb.append(line);
					System.out.println(line);
				}while(true);
				reader.close();
				result = 1;
			}else if(resCode==403){
				result = 2;
			}else if(resCode==500){
				result = -1;
			}else{
				result = 0;
			}
			httpconn.disconnect();
		}catch(Exception e){			
			e.printStackTrace();
			result = 0;
		}finally{
			try {
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 获取粉丝列表
	 * @param token 用户token
	 * @param token_secret 用户token_secret
	 * @param id 用户id
	 * @param cur 上一次查询的结束数字
	 * @return 返回json字符串
	 */
	public String getFans(String token,String token_secret,String id,String cur){
		OAuthConsumer consumer = new DefaultOAuthConsumer(KEY,SECRET);
		consumer.setTokenWithSecret(token,token_secret);
		// id and cursor are joined into the query string as given. getUsers passes "-1" as the
		// cursor for the first page and then each returned next_cursor.
		String urlStr = "http://api.t.163.com/statuses/followers.json?user_id="+id+"&cursor="+cur;
		String result = null;
		try {
    		URL url = new URL(urlStr);
    		HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
    		httpconn.setDoInput(true);
    		httpconn.setRequestMethod("GET");
    		consumer.sign(httpconn);
    		httpconn.connect();
    		System.out.println("Response: " + httpconn.getResponseCode() + " " + httpconn.getResponseMessage());
    		// A reply other than 200 leaves result null. getUsers reads that as the end of paging.
    		if (httpconn.getResponseCode() == 200) {
    			BufferedReader reader = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));
    	 		StringBuffer sb = new StringBuffer();
    	 		String b;
    	 		do {
    	 			b = reader.readLine();
    	 			if (b == null) {
    	 				break;
    	 			}
    	 			sb.append(b);
    	 		} while (true);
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
	
	/**
	 * Fetches the direct-message list as raw JSON text. It returns null on a reply other than 200
	 * or on an exception, and getMes parses the text.
	 */
	public String getMessage(String token,String token_secret){
		OAuthConsumer consumer = new DefaultOAuthConsumer(KEY,SECRET);
		consumer.setTokenWithSecret(token,token_secret);
		String urlStr = "http://api.t.163.com/direct_messages.json";
		String result = null;
		try {
    		URL url = new URL(urlStr);
    		HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
    		httpconn.setDoInput(true);
    		httpconn.setRequestMethod("GET");
    		consumer.sign(httpconn);
    		httpconn.connect();
    		System.out.println("Response: " + httpconn.getResponseCode() + " " + httpconn.getResponseMessage());
    		if (httpconn.getResponseCode() == 200) {
    			BufferedReader reader = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));
    	 		StringBuffer sb = new StringBuffer();
    	 		String b;
    	 		do {
    	 			b = reader.readLine();
    	 			if (b == null) {
    	 				break;
    	 			}
    	 			sb.append(b);
    	 		} while (true);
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
	
	/**
	 * Fetches the caller's own account record as raw JSON text, or null on failure. getUsers
	 * passes it to wangyiUserJsonParser.getMyId to learn the caller's id.
	 */
	public String getIam(String token,String token_secret){
		OAuthConsumer consumer = new DefaultOAuthConsumer(KEY,SECRET);
		consumer.setTokenWithSecret(token,token_secret);
		String urlStr = "http://api.t.163.com/account/verify_credentials.json";
		String result = null;
		try {
    		URL url = new URL(urlStr);
    		HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
    		httpconn.setDoInput(true);
    		httpconn.setRequestMethod("GET");
    		consumer.sign(httpconn);
    		httpconn.connect();
    		System.out.println("Response: " + httpconn.getResponseCode() + " " + httpconn.getResponseMessage());
    		if (httpconn.getResponseCode() == 200) {
    			BufferedReader reader = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));
    	 		StringBuffer sb = new StringBuffer();
    	 		String b;
    	 		do {
    	 			b = reader.readLine();
    	 			if (b == null) {
    	 				break;
    	 			}
    	 			sb.append(b);
    	 		} while (true);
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
	
	/**
	 * 私信好友
	 * @param token 用户token
	 * @param token_secret 用户token_secret
	 * @param id 接收者id
	 * @param content 私信内容
	 * @return 1为成功，0为失败
	 */
	public int mailToFriend(String token,String token_secret,String id,String content){
		OAuthConsumer consumer = new DefaultOAuthConsumer(KEY,SECRET);
		consumer.setTokenWithSecret(token,token_secret);
		try {
			String urlStr = "http://api.t.163.com/direct_messages/new.json";
			HttpURLConnection httpconn = (HttpURLConnection) new URL(urlStr).openConnection();
			httpconn.setDoInput(true);
			httpconn.setDoOutput(true);
			httpconn.setRequestMethod("POST");
			HttpParameters para = new HttpParameters();
			// The receiver id is URL-encoded but keeps URLEncoder's '+' for spaces. The text gets
			// the %20 rewrite like the status in the publish methods.
			String user = URLEncoder.encode(id, "utf-8");
			para.put("user", user);
			String text = URLEncoder.encode(content, "utf-8");
			text = text.replaceAll("\\+", "%20");
			para.put("text", text);
			consumer.setAdditionalParameters(para);
			consumer.sign(httpconn);
			OutputStream out = httpconn.getOutputStream();
			// The body pairs must match the two para entries exactly, for the same signature
			// reason as in the publish methods.
			out.write(("user="+user+"&text="+text).getBytes());
			out.flush();
			out.close();
			httpconn.connect();
			int resCode = httpconn.getResponseCode();
			System.out.println("Response:"+httpconn.getResponseCode()+"  "+httpconn.getResponseMessage());
			if(resCode==200){
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));
				StringBuffer sb = new StringBuffer();
				do{
					String line = reader.readLine();
					if(line==null){
						break;
					}
					sb.append(line);
					System.out.println(line);
				}while(true);
				reader.close();
				return 1;
			}
			httpconn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 0;
	} 
	
	/**
	 * 删除私信
	 * @param token 用户token
	 * @param token_secret 用户token_secret
	 * @param id 私信的id
	 * @return 1为成功，0为失败
	 */
	public int delMessage(String token,String token_secret,String id){
		OAuthConsumer consumer = new DefaultOAuthConsumer(KEY,SECRET);
		consumer.setTokenWithSecret(token,token_secret);
		// The message id goes into the URL path. The POST has no body and no extra parameters, so
		// only the OAuth fields are signed.
		String urlStr = "http://api.t.163.com/direct_messages/destroy/"+id+".json";
		try {
    		URL url = new URL(urlStr);
    		HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
    		httpconn.setDoInput(true);
    		httpconn.setRequestMethod("POST");
    		consumer.sign(httpconn);
    		httpconn.connect();
    		System.out.println("Response: " + httpconn.getResponseCode() + " " + httpconn.getResponseMessage());
    		if (httpconn.getResponseCode() == 200) {
    			BufferedReader reader = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));
    	 		StringBuffer sb = new StringBuffer();
    	 		String b;
    	 		do {
    	 			b = reader.readLine();
    	 			if (b == null) {
    	 				break;
    	 			}
    	 			sb.append(b);
    	 		} while (true);
    	 		String result = sb.toString();
    	 		System.out.println(result);
    	 		reader.close();
    	 		// The reply is read only to print it; any 200 reply counts as a successful delete.
    	 		return 1;
    		}
    		httpconn.disconnect();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		return 0;
	}
	
	/**
	 * 获取共同关注者
	 * @param token 用户token
	 * @param token_secret 用户token_secret
	 * @return 粉丝中自己也关注的用户
	 */
	public List<User> getUsers(String token,String token_secret){
		List<User> users = new ArrayList<User>();
		// The caller's own id is needed before paging: getIam supplies the account JSON and the
		// parser extracts the id used for getFans.
		String iamStr = this.getIam(token, token_secret);
		wangyiUserJsonParser parser = new wangyiUserJsonParser();
		String userId = parser.getMyId(iamStr);
		// "-1" asks for the first page. The do-while always runs once, then continues while
		// next_cursor is neither null nor "-1".
		String cursor = "-1";
		do{
			String fansStr = this.getFans(token, token_secret, userId, cursor);
			if(fansStr!=null){
				JSONObject obj = null;
				JSONArray array = null;
				String arrayStr = null;
				try {
					obj = new JSONObject(fansStr);
					arrayStr = obj.get("users").toString();
					cursor = obj.get("next_cursor").toString();
				} catch (JSONException je) {
					je.printStackTrace();
				}
				// An empty "[]" page adds no users, but the cursor read from that page still
				// decides whether another page is fetched.
				if(!arrayStr.equals("[]")){
					try {
						array = new JSONArray(arrayStr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					for(int i=0;i<array.length();i++){
						User user = new User();
						JSONObject jo = null;
						try {
							jo = array.getJSONObject(i);
							user.setId(jo.get("id").toString());
							user.setScreenName(jo.get("name").toString());
							user.setBack(jo.get("profile_image_url").toString());
							// Fields are kept as their string forms, with blocking stored through
							// setProtect. Only followers whose following flag is "true", that is
							// people the caller also follows, are added.
							user.setFollowing(jo.get("following").toString());
							user.setProtect(jo.get("blocking").toString());
							if(user.getFollowing().equals("true")){
								users.add(user);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}else{
				break;
			}
		}while(cursor!=null&&!cursor.equals("-1"));
		return users;
	}
	
	public List<message> getMes(String token,String token_secret){
		List<message> meses = new ArrayList<message>();
		String jsonStr = getMessage(token,token_secret);
		// A null reply or an empty "[]" array returns the empty list without parsing.
		if(jsonStr!=null&&!jsonStr.equals("[]")){
			JSONArray array = null;
			try {
				array = new JSONArray(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			for(int i=0;i<array.length();i++){
				message mes = new message();
				JSONObject jo = null;
				try {
					jo = array.getJSONObject(i);
					mes.setId(jo.get("id").toString());
					mes.setText(jo.get("text").toString());
					mes.setTime(jo.get("created_at").toString());
					// The sender is read back from its JSON text, and its id, name and picture are
					// copied onto the message.
					String senderStr = jo.get("sender").toString();
					JSONObject sender = new JSONObject(senderStr);
					mes.setSenderId(sender.get("id").toString());
					mes.setSenderName(sender.get("name").toString());
					mes.setSenderPic(sender.get("profile_image_url").toString());
					// Only messages whose text begins with this fixed marker prefix are returned,
					// so ordinary direct messages are filtered out. A JSON error on one entry
					// skips just that entry.
					if(mes.getText().startsWith("$#我爱跑步#$iloverun")){
						meses.add(mes);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return meses;
	}
}

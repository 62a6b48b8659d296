/*
 * Wraps the Sina Weibo REST API for the app. An OAuth token is obtained by logging in on the
 * user's behalf, and every later call signs a plain HttpURLConnection with that token and secret.
 * getToken keeps its request-token state in the two instance fields and returns the access token
 * and secret as strings, which callers pass back into each later method. Each of those methods
 * builds a fresh consumer per call. getUsers and getMes turn the raw JSON from getFans and
 * getMessage into User and message lists. Failures come back as return values (status codes, 0 or
 * null) rather than exceptions, with stack traces printed.
 */
package mibevio.weibo;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;
import oauth.signpost.http.HttpParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mibevio.messagemodel.message;
import mibevio.usermodel.User;

/**
 * Holds no per-user state between calls except what getToken leaves in its fields, so the caller
 * must keep the token pair.
 */
public class sinaWeibo {

	//调用新浪微博应用时使用的consumerKey和consumerSecret
	public static final String consumerKey ="YOUR_CONSUMER_KEY";
	public static final String consumerSecret ="YOUR_CONSUMER_SECRET";

	
	/**
	 * Set anew on every getToken call and shared between its request-token and access-token steps.
	 * After a successful exchange this consumer holds the access token and secret read back at the
	 * end of getToken.
	 */
	private CommonsHttpOAuthConsumer httpOauthConsumer;
	private OAuthProvider httpOauthprovider;
	
	
	//获取token，返回值数组格式为{"ok","token","tokenSecret"}，失败时第一项为"erro"或"httperro"
	   public  String[] getToken(String userName,String passWord){
		   // Exceptions from building or contacting the provider end the method at once with
		   // "httperro", before any parsing.
		   String authUrl;
		  try{
		    // 用 consumerKey 和 consumerSecret 构建一个oauth消费者 
		    httpOauthConsumer =new CommonsHttpOAuthConsumer(consumerKey,consumerSecret);
		    //获取request token接口，access token接口，获取auth页面接口
		     httpOauthprovider=new DefaultOAuthProvider("http://api.t.sina.com.cn/oauth/request_token",
		       "http://api.t.sina.com.cn/oauth/access_token",
		      "http://api.t.sina.com.cn/oauth/authorize");
		      
		      //获取request_token的同时会获得一个授权url 其中包括request token的值
		     authUrl=httpOauthprovider.retrieveRequestToken(httpOauthConsumer,"xml");
		      
		      System.out.println("authUrl------------->"+authUrl);

		  }
		  catch(Exception e)
		  {    e.printStackTrace();
		    return new String[]{"httperro","",""};
		  }

		  //将返回的request_token的值解析出来
		 
		   String temp=authUrl.substring(authUrl.indexOf("oauth_token=")+12);
		   String oauth_token=temp.substring(0,temp.indexOf("&"));
		  
		  //这里就是通过插入账号和密码来模拟用户填写账号和密码，完成请求的过程。 
		     try{
		    //oauth_callback和display都为xml，返回的结果中包含oauth_verifier
		   String getUrl="http://api.t.sina.com.cn/oauth/authorize?oauth_token="+oauth_token+"&oauth_callback="+URLEncoder.encode("xml","utf-8")+"&display="+"xml";
		   
		     // Any exception in this block, including a substring failure on an unexpected page,
		     // is caught below and reported as "httperro".
		     URL url = new URL(getUrl);
		     HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();
		     httpconn.setDoInput(true);
		     httpconn.setDoOutput(true);
		     //账号和密码放在POST请求体中，不出现在URL里
		     httpconn.setRequestMethod("POST");
		     // getOutputStream opens the connection, so the request method and flags have to be
		     // set before this line.
		     OutputStream out = httpconn.getOutputStream();
		     out.write(("userId="+URLEncoder.encode(userName,"utf-8")+"&passwd="+URLEncoder.encode(passWord,"utf-8")).getBytes());
		     out.close();
		     httpconn.connect();
		     System.out.println("response----->"+httpconn.getResponseCode());
		     // Only 200 proceeds to the token exchange. A 401 means the account or password was
		     // rejected, and any other status falls through to the final "erro".
		     if(httpconn.getResponseCode()==200)
		     {
		      InputStream in=httpconn.getInputStream();
		      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		      StringBuffer sb = new StringBuffer();
		    
		      String result ;
		      while((result = reader.readLine())!=null){
		       sb.append(result);
		             System.out.println("result----->"+result);
		      }
		      String xmlStr=sb.toString();
		      reader.close();
		      //通过模拟浏览器请求成功返回的结果，来解析出verifier的值
		     String temp1=xmlStr.substring(xmlStr.indexOf("<oauth_verifier>"));
		     String verifier=temp1.substring(16,temp1.indexOf("</"));
		      //强制设置1.0a后用verifier获取access token，然后返回token，tokenSecret
		      httpOauthprovider.setOAuth10a(true);
		  // Signing, authorization and expectation failures map to "erro", while a communication
		  // failure maps to "httperro", matching the codes promised to callers.
		  try {
		   httpOauthprovider.retrieveAccessToken(httpOauthConsumer,verifier);
		  } catch (OAuthMessageSignerException e) {
		   e.printStackTrace();
		   return new String[]{"erro","",""};
		  } catch (OAuthNotAuthorizedException e) {
		   e.printStackTrace();
		   return new String[]{"erro","",""};
		  } catch (OAuthExpectationFailedException e) {
		   e.printStackTrace();
		   return new String[]{"erro","",""};
		  } catch (OAuthCommunicationException e) {
		   e.printStackTrace();
		    return new String[]{"httperro","",""};
		  }
		         // After a successful exchange the consumer has replaced the request token with
		         // the access token, so these are the values later calls must pass back in.
		         String token=httpOauthConsumer.getToken();
		         String token_secret=httpOauthConsumer.getTokenSecret();
		          return new String[]{"ok",token,token_secret};
		      
		     }
		     else if(httpconn.getResponseCode()==401){
		          return new String[]{"erro","",""};
		     }
		     
		     httpconn.disconnect();

		  }
		  catch(Exception e)
		  {
		    
			  e.printStackTrace();
		    return new String[]{"httperro","",""};
		  }
		     return new String[]{"erro","",""};
		   
		  }

	
	//发布文字微博。返回1为成功。0为失败。
	  public int publishBlogWithoutPic(String token, String token_secret, String content) {
		  
		  // Each call builds its own signer from the caller's token pair, so this and the other
		  // API methods keep no state on the instance.
		  OAuthConsumer consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
		    consumer.setTokenWithSecret(token, token_secret);
		    OutputStream out = null;
		    int result = 0;
		    
		    try {
		     URL url = new URL("http://api.t.sina.com.cn/statuses/update.json");
		     
		     HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
		     httpconn.setDoOutput(true);

		     httpconn.setRequestMethod("POST");
		    
		     HttpParameters para = new HttpParameters ();
		     // URLEncoder turns spaces into "+", which OAuth percent-encoding does not use, so
		     // they become %20: "hi there" becomes "hi%20there". The consumer sees only the
		     // connection, not the body, so the form field is added here as an extra parameter for
		     // the signature to cover.
		     para.put("status", URLEncoder.encode(content,"utf-8").replaceAll("\\+", "%20"));
		     consumer.setAdditionalParameters(para);
		     // Signing sets the Authorization header, which must happen before getOutputStream
		     // below opens the connection.
		     consumer.sign(httpconn);
		     
		    
		     out = httpconn.getOutputStream();
		     // The body repeats the exact encoded value given to the signer, so the signed
		     // parameter and the sent field match.
		     out.write(("status="+URLEncoder.encode(content,"utf-8")).replaceAll("\\+", "%20").getBytes());
		    
		     // Send the request
		     System.out.println("Sending request......");
		     httpconn.connect();

		     int resCode=httpconn.getResponseCode();
		     if(resCode==200)
		     {
		      System.out.println("Response:"
		        + httpconn.getResponseCode() + "  "
		        + httpconn.getResponseMessage());
		      BufferedReader reader = new BufferedReader(
		        new InputStreamReader(httpconn.getInputStream()));
		      StringBuffer sb = new StringBuffer();
		      String result1;
		      while ((result1 = reader.readLine()) != null) {
		       sb.append(result1);
		       System.out.println(result1);
		      }
		      reader.close();
		      // Only a 200 response counts as success; the body is read and printed but not
		      // parsed.
		      result=1;
		     }
		     httpconn.disconnect();

		    } catch (Exception e) {
		     e.printStackTrace();
		     result=0;
		    }
		    finally{
		    
		    try{
		     // Closes the body stream whether or not the request succeeded.
		     out.flush();
		     out.close();
		    }catch(Exception e){e.printStackTrace();}
		    }
		    return result;
	  }
	  
	//发布带图微博，图片固定取自外部存储的iloverun/publish.jpg。返回1为成功.0为错。
	  public int publishBlogWithPic(String token, String token_secret, String wenzi,String picPath) {

		  // The image is always read from this fixed path under external storage.
		  String path = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator + "iloverun" +File.separator+ "publish.jpg";

		    OAuthConsumer consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
		    consumer.setTokenWithSecret(token, token_secret);
		    
		    try {
                           URL url = new URL("http://api.t.sina.com.cn/statuses/upload.json");
		     HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();
		     httpconn.setDoOutput(true);
		     httpconn.setRequestMethod("POST");
		     HttpParameters para = new HttpParameters ();

		     // Same %20 rule as the text post. The encoded status goes both into the signed
		     // parameters and into the multipart status part, so the signature covers the text
		     // that is sent; the image part is not in the signature.
		     String status=URLEncoder.encode(wenzi,"utf-8").replaceAll("\\+", "%20");
		     para.put("status",status);
		     
		     // Each part starts with "--" plus this boundary, and the body ends with the boundary
		     // followed by "--". The same string goes into the Content-Type header below so the
		     // server can split the parts.
		     String boundary = "---------------------------7da1383ae0206";
		     String head ="";
		     head+="--"+boundary;
		     head+="\r\nContent-Disposition: form-data; name=" + "\"" + "status"+"\"" + "\r\n\r\n" + status + "\r\n";
		     
		     //開始傳送圖片   
		     head +=  "--"+boundary +"\r\n"+ "Content-Disposition: form-data; name="+"\"pic\";"+"filename=\"pic.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n";

		     byte[] end_data = ("\r\n--"+boundary+"--\r\n").getBytes();

		     
		     File f=new File(path);
		     FileInputStream stream=new FileInputStream(f);
		     
		     // The whole file is loaded into one array sized from its length, and that same length
		     // is used for Content-Length.
		     byte[] pic=new byte[(int)f.length()];
		     stream.read(pic);
		     stream.close();
		    
		     httpconn.setRequestProperty("Content-Type",  "multipart/form-data; boundary=" + boundary);
		     // The declared length is the sum of the three pieces written below: a 200-byte head,
		     // a 5000-byte image and a 40-byte trailer give 5240. Both headers must be set before
		     // signing and before getOutputStream opens the connection.
		     httpconn.setRequestProperty("Content-Length", String.valueOf((head.getBytes().length)+f.length()+end_data.length));
		     consumer.setAdditionalParameters(para);
		     consumer.sign(httpconn);
		     OutputStream out= httpconn.getOutputStream();
		     out.write(head.getBytes());

		     out.write(pic);
		     out.write(end_data);
		     out.flush();
		     out.close();
		     System.out.println("Sending request......");
		     httpconn.connect();
		     // Stays 0 for any status other than 200, which the caller sees as failure.
		     int result=0;
		     int resCode=httpconn.getResponseCode();
		     System.out.println("Response: " + httpconn.getResponseCode() + " "
		       + httpconn.getResponseMessage());
		     if(resCode==200)
		     {
		      System.out.println("Response: " + httpconn.getResponseCode() + " "
		        + httpconn.getResponseMessage());
		      BufferedReader reader = new BufferedReader(
		        new InputStreamReader(httpconn.getInputStream()));
		      StringBuffer sb = new StringBuffer();
		      String result1;
		      while ((result1 = reader.readLine()) != null) {
		       sb.append(result1);
		       System.out.println(result1);
		      }
		      reader.close();
		      result=1;
		     }
		     httpconn.disconnect();
		     return result;
		    } catch (Exception e) {
		     e.printStackTrace();
		     return 0;
		    }
		   }
	//获取粉丝列表，cursorId为-1表示从头开始。返回值为json格式，失败返回null。
	   public  String getFans(String token,String token_secret,String cursorId){
		   // Reads one page of followers. The caller pages through them by passing back the
		   // next_cursor from the previous page's JSON.
		   OAuthConsumer consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
		   consumer.setTokenWithSecret(token, token_secret);
		      String urlStr="http://api.t.sina.com.cn/statuses/followers.json?cursor="+cursorId;
		      String result=null;
		      try {
		       URL url = new URL(urlStr);
		       HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();

		       // A GET has no body, so the signature covers only the URL, including the cursor
		       // query parameter.
		       httpconn.setDoInput(true);
		       httpconn.setRequestMethod("GET");
		       consumer.sign(httpconn);
		       httpconn.connect();
		       System.out.println("Response: " + httpconn.getResponseCode() + " "
		         + httpconn.getResponseMessage());

		       // Non-200 responses leave result null, which is also what an exception yields.
		       if (httpconn.getResponseCode() == 200) {
		        BufferedReader reader = new BufferedReader(
		          new InputStreamReader(httpconn.getInputStream()));
		        StringBuffer sb = new StringBuffer();
		        
		        String b;
		    	while((b = reader.readLine())!=null){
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
   //mailToFriend向id为id的用户写私信.返回1为成功。
   public int mailToFriend(String token, String token_secret, String id,
		    String content) {
	   // Sends a direct message. Both id and text are signed as extra parameters and written in
	   // the same form to the body.
	   OAuthConsumer consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
	   consumer.setTokenWithSecret(token, token_secret);
	     
		    try {
		    	String urlStr="http://api.t.sina.com.cn/direct_messages/new.xml";
		     URL url = new URL(urlStr);
		     HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
		     httpconn.setDoInput(true);
		     httpconn.setDoOutput(true);
		     httpconn.setRequestMethod("POST");
		     HttpParameters para = new HttpParameters();
		     para.put("id", id);
		     String text=URLEncoder.encode(content,"utf-8").replaceAll("\\+", "%20");
		     para.put("text", text);
		     consumer.setAdditionalParameters(para);
		     consumer.sign(httpconn);
		   
		     OutputStream out = httpconn.getOutputStream();
		     // id goes into the body exactly as given, matching the unencoded value handed to the
		     // signer.
		     out.write(("id="+id+"&text="+text).getBytes());
		     out.flush();
		     out.close();
		  
		    
		     httpconn.connect();

		     int resCode=httpconn.getResponseCode();
		     System.out.println("Response:"
		       + httpconn.getResponseCode() + "  "
		       + httpconn.getResponseMessage());

		     // Returns 1 only on 200; every other status reaches the final return 0.
		     if(resCode==200)
		     {
		      BufferedReader reader = new BufferedReader(
		        new InputStreamReader(httpconn.getInputStream()));
		      StringBuffer sb = new StringBuffer();
		      String result;
		      while ((result = reader.readLine()) != null) {
		       sb.append(result);
		       System.out.println(result);
		      }
		      reader.close();
		      return 1;
		     }
		     httpconn.disconnect();
		    
		    }

		    catch (Exception e)
		    {
		     e.printStackTrace();
		     return 0;
		    }
		    return 0;
		  }
   //返回收到的私信列表，返回值为json格式，失败返回null
   public  String getMessage(String token,String token_secret ){
	   // Fetches the received direct messages as one JSON array string, reading all lines in the
	   // same way as getFans.
	   OAuthConsumer consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
	   consumer.setTokenWithSecret(token, token_secret);
	      String urlStr="http://api.t.sina.com.cn/direct_messages.json";
	      String result=null;
	      try {
	       URL url = new URL(urlStr);
	       HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
	       httpconn.setDoInput(true);
	       httpconn.setRequestMethod("GET");
	       consumer.sign(httpconn);
	       httpconn.connect();
	       System.out.println("Response: " + httpconn.getResponseCode() + " "
	         + httpconn.getResponseMessage());

	       if (httpconn.getResponseCode() == 200) {
	        BufferedReader reader = new BufferedReader(
	          new InputStreamReader(httpconn.getInputStream()));
	        StringBuffer sb = new StringBuffer();
	     
	        String b;
	    	while((b = reader.readLine())!=null){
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

   //delMessage成功删除id为id的私信，返回1，失败返回0
   public int delMessage(String token,String token_secret,String id){
	   OAuthConsumer consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
	   consumer.setTokenWithSecret(token, token_secret);
	      // The message id is part of the URL path and the request uses DELETE, so there are no
	      // body parameters to sign.
	      String urlStr="http://api.t.sina.com.cn/direct_messages/destroy/"+id+".xml";
	      String result;
	      try {
	       URL url = new URL(urlStr);
	       HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
	       httpconn.setDoInput(true);
	       httpconn.setRequestMethod("DELETE");
	       consumer.sign(httpconn);
	       httpconn.connect();
	       System.out.println("Response: " + httpconn.getResponseCode() + " "
	         + httpconn.getResponseMessage());

	       // A 200 response returns 1 straight away; any other status, or an exception, returns 0.
	       if (httpconn.getResponseCode() == 200) {
	        BufferedReader reader = new BufferedReader(
	          new InputStreamReader(httpconn.getInputStream()));
	        StringBuffer sb = new StringBuffer();
	    
	        String b;
	    	while((b = reader.readLine())!=null){
	    		sb.append(b);
	    	}
	    	result = sb.toString();
	      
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
   
   //返回存储好的粉丝列表，返回值是一个user对象的链表
   public List<User> getUsers(String token,String token_secret){
	  // Pages through followers starting with cursor "-1". Each page's next_cursor replaces the
	  // cursor, and "0" marks the last page. A null page from getFans stops the loop and returns
	  // what has been collected so far.
	  List<User> users=new ArrayList<User>();
	   String cursor="-1";
	   
	   //按next_cursor翻页，直到游标为0
	   do{
		   String jsonStr=getFans(token,token_secret,cursor);
	    if(jsonStr==null)
	     break;
	    JSONArray array = null;
		String usersStr=null;
		
		try {
 			 
			 JSONObject obj=new JSONObject(jsonStr);

 			 usersStr = obj.get("users").toString();
 			cursor = obj.get("next_cursor").toString();
		} catch (JSONException je) {
			je.printStackTrace();
		}
 		
	    
	    // An empty users array skips parsing. continue in a do-while still evaluates the loop
	    // condition, so the cursor read above decides whether another page is fetched.
	    if(usersStr.equals("[]")){
	    	continue;
	    }
	    
	   // 开始解析json数据
		try {
			array = new JSONArray(usersStr);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
 		
	    // A user missing any of the four fields throws inside the try and is left out, while the
	    // rest of the page is still added.
	    for (int i = 0; i < array.length(); i++) {

	    JSONObject jo;
	     User user = new User();
	     try{
	     jo = array.getJSONObject(i);
	     user.setId(jo.get("id").toString());
	     user.setScreenName(jo.get("screen_name").toString());
	     user.setBack(jo.get("profile_image_url").toString());
	     user.setFollowing(jo.get("following").toString());
	     users.add(user);
	     }catch(JSONException e){
	    	 e.printStackTrace();
	     }
	    }
	  
	   }while(cursor!=null&&!(cursor.equals("0")));
	   return users;
	  }
   //返回存储好的私信列表，只保留以本应用标记开头的私信
   public List<message> getMes(String token, String token_secret) {
	    List<message> meses = new ArrayList<message>();
	    // An absent or empty response yields an empty list, never null.
	    String jsonStr = getMessage(token, token_secret);
	    if(jsonStr == null || jsonStr.equals("[]"))
	    	return meses;
	     JSONArray array = null;
	     try {
	      array = new JSONArray(jsonStr);
	     } catch (JSONException e) {
	      e.printStackTrace();
	     }
	     JSONObject jo;
	     for (int i = 0; i < array.length(); i++) {
	      message mes = new message();
	      try {
	       jo = array.getJSONObject(i);
	       mes.setId(jo.get("id").toString());
	       mes.setText(jo.get("text").toString());
	       mes.setTime(jo.get("created_at").toString());
	       mes.setSenderId(jo.get("sender_id").toString());
	       mes.setSenderName(jo.get("sender_screen_name").toString());
	       // The sender's avatar is nested in the "sender" object, so that object is parsed again
	       // to reach profile_image_url.
	       String mesInfo = jo.get("sender").toString();
	       String senderPic = new JSONObject(mesInfo).get("profile_image_url")
	         .toString();
	       mes.setSenderPic(senderPic);
	      
	       // Only messages whose text starts with this fixed prefix are kept. Other messages, and
	       // any message missing a field, are dropped.
	       if(mes.getText().startsWith("$#我爱跑步#$iloverun"))
	       meses.add(mes);
	      } catch (JSONException e) {
	       e.printStackTrace();
	      }
	     }

	    return meses;
	  }

}

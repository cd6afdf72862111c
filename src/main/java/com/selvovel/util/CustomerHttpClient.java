/*
 * HTTP helper built on the Apache client: every request builds a fresh DefaultHttpClient, sends a
 * UTF-8 form POST and reads the body as UTF-8. Both public post overloads build a field list and
 * pass it to one private post, which applies the timeouts and turns every failure into null. The
 * static fields are shared by all callers in the process.
 */
package com.selvovel.util;

import android.app.Application;
import android.content.Context;

import com.baidu.location.BDLocation;
import com.selvovel.MyApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * httppost and postString go to the one static httpUrl, which each constructor call overwrites;
 * post goes to the URL it is given. result and resultCode hold only httppost's latest response;
 * post keeps each reply to its own caller.
 */
public class CustomerHttpClient extends Application{
	// 网络交互的超时控制
	private static final int SO_TIMEOUT = 10 * 1000;
	/**
	 * Both timeouts are in milliseconds (10 * 1000 = 10 seconds), and only the post methods apply
	 * them.
	 */
	private static final int REQUEST_TIMEOUT = 10 * 1000;
	/**
	 * Null until a constructor call sets it; postString sent to a null URL ends in the catch-all
	 * and returns null.
	 */
	private static String httpUrl;
	private static String result = "";
	private static int resultCode;
	CustomerHttpClient(String httpUrl){
		CustomerHttpClient.httpUrl = httpUrl;
	}
	/**
	 * HTTPPOST请求
	 */
	public static void httppost(BDLocation bdgpsdata, MyApplication application, Context context) {
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>(); 
		
		// A new client with default parameters for each call, so connections are not reused
		// between requests.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(httpUrl);
			httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			// If a request fails, resultCode and result keep the values from the previous request.
			HttpResponse response = httpClient.execute(httpPost);
			resultCode = response.getStatusLine().getStatusCode();
			result = EntityUtils.toString(response.getEntity(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts msg as the single UTF-8 form field "content" to the last URL the constructor set.
	 * Returns the body only on HTTP 200, and null on any other status, timeout or exception.
	 */
	public static String postString(String msg){
		// Reads httpUrl when it is called, so it goes to whichever URL the most recent constructor
		// call stored.
		return post(httpUrl, msg);
	}

	/**
	 * Posts the command to url as the form field "content"; the body on HTTP 200, else null.
	 */
	public static String post(String url, String msg){
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>(); 
		// The whole command travels as one URL-encoded field, which the server reads from the
		// content parameter.
		params.add(new BasicNameValuePair("content", msg));
		// msg also serves as the text printed when the request fails.
		return post(url, params, msg);
	}

	/**
	 * Posts the fields of form to url; the body on HTTP 200, else null.
	 */
	public static String post(String url, Map<String, String> form){
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>(); 
		// The field order in the body follows the map's iteration order, for example insertion
		// order for a LinkedHashMap.
		for (Map.Entry<String, String> field : form.entrySet()) {
			params.add(new BasicNameValuePair(field.getKey(), field.getValue()));
		}
		// form.toString() is used only in the failure messages.
		return post(url, params, form.toString());
	}

	private static String post(String url, List<BasicNameValuePair> params, String command){
		// Stays null unless a 200 response is read in full, so every failure path returns null.
		String s = null;
		
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);
		// The connection timeout bounds opening the socket, and the SO timeout bounds each wait
		// for data, so a slow response can take longer than 10 s in total.
		HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
		
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			HttpResponse response = httpClient.execute(httpPost);
			// Kept in locals: two requests may run at once on the pool.
			int code = response.getStatusLine().getStatusCode();
			// The body is read even for a non-200 status, which consumes the entity before it is
			// discarded.
			String body = EntityUtils.toString(response.getEntity(), "utf-8");
			if (code != HttpStatus.SC_OK) {
				// A non-200 status prints a fixed network message, not the status code, and the
				// method returns null.
				System.out.println("网络连接错误，请检查无线连接！");
			} else {
				s = body;
			}
		} catch (SocketTimeoutException e) {
			// Caught before the general Exception, so a read timeout prints the command without a
			// stack trace.
			System.out.println("http连接超时：\r\n"+command);
		} catch ( Exception e) {
			System.out.println("发送数据发生异常！要发送的内容：\r\n"+command);
			e.printStackTrace();
		}
		return s;
	}
}

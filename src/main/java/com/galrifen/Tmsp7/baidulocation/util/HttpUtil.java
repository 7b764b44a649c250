/*
 * Static helpers that send HTTP GET and POST requests through the Apache client and turn the
 * responses into strings or streams. A request goes through doHttpGet or doHttpPost to
 * executeHttpRequest, which builds a fresh client configured by createHttpParams. The string
 * getters then hand the response to paseResponse, which rejects any status other than 200 and
 * decodes the body as text. maskToken is applied to URLs and request bodies before they are
 * logged.
 */
package com.galrifen.Tmsp7.baidulocation.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

    /**
     * Charset for JSON bodies and form entities, and the fallback used when decoding a response
     * whose entity declares no charset of its own.
     */
    private static final String CHARSET = "UTF-8";
	/**
	 * Timeouts are in milliseconds, so this is 30 000 ms; createHttpParams applies it as the
	 * socket read timeout and CONN_TIME_OUT as the connect timeout.
	 */
	private static int SO_TIME_OUT = 30 * 1000; 
	private static int CONN_TIME_OUT = 30 * 1000;
	private static int READ_TIME_OUT = 60 * 1000;

	//日志输出前隐藏tokenID
	static String maskToken(String text) {
		// Case-insensitive; keeps the key and separators and blanks the value up to the next & or
		// quote, e.g. "a?tokenID=abc&x=1" becomes "a?tokenID=***&x=1" and "\"TOKEN_ID\":\"abc\""
		// becomes "\"TOKEN_ID\":\"***\""; null stays null.
		return text == null ? null : text.replaceAll("(?i)(token_?id[\"=:]+\"?)[^&\"]*", "$1***");
	}

	public static InputStream getStreamByPost(String url,String jsonData) throws Exception {

		try {
			HttpResponse resp = doHttpPost(url,jsonData);

			// A non-200 body is consumed before throwing so its content is released; on 200 the
			// caller owns the returned stream and must close it.
			if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				HttpEntity entity = resp.getEntity();
				entity.consumeContent();
				
				throw new Exception("网络出错，请您检查网络");
			}

			return resp.getEntity().getContent();
		} catch (Exception ex) {
			throw ex;
		}
	}


	public static String getStringByPost(String url,String jsonData) throws Exception {
		String result = "";
		Log.d("test======","getStringByPost url:"+maskToken(url));
		Log.d("test======","getStringByPost jsonData:"+maskToken(jsonData));
		
		HttpResponse resp = doHttpPost(url,jsonData);
		result=paseResponse(resp);
		Log.d("test======", "getStringByPost result:"+result);
		return result;
	}

	public static String getStringByGet(String url) throws Exception {
		String result = "";
		Log.d("test======","getStringByGet url:"+maskToken(url));
		try {
			HttpResponse resp = doHttpGet(url);
			result=paseResponse(resp);
			Log.d("test======","getStringByGet result:"+result);
		} catch (Exception e) {
			throw e;
		}
		return result;
	}

	public static String paseResponse(HttpResponse resp)
			throws ParseException, Exception {
		
		// Same status rule as getStreamByPost: anything but 200 consumes the body and throws, so
		// callers only ever parse successful responses.
		if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			HttpEntity entity = resp.getEntity();
			entity.consumeContent();
			throw new Exception("网络出错，请您检查网络");
		}
		
		try {
			return EntityUtils.toString(resp.getEntity(), CHARSET);
		} catch (Exception ex) {
			throw ex;
		}
	}

	public static HttpResponse doHttpPost(String url, String json) throws Exception {
		try {
			HttpPost httpPost = new HttpPost(url);
			
			// The JSON content type is always set, but a body is attached only when json is
			// non-null; an empty string still sends a zero-length entity.
			httpPost.addHeader("Content-Type", "application/json");
			if (null != json) {
				StringEntity se = new StringEntity(json, CHARSET);
				httpPost.setEntity(se);
			}

			return executeHttpRequest(httpPost);
		} catch (Exception ex) {
			throw ex;
		}
	}

	/*
	 * doHttpPost of NameValuePair data.
	 */
	public HttpResponse doHttpPost(String url, List<NameValuePair> qparams)
			throws Exception {
		try {
			HttpPost httpPost = new HttpPost(url);
			if (null != qparams) {
				// The name/value pairs are sent form-encoded in UTF-8, with no explicit
				// content-type header added here.
				httpPost.setEntity(new UrlEncodedFormEntity(qparams, CHARSET));
			}
			return executeHttpRequest(httpPost);
		} catch (Exception ex) {
			throw ex;
		}
	}


	public static HttpResponse doHttpGet(String url) throws Exception {
		try {
			return executeHttpRequest(new HttpGet(url));
		} catch (Exception ex) {
			throw ex;
		}
	}

	private static HttpResponse executeHttpRequest(HttpRequestBase httpRequest)
			throws ConnectTimeoutException, ClientProtocolException,
			IOException {
		HttpResponse resp = null;

		HttpClient client = null;
		
		// A new client is built for every request, so no connections are shared between calls.
		client = initHttpClient();
		if (null != client) {
			try {
				client.getConnectionManager().closeExpiredConnections();
				resp = client.execute(httpRequest);
			} catch (ConnectTimeoutException e) {
				throw e;
			} catch (ClientProtocolException e) {
				throw e;
			} catch (IOException e) {
				throw e;
			}
		}
		return resp;
	}

	private static HttpClient initHttpClient() {
		HttpClient client = new DefaultHttpClient(createHttpParams());
		return client;
	}

	private static HttpParams createHttpParams() {
		final HttpParams params = new BasicHttpParams();
		// Stale checking is off, connect and socket timeouts are 30 s each, and the socket buffer
		// is 2048 bytes.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, CONN_TIME_OUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIME_OUT);
		HttpConnectionParams.setSocketBufferSize(params, 2048);
		return params;
	}
}

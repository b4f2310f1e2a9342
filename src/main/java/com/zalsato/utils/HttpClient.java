package com.zalsato.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Blocking form posts; call it off the UI thread.
 */
public class HttpClient {

	/**
	 * Posts params as an url-encoded form in the given encoding and returns the raw response.
	 */
	public HttpResponse postParam(Map<String, String> params, String url,
			String encoding) throws IOException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new UrlEncodedFormEntity(pairs, encoding));
		org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
		return httpClient.execute(httpPost);
	}
}

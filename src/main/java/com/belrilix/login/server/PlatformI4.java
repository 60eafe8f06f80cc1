/*
 * Checks a login against a remote service. It posts the session id as a form field named token to
 * the configured URL, parses the JSON reply into ResultFromI4, and accepts the login only when the
 * status is zero. Any exception, including a timeout, is logged and counts as a rejection.
 */
package com.belrilix.login.server;

import com.alibaba.fastjson.JSON;
import com.belrilix.login.config.LoginServerConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class PlatformI4 implements LoginAuth {
	private static final Logger logger = Logger.getLogger(PlatformI4.class);
	private static final int SUCCESS = 0;
	
	@Override
	public boolean authenticate(AuthParam param) {
		// A new client is made for each call, and its connection manager is shut down in finally,
		// so no connection outlives the call.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = null;
		try {
			httppost = new HttpPost(LoginServerConfig.getInst().getI4Url());

			// Connect and read waits are each capped at 30000 ms, so a slow service ends in an
			// exception and a false result.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			List<BasicNameValuePair> formParams = new ArrayList<BasicNameValuePair>();
			formParams.add(new BasicNameValuePair("token", param.getSessionId()));
			httppost.setEntity(new UrlEncodedFormEntity(formParams, HTTP.UTF_8));

			HttpResponse httpResponse = httpclient.execute(httppost);

			HttpEntity entity = httpResponse.getEntity();
			// Read to the end: a chunked answer has no length (-1).
			byte[] content = EntityUtils.toByteArray(entity);
			String message = new String(content, "utf-8");
			// If parsing throws or yields null, the status read below fails and the catch returns
			// false.
			ResultFromI4 resultFromI4 = JSON.parseObject(message, ResultFromI4.class);
			
			return resultFromI4.getStatus() == SUCCESS;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			// The post is null only when its constructor threw, for example on a bad configured
			// URL.
			if (httppost != null) {
				httppost.releaseConnection();
			}
			httpclient.getConnectionManager().shutdown();
		}
	}

}

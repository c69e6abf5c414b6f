/** Stand-in for xUtils 2 (not served here): the form fields of a request body. */
package com.lidroid.xutils.http;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();

	public void addBodyParameter(NameValuePair nameValuePair) {
		bodyParams.add(nameValuePair);
	}
}

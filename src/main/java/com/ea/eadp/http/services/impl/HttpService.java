/*
 * Turns a URL string into a new HttpRequest aimed at it; a malformed string throws
 * MalformedURLException before any request exists.
 */
package com.ea.eadp.http.services.impl;

import com.ea.eadp.http.models.api.IHttpRequest;
import com.ea.eadp.http.models.impl.HttpRequest;
import com.ea.eadp.http.services.api.IHttpService;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpService implements IHttpService {

	@Override
	public IHttpRequest getResource(String url) throws MalformedURLException {
		HttpRequest request = new HttpRequest();
		request.setResource(new URL(url));
		return request;
	}

}

/*
 * Holds the parts of one HTTP call (URL, headers, body, content type and charset), set through
 * chained setters, and sends them with GET, POST, PUT or DELETE on the calling thread or on a new
 * thread. Every send goes through makeRequest, which builds an OpenHttpRequest from whatever state
 * is set at that moment, so setters must be called before sending. The state stays after a send,
 * so the same instance can be sent again.
 */
package com.ea.eadp.http.models.impl;

import com.ea.eadp.http.models.api.IHttpRequest;
import com.ea.eadp.http.models.api.IHttpRequestListener;
import com.ea.eadp.http.models.api.IHttpResponse;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest implements IHttpRequest {
	
	private URL url;
	/**
	 * Setting a header field a second time replaces its earlier value; lookups are exact-key
	 * HashMap matches.
	 */
	private Map<String,String> headers = new HashMap<String, String>();
	private String body;
	/**
	 * Only the setBody and setJsonBody methods set this, always together with body and charset, so
	 * a later call of either replaces all three.
	 */
	private String contentType;
	private String charset;
	
	@Override
	public HttpRequest setResource(URL url) {
		this.url = url;
		return this;
	}
	
	@Override
	public URL getResource() {
		return url;
	}

	@Override
	public HttpRequest setHeader(String field, String value) {
		headers.put(field, value);
		return this;
	}

	@Override
	public String getValueForHeader(String field) {
		return headers.get(field);
	}

	@Override
	public HttpRequest setBody(String body) {
		return setBody(body,"UTF-8");
	}

	@Override
	public HttpRequest setBody(String body, String charset) {
		this.body = body;
		this.charset = charset;
		// The body string is sent as given; nothing here encodes it as form data.
		this.contentType = "application/x-www-form-urlencoded";
		return this;
	}
	

	@Override
	public HttpRequest setJsonBody(String body) {
		return setJsonBody(body, "UTF-8");
	}

	@Override
	public HttpRequest setJsonBody(String body, String charset) {
		this.body = body;
		this.charset = charset;
		this.contentType = "application/json";
		return this;
	}

	@Override
	public IHttpResponse get() {
		return makeRequest("GET");
	}

	@Override
	public void getAsync(IHttpRequestListener listener) {
		makeRequestAsync("GET", listener);
	}

	@Override
	public IHttpResponse post() {
		return makeRequest("POST");
	}

	@Override
	public void postAsync(IHttpRequestListener listener) {
		makeRequestAsync("POST", listener);
	}

	@Override
	public IHttpResponse put() {
		return makeRequest("PUT");
	}

	@Override
	public void putAsync(IHttpRequestListener listener) {
		makeRequestAsync("PUT", listener);
	} 
	
	@Override
	public IHttpResponse delete() {
		return makeRequest("DELETE");
	}

	@Override
	public void deleteAsync(IHttpRequestListener listener) {
		makeRequestAsync("DELETE", listener);
	} 
	
	private void makeRequestAsync(final String method, final IHttpRequestListener listener) {
		// Each async call starts its own thread, and the listener runs on that thread, not on the
		// caller's.
		new Thread(new Runnable() {

			@Override
			public void run() {
				IHttpResponse response = makeRequest(method);
				// A null listener makes the call fire-and-forget, and the response is dropped.
				if(listener != null)
					listener.onComplete(response);
			}
		}).start();
	}
	
	/**
	 * Never throws: any exception becomes a response with code 0, a message and a null body. Each
	 * call has its own connection, so concurrent sends of one instance stay apart.
	 */
	private IHttpResponse makeRequest(String method) {
		IHttpResponse response = new HttpResponse();
		OpenHttpRequest request = null;
		try {
			request = new OpenHttpRequest(url, method)
			.headers(headers)
			.useCaches(false);
			
			// With no body, no content type is set and nothing is written, whatever the method.
			if(body != null)  {
				request.contentType(contentType, charset)
					   .send(body);
			}
			
			response.setCode(request.code());
	        response.setMessage(request.message());
	        response.setBody(request.body());	
		} catch (Exception e) {
			response.setCode(0);
			response.setMessage(String.format("Request was not successful. Details: %s",e.getLocalizedMessage()));
			response.setBody(null);
		} finally {
			// The request is null if building it threw, so the close runs only when there is
			// something to close.
			if ( request != null ) {
				request.closeOutputQuietly();
			}
		}
		
		return response;
	}
}

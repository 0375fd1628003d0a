/*
 * Carries the result of an API call: status code, the called URL, and either the raw JSON text or
 * a parsed object, depending on which constructor built it.
 */
package com.melrolin.models.playerfm;

public class ApiResponse {

	/**
	 * Stays -1 only when the no-argument constructor is used.
	 */
	private int responseCode = -1;
	private Object responseObject;
	private String jsonAsString;
	private String callUrl;
	

	
	public String getCallUrl() {
		return callUrl;
	}

	public String getJsonAsString() {
		return jsonAsString;
	}



	public int getResponseCode() {
		return responseCode;
	}



	public Object getResponseObject() {
		return responseObject;
	}

	
	
	public ApiResponse() {}
	
	public ApiResponse(int responseCode, String responseCallUrl) {
		this.responseCode = responseCode;
		this.callUrl = responseCallUrl;
	}
	
	public ApiResponse(int responseCode, String respAsJson, String responseCallUrl) {
		this.responseCode = responseCode;
		this.jsonAsString = respAsJson;
		this.callUrl = responseCallUrl;
	}
	
	public ApiResponse(int responseCode, Object responseAsObject, String responseCallUrl) {
		this.responseCode = responseCode;
		this.responseObject = responseAsObject;
		this.callUrl = responseCallUrl;
	}
	

}

/*
 * Holds the error code and description that a report carries under its metadata when it is sent.
 */
package com.teltetix.warpprism.report;

public class ErrorDetail {
	public String errorCode;
	public String description;
	
	
	public ErrorDetail(){}
	
	public ErrorDetail(String errorCode, String description){
		this.errorCode = errorCode;
		this.description = description;
	}
}

/*
 * Chainable setters for a report, each returning the builder, with build producing the finished
 * Report.
 */
package com.teltetix.warpprism.report;

public interface ReportBuilder{
	
	public ReportBuilder setSource(String source);
	
	public ReportBuilder setAiurVersion(String aiurVersion);
	
	public ReportBuilder setErrorCode(String errorCode);
	
	public ReportBuilder setErrorDescription(String errorDescription);
	
	public Report build();
	
}

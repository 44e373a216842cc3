/*
 * Carries one report's type, device and version details, locale, page, source and ErrorDetail as
 * public fields with no logic.
 */
package com.teltetix.warpprism.report;

/**
 * Plain holder filled by DefaultReportBuilder.
 */
public class Report {
	public String reportType;
	public String deviceModel;
	public String osVersion;
	public String locale;
	public String aiurVersion;
	public String appVersion;
	public String page;
	public String source;
	public ErrorDetail errorDetail;
}

/*
 * Collects report fields through chained setters and turns them into a Report in build, filling
 * unset device and app fields from the platform and AppUtils. Each setter stores its value and
 * returns the same builder, so setters can be called in any order before build. build requires
 * page and attaches an ErrorDetail only when an error code or description was set.
 */
package com.teltetix.warpprism.report;

import android.content.Context;
import android.os.Build;

import com.teltetix.warpprism.util.AppUtils;

public class DefaultReportBuilder implements ReportBuilder{
	
	
	private Context context;
	
	/**
	 * The no-argument constructor is private, so callers must supply the Context that build uses
	 * to look up the app version.
	 */
	private DefaultReportBuilder(){
		
	}
	
	public DefaultReportBuilder(Context context){
		this.context = context;
	}
	
	/**
	 * reportType, deviceModel, osVersion, locale and appVersion have no setters here, so build
	 * always fills them from its defaults.
	 */
	private String reportType;
	private String deviceModel;
	private String osVersion;
	private String locale;
	private String aiurVersion;
	private String appVersion;
	private String page;
	private String source;
	private String errorCode;
	private String errorDescription;
	
	@Override
	public ReportBuilder setSource(String source){
		this.source = source;
		return this;
	}

	public ReportBuilder setPage(String page){
		this.page = page;
		return this;
	}
	
	@Override
	public ReportBuilder setAiurVersion(String aiurVersion){
		this.aiurVersion = aiurVersion;
		return this;
	}
	@Override
	public ReportBuilder setErrorCode(String errorCode){
		this.errorCode = errorCode;
		return this;
	}
	
	@Override
	public ReportBuilder setErrorDescription(String errorDescription){
		this.errorDescription = errorDescription;
		return this;
	}
	
	@Override
	public Report build() throws IllegalArgumentException{
		Report report = new Report();
		// page is the only required field; without it build throws before any default lookup runs.
		if(page == null){
			throw new IllegalArgumentException("page is required");
		}
	    
	    report.reportType = reportType != null ? reportType : "aiur";
	    report.aiurVersion = aiurVersion != null ?  aiurVersion : "N/A";
	    report.appVersion = appVersion != null ? aiurVersion : AppUtils.getAppVersion(context);
	    report.deviceModel = deviceModel != null ? deviceModel : Build.MODEL;
	    report.locale = locale != null ? locale : AppUtils.getCountry2() ;
	    report.osVersion = osVersion != null ? osVersion : AppUtils.getOsVersion();
	    report.page = page;
	    report.source = source;
	    if(errorCode != null || errorDescription != null){
	    	report.errorDetail = new ErrorDetail(errorCode, errorDescription);
	    }
	    return report;
	}
	

}

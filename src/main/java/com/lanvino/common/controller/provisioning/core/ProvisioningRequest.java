/*
 * Holds everything about one provisioning exchange: credentials and request body, the HTTP
 * response, a parsed response document, the outcome, and an error record. The current state moves
 * through ERequestState via setState, which records when each state was entered. Settings must be
 * supplied through setSettings before the account templates provider exists. getRequestInfo turns
 * the request into a summary with passwords masked, and cleanup drops the references to the
 * context, settings and response document when the request is done.
 */
package com.lanvino.common.controller.provisioning.core;

import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.acctemplates.AccountTemplatesProvider;
import com.lanvino.common.controller.settings.branding.ProvisioningRequestInfo;

import java.util.AbstractMap;
import java.util.EnumMap;

import org.w3c.dom.Document;

public class ProvisioningRequest {
	private Context								   					  mContext;
	private ISettings<ESetting>		  			   					  mSettings;
	private AccountTemplatesProvider   				   			   	  mAccountTemplatesProvider;

	private ERequestState								 			  mState;
	/**
	 * EnumMap holds at most one timestamp per state; entering a state again later overwrites its
	 * earlier time.
	 */
	private AbstractMap<ERequestState, Long>  					      mStateTimestamps 		= new EnumMap<ProvisioningRequest.ERequestState, Long>(
																			ERequestState.class);
	private ERequestType								 			  mType;

	private String										 			  mServerUrl;
	private String										 			  mUsername;
	private String										 			  mPassword;
	private String										 			  mRequestData;
	private String										 			  mResponseData;
	private int			    							 			  mHttpResponseCode;
	private ProvisioningError							 			  mError;

	private Document									 			  mResponseDoc;
	private boolean										 			  mResponseSuccess;
	private String										 			  mResponseMessage;

	public ProvisioningRequest(ERequestType type, String serverUrl,
			String user, String password, String request, Context context) {
		super();
		// Called first so the Started timestamp is taken at construction, before any other field
		// is set.
		setState(ERequestState.Started);		
		
		this.mContext = context;
		mType = type;
		mServerUrl = serverUrl;
		mUsername = user;
		mPassword = password;
		mRequestData = request;

		// The error record always exists, so callers and getRequestInfo can call isError without a
		// null check.
		mError = new ProvisioningError();
	}
	
	/**
	 * Clears only the context, settings and parsed document; the other fields, including the
	 * templates provider, stay readable afterwards.
	 */
	public void cleanup(){
		mContext = null;
		mSettings = null;	
		mResponseDoc = null;
	}
	
	public Context getContext() {
		return mContext;
	}

	public ERequestState getState() {
		return mState;
	}

	public Long getStateTimestamp(ERequestState state) {
		return mStateTimestamps.get(state);
	}

	public ERequestType getType() {
		return mType;
	}

	public String getServerUrl() {
		return mServerUrl;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getRequestData() {
		return mRequestData;
	}

	public String getResponseData() {
		return mResponseData;
	}

	public int getHttpResponseCode() {
		return mHttpResponseCode;
	}

	public ProvisioningError getError() {
		return mError;
	}

	public void setState(ERequestState state) {
		// Setting the current state again does nothing, so the first entry time of a state is kept
		// while it lasts.
		if (mState != state) {
			mStateTimestamps.put(state, System.currentTimeMillis());
			mState = state;
		}
	}

	public void setResponseData(String responseData) {
		mResponseData = responseData;
	}

	public void setHttpResponseCode(int httpResponseCode) {
		mHttpResponseCode = httpResponseCode;
	}

	public Document getResponseDoc() {
		return mResponseDoc;
	}
 
	public void setResponseDoc(Document responseDoc) {
		mResponseDoc = responseDoc;
	}

	public boolean isResponseSuccess() {
		return mResponseSuccess;
	}

	public void setResponseSuccess(boolean responseSuccess) {
		mResponseSuccess = responseSuccess;
	}

	public String getResponseMessage() {
		return mResponseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		mResponseMessage = responseMessage;
	}

	public ISettings<ESetting> getSettings() {
		return mSettings;
	}

	public void setSettings(ISettings<ESetting> settings) {
		mSettings = settings;
		// Each call builds a fresh provider from the given settings; until the first call
		// getAccountTemplatesProvider returns null.
		mAccountTemplatesProvider = new AccountTemplatesProvider(settings);
	}

	public AccountTemplatesProvider getAccountTemplatesProvider() {
		return mAccountTemplatesProvider;
	}

	public ProvisioningRequestInfo getRequestInfo() {
		ProvisioningRequestInfo info = new ProvisioningRequestInfo();
		info.type = mType;
		// Falls back to 0 when no Started timestamp is recorded.
		info.time = (mStateTimestamps.get(ERequestState.Started) != null
				? mStateTimestamps.get(ERequestState.Started)
				: 0);
		info.state = mState;
		info.username = mUsername;
		info.serverUrl = mServerUrl;
		// Request and response bodies are masked with hidePasswords before they go into the
		// summary.
		info.requestData = ProvisioningUtils.hidePasswords(mRequestData);
		info.responseData = ProvisioningUtils
				.hidePasswords(mResponseData);
		info.httpResponseCode = mHttpResponseCode;
		String error = "";
		// For example an ErrorFromServer with reason Unauthorized gives "ErrorFromServer
		// (Unauthorized)"; with no reason only the kind appears, and with no error the text stays
		// empty.
		if (mError.isError()) {
			error = mError.getError().toString()
					+ (mError.getReason() != null ? " ("
							+ mError.getReason().toString() + ")" : "");
		}
		info.error = error;
		info.errorMessage = mError.getMessage();
		// The summary gets this request's own map, not a copy, so later state changes show up in
		// it too.
		info.stateTimestamps = mStateTimestamps;
		return info;
	}

	// *********** ENUMERATIONS ****************//
	public enum ERequestState {
		Started,
		SendingRequest,
		WaitingNetwork,
		ProcessingResponse,
		ApplyingData,
		FinishedFail,
		FinishedFailInGracePeriod,
		FinishedFailButNotLoggedOut,
		FinishedFailLoginOnceSkip,
		FinishedSuccess
	}

	public enum ERequestType {
		Login,
		Refresh
	}
}

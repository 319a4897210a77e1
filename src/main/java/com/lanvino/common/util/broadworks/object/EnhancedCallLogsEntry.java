/*
 * Thirty text fields of one enhanced call log entry, each starting as the empty string so getters
 * give "" until a setter stores another value. Getters and setters pass values through unchanged
 * and parse no times or numbers. reset returns every field to "", so the object reads like a new
 * one, and clone gives a copy that shares nothing mutable.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One entry of the enhanced XSI call logs; values are the text the server sent.
 */
public class EnhancedCallLogsEntry implements Cloneable {
	/**
	 * No field is checked or parsed here; each holds exactly the text it was given, and a setter
	 * accepts null, which only reset turns back into "".
	 */
	private String countryCode = "";
	private String callLogId = "";
	private String callId = "";
	private String subscriberType = "";
	private String dialedNumber = "";
	/**
	 * Dialed and called numbers are stored separately; the class derives neither from the other.
	 */
	private String calledNumber = "";
	/**
	 * Calling party values: asserted number, presented number with its source, name and indicator,
	 * each stored independently.
	 */
	private String callingAssertedNumber = "";
	private String callingPresentationNumber = "";
	private String callingPresentationNumberSource = "";
	private String callingPresentationName = "";
	private String callingPresentationIndicator = "";
	private String calledGroupId = "";
	/**
	 * Connected party values, kept apart from the called number above.
	 */
	private String connectedNumber = "";
	private String connectedName = "";
	private String connectedPresentationIndicator = "";
	private String typeOfNetwork = "";
	private String callCategory = "";
	private String basicCallType = "";
	/**
	 * The five time fields are text, not parsed timestamps; comparing or sorting them needs
	 * parsing first, and a field never set reads as "".
	 */
	private String time = "";
	private String startTime = "";
	private String answerTime = "";
	private String releaseTime = "";
	private String detachedTime = "";
	/**
	 * Service invocation values form their own group beside the dialed, called, call type and
	 * group fields above and are not merged into them.
	 */
	private String serviceInvocationDisposition = "";
	private String serviceInvocationDialedNumber = "";
	private String serviceInvocationCalledNumber = "";
	private String serviceInvocationBasicCallType = "";
	private String serviceInvocationCalledDirectoryName = "";
	private String serviceInvocationCalledGroupId = "";
	private String callAuthorizationCode = "";

	/**
	 * Getters return the stored reference: "" for a field never set, or null if a setter stored
	 * null.
	 */
	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCallLogId() {
		return callLogId;
	}

	public void setCallLogId(String callLogId) {
		this.callLogId = callLogId;
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getSubscriberType() {
		return subscriberType;
	}

	public void setSubscriberType(String subscriberType) {
		this.subscriberType = subscriberType;
	}

	public String getDialedNumber() {
		return dialedNumber;
	}

	public void setDialedNumber(String dialedNumber) {
		this.dialedNumber = dialedNumber;
	}

	public String getCalledNumber() {
		return calledNumber;
	}

	public void setCalledNumber(String calledNumber) {
		this.calledNumber = calledNumber;
	}

	public String getCallingAssertedNumber() {
		return callingAssertedNumber;
	}

	public void setCallingAssertedNumber(String callingAssertedNumber) {
		this.callingAssertedNumber = callingAssertedNumber;
	}

	public String getCallingPresentationNumber() {
		return callingPresentationNumber;
	}

	public void setCallingPresentationNumber(String callingPresentationNumber) {
		this.callingPresentationNumber = callingPresentationNumber;
	}

	public String getCallingPresentationNumberSource() {
		return callingPresentationNumberSource;
	}

	public void setCallingPresentationNumberSource(String callingPresentationNumberSource) {
		this.callingPresentationNumberSource = callingPresentationNumberSource;
	}

	public String getCallingPresentationName() {
		return callingPresentationName;
	}

	public void setCallingPresentationName(String callingPresentationName) {
		this.callingPresentationName = callingPresentationName;
	}

	public String getCallingPresentationIndicator() {
		return callingPresentationIndicator;
	}

	public void setCallingPresentationIndicator(String callingPresentationIndicator) {
		this.callingPresentationIndicator = callingPresentationIndicator;
	}

	public String getCalledGroupId() {
		return calledGroupId;
	}

	public void setCalledGroupId(String calledGroupId) {
		this.calledGroupId = calledGroupId;
	}

	public String getConnectedNumber() {
		return connectedNumber;
	}

	public void setConnectedNumber(String connectedNumber) {
		this.connectedNumber = connectedNumber;
	}

	public String getConnectedName() {
		return connectedName;
	}

	public void setConnectedName(String connectedName) {
		this.connectedName = connectedName;
	}

	public String getConnectedPresentationIndicator() {
		return connectedPresentationIndicator;
	}

	public void setConnectedPresentationIndicator(String connectedPresentationIndicator) {
		this.connectedPresentationIndicator = connectedPresentationIndicator;
	}

	public String getTypeOfNetwork() {
		return typeOfNetwork;
	}

	public void setTypeOfNetwork(String typeOfNetwork) {
		this.typeOfNetwork = typeOfNetwork;
	}

	public String getCallCategory() {
		return callCategory;
	}

	public void setCallCategory(String callCategory) {
		this.callCategory = callCategory;
	}

	public String getBasicCallType() {
		return basicCallType;
	}

	public void setBasicCallType(String basicCallType) {
		this.basicCallType = basicCallType;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getAnswerTime() {
		return answerTime;
	}

	public void setAnswerTime(String answerTime) {
		this.answerTime = answerTime;
	}

	public String getReleaseTime() {
		return releaseTime;
	}

	public void setReleaseTime(String releaseTime) {
		this.releaseTime = releaseTime;
	}

	public String getDetachedTime() {
		return detachedTime;
	}

	public void setDetachedTime(String detachedTime) {
		this.detachedTime = detachedTime;
	}

	public String getServiceInvocationDisposition() {
		return serviceInvocationDisposition;
	}

	public void setServiceInvocationDisposition(String serviceInvocationDisposition) {
		this.serviceInvocationDisposition = serviceInvocationDisposition;
	}

	public String getServiceInvocationDialedNumber() {
		return serviceInvocationDialedNumber;
	}

	public void setServiceInvocationDialedNumber(String serviceInvocationDialedNumber) {
		this.serviceInvocationDialedNumber = serviceInvocationDialedNumber;
	}

	public String getServiceInvocationCalledNumber() {
		return serviceInvocationCalledNumber;
	}

	public void setServiceInvocationCalledNumber(String serviceInvocationCalledNumber) {
		this.serviceInvocationCalledNumber = serviceInvocationCalledNumber;
	}

	public String getServiceInvocationBasicCallType() {
		return serviceInvocationBasicCallType;
	}

	public void setServiceInvocationBasicCallType(String serviceInvocationBasicCallType) {
		this.serviceInvocationBasicCallType = serviceInvocationBasicCallType;
	}

	public String getServiceInvocationCalledDirectoryName() {
		return serviceInvocationCalledDirectoryName;
	}

	public void setServiceInvocationCalledDirectoryName(String serviceInvocationCalledDirectoryName) {
		this.serviceInvocationCalledDirectoryName = serviceInvocationCalledDirectoryName;
	}

	public String getServiceInvocationCalledGroupId() {
		return serviceInvocationCalledGroupId;
	}

	public void setServiceInvocationCalledGroupId(String serviceInvocationCalledGroupId) {
		this.serviceInvocationCalledGroupId = serviceInvocationCalledGroupId;
	}

	public String getCallAuthorizationCode() {
		return callAuthorizationCode;
	}

	public void setCallAuthorizationCode(String callAuthorizationCode) {
		this.callAuthorizationCode = callAuthorizationCode;
	}

	/** Back to the values of a new object. */
	public void reset() {
		// Assigns "" to all thirty fields, the same as their initializers; a field added to the
		// class must be added here too, or reset no longer matches a new object.
		countryCode = "";
		callLogId = "";
		callId = "";
		subscriberType = "";
		dialedNumber = "";
		calledNumber = "";
		callingAssertedNumber = "";
		callingPresentationNumber = "";
		callingPresentationNumberSource = "";
		callingPresentationName = "";
		callingPresentationIndicator = "";
		calledGroupId = "";
		connectedNumber = "";
		connectedName = "";
		connectedPresentationIndicator = "";
		typeOfNetwork = "";
		callCategory = "";
		basicCallType = "";
		time = "";
		startTime = "";
		answerTime = "";
		releaseTime = "";
		detachedTime = "";
		serviceInvocationDisposition = "";
		serviceInvocationDialedNumber = "";
		serviceInvocationCalledNumber = "";
		serviceInvocationBasicCallType = "";
		serviceInvocationCalledDirectoryName = "";
		serviceInvocationCalledGroupId = "";
		callAuthorizationCode = "";
	}

	@Override
	public EnhancedCallLogsEntry clone() {
		try {
			// super.clone copies the thirty String references; Strings are immutable, so the copy
			// and the original cannot affect each other through them.
			EnhancedCallLogsEntry copy = (EnhancedCallLogsEntry) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			// Not reachable while the class implements Cloneable; the unchecked AssertionError
			// lets clone omit the checked exception.
			throw new AssertionError(e);
		}
	}
}

/*
 * Turns XSI response bodies, given as strings, into this package's object model: available
 * services, call settings, call logs, directory listings and error details, with one static method
 * per document type. Each method creates its result object, builds an android.sax element tree
 * rooted at the expected namespaced element, and attaches listeners that copy element text into
 * setters. Only then does it hand the input and the root's content handler to XsiNames.parse, so
 * the result is filled while that call runs. Repeated elements are gathered through one scratch
 * object per list, which is cloned into the list when each element closes and then cleared.
 */
package com.lanvino.common.util.broadworks.xml;

import android.sax.Element;
import android.sax.RootElement;

import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;
import com.lanvino.common.util.broadworks.object.CriteriaActivation;
import com.lanvino.common.util.broadworks.object.DirectoryDetails;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogs;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogsEntry;
import com.lanvino.common.util.broadworks.object.Enterprise;
import com.lanvino.common.util.broadworks.object.EnterpriseDirectory;
import com.lanvino.common.util.broadworks.object.Entry;
import com.lanvino.common.util.broadworks.object.ErrorInfo;
import com.lanvino.common.util.broadworks.object.Location;
import com.lanvino.common.util.broadworks.object.Locations;
import com.lanvino.common.util.broadworks.object.Personal;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.Service;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimRingLocations;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

import java.util.ArrayList;
import java.util.List;

public class XsiParser
{
	// XSI schema namespace
	static private final String XSI = "http://schema.broadsoft.com/xsi";

	/**
	 * Collects one Service per <service> child of <Services>, in document order. An input without
	 * any <service> element returns an empty list, not null.
	 */
	static public List<Service> parseAvailableServices(final String in) throws Exception
	{
		final List<Service> out = new ArrayList<Service>();
		// A single scratch Service is shared by the name and uri listeners for every <service>
		// element, so it has to be copied out before the next element overwrites it.
		final Service service = new Service();

		// Elements match only by namespace plus local name at the registered depth, so a <service>
		// outside the XSI namespace or nested elsewhere gets no listener and is skipped.
		final RootElement serRoot = new RootElement(XSI, "Services");
		final Element serChild = serRoot.getChild(XSI, "service");
		serChild.getChild(XSI, "name").setEndTextElementListener(service::setName);
		serChild.getChild(XSI, "uri").setEndTextElementListener(service::setUri);

		// The clone goes into the list, not the scratch object itself, because the same instance
		// is refilled for every service. reset() readies it for the next element.
		serChild.setEndElementListener(() -> {
            out.add(service.clone());
            service.reset();
        });

		// Every listener has to be registered before this call, because they fire as the handler
		// receives parse events; registering one afterwards would have no effect on this input.
		XsiNames.parse(in, serRoot.getContentHandler());

		return out;
	}
	
	/**
	 * Reads the click-to-dial alert flag and every <locations>/<location> element. The Locations
	 * container is attached to the result before parsing, so a response without <locations> still
	 * carries the instance created here.
	 */
	static public BroadWorksAnywhere parseBroadWorksAnywhere(final String in) throws Exception
	{
		final BroadWorksAnywhere out = new BroadWorksAnywhere();
		
		final RootElement root = new RootElement(XSI, "BroadWorksAnywhere");
		// Boolean.valueOf gives true only for the text "true", ignoring case. Any other text,
		// including an empty element, becomes false.
		root.getChild(XSI, "alertAllLocationsForClickToDialCalls").setEndTextElementListener(text -> out.setAlertAllLocationsForClickToDialCalls(Boolean.valueOf(text)));
		final Locations locations = new Locations();
		out.setLocations(locations);
		final Element locs = root.getChild(XSI, "locations");
		// One scratch Location is filled per <location> and cloned at its end. It is cleared after
		// each clone, so a field missing from a later location does not keep the previous value.
		final Location loc = new Location();
		final Element el = locs.getChild(XSI, "location");
		
		el.getChild(XSI, "locationUri").setEndTextElementListener(loc::setLocationUri);
		el.getChild(XSI, "phoneNumber").setEndTextElementListener(loc::setPhoneNumber);
		el.getChild(XSI, "active").setEndTextElementListener(text -> loc.setActive(Boolean.valueOf(text)));
		el.getChild(XSI, "description").setEndTextElementListener(loc::setDescription);
		
		// The cleared state is the empty string for text fields and false for active. For example,
		// a first location with <active>true</active> followed by one with no <active> element
		// gives the second location active false.
		el.setEndElementListener(() -> {
			locations.addLocation(loc.clone());
			loc.setLocationUri("");
			loc.setPhoneNumber("");
			loc.setActive(false);
			loc.setDescription("");
		});
		
		XsiNames.parse(in, root.getContentHandler());
		return out;
	}
	
	/**
	 * Maps a single location's flat fields directly onto the result. Only the nested criteria
	 * needs its own object, and no list is built.
	 */
	static public BroadWorksAnywhereLocation parseBroadWorksAnywhereLocation(final String in) throws Exception
	{
		final BroadWorksAnywhereLocation out = new BroadWorksAnywhereLocation();

		final RootElement root = new RootElement(XSI, "BroadWorksAnywhereLocation");
		root.getChild(XSI, "phoneNumber").setEndTextElementListener(out::setPhoneNumber);
		root.getChild(XSI, "description").setEndTextElementListener(out::setDescription);
		root.getChild(XSI, "active").setEndTextElementListener(text -> out.setActive(Boolean.valueOf(text)));
		root.getChild(XSI, "outboundAlternateNumber").setEndTextElementListener(out::setOutboundAlternateNumber);
		root.getChild(XSI, "broadworksCallControl").setEndTextElementListener(text -> out.setBroadworksCallControl(Boolean.valueOf(text)));
		root.getChild(XSI, "useDiversionInhibitor").setEndTextElementListener(text -> out.setUseDiversionInhibitor(Boolean.valueOf(text)));
		root.getChild(XSI, "answerConfirmationRequired").setEndTextElementListener(text -> out.setAnswerConfirmationRequired(Boolean.valueOf(text)));
		
		// A single CriteriaActivation receives the criteriaName, active and uri values from
		// <criteriaActivation>.
		final CriteriaActivation criteria = new CriteriaActivation();
		final Element crit = root.getChild(XSI, "criteriaActivation");
		crit.getChild(XSI, "criteriaName").setEndTextElementListener(criteria::setCriteriaName);
		crit.getChild(XSI, "active").setEndTextElementListener(text -> criteria.setActive(Boolean.valueOf(text)));
		crit.getChild(XSI, "uri").setEndTextElementListener(criteria::setUri);
		// The criteria object is attached only when a <criteriaActivation> element closes. Without
		// that element, setCriteriaActivation is never called. Repeated elements write into the
		// same instance and attach it again, with no clearing in between.
		crit.setEndElementListener(() -> out.setCriteriaActivation(criteria));
		
		XsiNames.parse(in, root.getContentHandler());
		return out;
	}
	
	/**
	 * Reads the active flag, the target number and the ring-splash flag. An absent element leaves
	 * its field as the constructor set it.
	 */
	static public CallForwardingAlways parseCallForwardingAlways(final String in) throws Exception
	{
		final CallForwardingAlways out = new CallForwardingAlways();
		
		final RootElement root = new RootElement(XSI, "CallForwardingAlways");
		root.getChild(XSI, "active").setEndTextElementListener(text -> out.setActive(Boolean.valueOf(text)));
		root.getChild(XSI, "forwardToPhoneNumber").setEndTextElementListener(out::setForwardToPhoneNumber);
		// ringSplash follows the same Boolean.valueOf rule: any text other than "true"
		// (case-insensitive) becomes false.
		root.getChild(XSI, "ringSplash").setEndTextElementListener(text -> out.setRingSplash(Boolean.valueOf(text)));
		
		XsiNames.parse(in, root.getContentHandler());
		return out;
	}
	
	static public CallForwardingBusy parseCallForwardingBusy(final String in) throws Exception
	{
		final CallForwardingBusy out = new CallForwardingBusy();
		
		final RootElement root = new RootElement(XSI, "CallForwardingBusy");
		root.getChild(XSI, "active").setEndTextElementListener(text -> out.setActive(Boolean.valueOf(text)));
		root.getChild(XSI, "forwardToPhoneNumber").setEndTextElementListener(out::setForwardToPhoneNumber);

		XsiNames.parse(in, root.getContentHandler());
		return out;
	}
	
	static public CallForwardingNoAnswer parseCallForwardingNoAnswer(final String in) throws Exception
	{
		final CallForwardingNoAnswer out = new CallForwardingNoAnswer();
		
		final RootElement root = new RootElement(XSI, "CallForwardingNoAnswer");
		root.getChild(XSI, "active").setEndTextElementListener(text -> out.setActive(Boolean.valueOf(text)));
		root.getChild(XSI, "forwardToPhoneNumber").setEndTextElementListener(out::setForwardToPhoneNumber);
		// numberOfRings is passed on as raw text. No numeric conversion or range check happens
		// here.
		root.getChild(XSI, "numberOfRings").setEndTextElementListener(out::setNumberOfRings);

		XsiNames.parse(in, root.getContentHandler());
		return out;
	}
		
	/**
	 * Reads only the two Do Not Disturb flags; each becomes true only for the text "true".
	 */
	static public DoNotDisturb parseDoNotDisturb(final String in) throws Exception
	{
		final DoNotDisturb out = new DoNotDisturb();
		
		final RootElement root = new RootElement(XSI, "DoNotDisturb");
		root.getChild(XSI, "active").setEndTextElementListener(text -> out.setActive(Boolean.valueOf(text)));
		root.getChild(XSI, "ringSplash").setEndTextElementListener(text -> out.setRingSplash(Boolean.valueOf(text)));

		XsiNames.parse(in, root.getContentHandler());
		return out;
	}
	
	static public RemoteOffice parseRemoteOffice(final String in) throws Exception
	{
		final RemoteOffice out = new RemoteOffice();
		
		final RootElement root = new RootElement(XSI, "RemoteOffice");
		// Only the active flag and the remote office number are read; the number stays as text.
		root.getChild(XSI, "active").setEndTextElementListener(text -> out.setActive(Boolean.valueOf(text)));
		root.getChild(XSI, "remoteOfficeNumber").setEndTextElementListener(out::setRemoteOfficeNumber);

		XsiNames.parse(in, root.getContentHandler());
		return out;
	}
	
	/**
	 * Follows the same pattern as parseBroadWorksAnywhere. The SimRingLocations container is
	 * attached before parsing and receives one clone per <simRingLocations>/<simRingLocation>.
	 */
	static public SimultaneousRingPersonal parseSimultaneousRingPersonal(final String in) throws Exception
	{
		final SimultaneousRingPersonal out = new SimultaneousRingPersonal();
		
		final RootElement root = new RootElement(XSI, "SimultaneousRingPersonal");
		root.getChild(XSI, "active").setEndTextElementListener(text -> out.setActive(Boolean.valueOf(text)));
		// incomingCalls is stored as the raw element text, with no conversion.
		root.getChild(XSI, "incomingCalls").setEndTextElementListener(out::setIncomingCalls);
		final SimRingLocations locations = new SimRingLocations();
		out.setSimRingLocations(locations);
		final Element locs = root.getChild(XSI, "simRingLocations");
		// The scratch SimRingLocation is cloned per <simRingLocation> and then cleared, so unset
		// fields do not carry over from the previous location.
		final SimRingLocation loc = new SimRingLocation();
		final Element el = locs.getChild(XSI, "simRingLocation");
		
		el.getChild(XSI, "address").setEndTextElementListener(loc::setAddress);
		el.getChild(XSI, "answerConfirmationRequired").setEndTextElementListener(text -> loc.setAnswerConfirmationRequired(Boolean.valueOf(text)));
		
		el.setEndElementListener(() -> {
			locations.addSimRingLocation(loc.clone());
			loc.setAddress("");
			loc.setAnswerConfirmationRequired(false);
		});

		XsiNames.parse(in, root.getContentHandler());
		return out;
	}
	
	/**
	 * Builds separate lists for the placed, received and missed sections and attaches them to the
	 * result before parsing, so each section's listeners append to their own list. A section
	 * missing from the input leaves its list set but empty.
	 */
	static public CallLogs parseBasicCallLogs(final String in) throws Exception
	{
		final CallLogs out = new CallLogs();
		
		final RootElement root = new RootElement(XSI, "CallLogs");
		{ 	// placed call log
			final ArrayList<CallLogsEntry> entries = new ArrayList<CallLogsEntry>();
			out.setPlaced(entries);
			final Element placedEl = root.getChild(XSI, "placed");
			parseBasicCallLogSection(entries, placedEl);
		}
		{ 	// received call log
			final ArrayList<CallLogsEntry> entries = new ArrayList<CallLogsEntry>();
			out.setReceived(entries);
			final Element placedEl = root.getChild(XSI, "received");
			parseBasicCallLogSection(entries, placedEl);
		}
		{ 	// missed call log
			final ArrayList<CallLogsEntry> entries = new ArrayList<CallLogsEntry>();
			out.setMissed(entries);
			final Element placedEl = root.getChild(XSI, "missed");
			parseBasicCallLogSection(entries, placedEl);
		}
		// One parse run serves all three sections, since their listeners all hang off the same
		// root.
		XsiNames.parse(in, root.getContentHandler());
		return out;
	}
	
	/**
	 * Only registers listeners under the given section element; nothing is read until the caller
	 * runs XsiNames.parse. Each call creates its own scratch entry, so the placed, received and
	 * missed sections never share state.
	 */
	static private void parseBasicCallLogSection(final ArrayList<CallLogsEntry> entries, final Element placedEl) throws Exception
	{
		final CallLogsEntry entry = new CallLogsEntry();
		final Element el = placedEl.getChild(XSI, "callLogsEntry");
		
		// All five fields, time and callLogId included, are kept as raw text.
		el.getChild(XSI, "countryCode").setEndTextElementListener(entry::setCountryCode);
		el.getChild(XSI, "phoneNumber").setEndTextElementListener(entry::setPhoneNumber);
		el.getChild(XSI, "name").setEndTextElementListener(entry::setName);
		el.getChild(XSI, "time").setEndTextElementListener(entry::setTime);
		el.getChild(XSI, "callLogId").setEndTextElementListener(entry::setCallLogId);

		// The clone keeps entries in document order within the section's list; reset() clears the
		// scratch entry for the next <callLogsEntry>.
		el.setEndElementListener(() -> {
			entries.add(entry.clone());
			entry.reset();
		});
	}
	
	/**
	 * Works like parseBasicCallLogs, but each section holds <enhancedCallLogsExtendedEntry>
	 * elements with many more fields, and the root's paging counters are converted to integers.
	 */
	static public EnhancedCallLogs parseEnhancedCallLogs(final String in) throws Exception
	{
		final EnhancedCallLogs out = new EnhancedCallLogs();
		
		final RootElement root = new RootElement(XSI, "EnhancedCallLogs");
		// Integer.valueOf throws NumberFormatException for empty or non-numeric text. The
		// exception is raised inside the listener while the parse runs, so no result is returned.
		root.getChild(XSI, "startIndex").setEndTextElementListener(text -> out.setStartIndex(Integer.valueOf(text)));
		root.getChild(XSI, "numberOfRecords").setEndTextElementListener(text -> out.setNumberOfRecords(Integer.valueOf(text)));
		{ 	// placed call log
			final ArrayList<EnhancedCallLogsEntry> entries = new ArrayList<EnhancedCallLogsEntry>();
			out.setPlaced(entries);
			final Element placedEl = root.getChild(XSI, "placed");
			parseEnhancedCallLogSection(entries, placedEl);
		}
		{ 	// received call log
			final ArrayList<EnhancedCallLogsEntry> entries = new ArrayList<EnhancedCallLogsEntry>();
			out.setReceived(entries);
			final Element placedEl = root.getChild(XSI, "received");
			parseEnhancedCallLogSection(entries, placedEl);
		}
		{ 	// missed call log
			final ArrayList<EnhancedCallLogsEntry> entries = new ArrayList<EnhancedCallLogsEntry>();
			out.setMissed(entries);
			final Element placedEl = root.getChild(XSI, "missed");
			parseEnhancedCallLogSection(entries, placedEl);
		}
		XsiNames.parse(in, root.getContentHandler());
		return out;
	}
	
	/**
	 * Registers listeners for one enhanced section the same way parseBasicCallLogSection does. All
	 * 30 text fields go to their setters unchanged.
	 */
	static private void parseEnhancedCallLogSection(final ArrayList<EnhancedCallLogsEntry> entries, final Element placedEl) throws Exception
	{
		final EnhancedCallLogsEntry entry = new EnhancedCallLogsEntry();
		final Element el = placedEl.getChild(XSI, "enhancedCallLogsExtendedEntry");

		el.getChild(XSI, "countryCode").setEndTextElementListener(entry::setCountryCode);
		el.getChild(XSI, "callLogId").setEndTextElementListener(entry::setCallLogId);
		el.getChild(XSI, "callId").setEndTextElementListener(entry::setCallId);
		el.getChild(XSI, "subscriberType").setEndTextElementListener(entry::setSubscriberType);
		el.getChild(XSI, "dialedNumber").setEndTextElementListener(entry::setDialedNumber);
		el.getChild(XSI, "calledNumber").setEndTextElementListener(entry::setCalledNumber);
		el.getChild(XSI, "callingAssertedNumber").setEndTextElementListener(entry::setCallingAssertedNumber);
		el.getChild(XSI, "callingPresentationNumber").setEndTextElementListener(entry::setCallingPresentationNumber);
		el.getChild(XSI, "callingPresentationNumberSource").setEndTextElementListener(entry::setCallingPresentationNumberSource);
		el.getChild(XSI, "callingPresentationName").setEndTextElementListener(entry::setCallingPresentationName);
		el.getChild(XSI, "callingPresentationIndicator").setEndTextElementListener(entry::setCallingPresentationIndicator);
		el.getChild(XSI, "calledGroupId").setEndTextElementListener(entry::setCalledGroupId);
		el.getChild(XSI, "connectedNumber").setEndTextElementListener(entry::setConnectedNumber);
		el.getChild(XSI, "connectedName").setEndTextElementListener(entry::setConnectedName);
		el.getChild(XSI, "connectedPresentationIndicator").setEndTextElementListener(entry::setConnectedPresentationIndicator);
		el.getChild(XSI, "typeOfNetwork").setEndTextElementListener(entry::setTypeOfNetwork);
		el.getChild(XSI, "callCategory").setEndTextElementListener(entry::setCallCategory);
		el.getChild(XSI, "basicCallType").setEndTextElementListener(entry::setBasicCallType);
		el.getChild(XSI, "time").setEndTextElementListener(entry::setTime);
		el.getChild(XSI, "startTime").setEndTextElementListener(entry::setStartTime);
		el.getChild(XSI, "answerTime").setEndTextElementListener(entry::setAnswerTime);
		el.getChild(XSI, "releaseTime").setEndTextElementListener(entry::setReleaseTime);
		el.getChild(XSI, "detachedTime").setEndTextElementListener(entry::setDetachedTime);
		el.getChild(XSI, "serviceInvocationDisposition").setEndTextElementListener(entry::setServiceInvocationDisposition);
		el.getChild(XSI, "serviceInvocationDialedNumber").setEndTextElementListener(entry::setServiceInvocationDialedNumber);
		el.getChild(XSI, "serviceInvocationCalledNumber").setEndTextElementListener(entry::setServiceInvocationCalledNumber);
		el.getChild(XSI, "serviceInvocationBasicCallType").setEndTextElementListener(entry::setServiceInvocationBasicCallType);
		el.getChild(XSI, "serviceInvocationCalledDirectoryName").setEndTextElementListener(entry::setServiceInvocationCalledDirectoryName);
		el.getChild(XSI, "serviceInvocationCalledGroupId").setEndTextElementListener(entry::setServiceInvocationCalledGroupId);
		el.getChild(XSI, "callAuthorizationCode").setEndTextElementListener(entry::setCallAuthorizationCode);

		// Clone-then-reset runs once per closed entry, so a field absent from one entry does not
		// keep the value from the entry before it.
		el.setEndElementListener(() -> {
            entries.add(entry.clone());
            entry.reset();
        });
	}
	
	/**
	 * Reads the paging counters and a flat list of <entry> elements directly under <Personal>,
	 * adding them to the result one clone at a time through addEntry.
	 */
	static public Personal parsePersonal(final String in) throws Exception
	{
		final Personal out = new Personal();
		
		final RootElement root = new RootElement(XSI, "Personal");
		// These counters use Integer.valueOf, so non-numeric text stops the parse with
		// NumberFormatException.
		root.getChild(XSI, "startIndex").setEndTextElementListener(text -> out.setStartIndex(Integer.valueOf(text)));
		root.getChild(XSI, "numberOfRecords").setEndTextElementListener(text -> out.setNumberOfRecords(Integer.valueOf(text)));
		root.getChild(XSI, "totalAvailableRecords").setEndTextElementListener(text -> out.setTotalAvailableRecords(Integer.valueOf(text)));
		// The scratch Entry is cloned per <entry> and then cleared, so a later entry missing name
		// or number does not inherit it from the previous one.
		final Entry entry = new Entry();
		final Element en = root.getChild(XSI, "entry");
		en.getChild(XSI, "name").setEndTextElementListener(entry::setName);
		en.getChild(XSI, "number").setEndTextElementListener(entry::setNumber);
		en.setEndElementListener(() -> {
			out.addEntry(entry.clone());
			entry.setName("");
			entry.setNumber("");
		});

		XsiNames.parse(in, root.getContentHandler());
		return out;
	}
	
	/**
	 * Reads the paging counters and the <enterpriseDirectory>/<directoryDetails> records into an
	 * EnterpriseDirectory that is attached to the result before parsing.
	 */
	static public Enterprise parseEnterprise(final String in) throws Exception
	{
		final Enterprise out = new Enterprise();
		
		final RootElement root = new RootElement(XSI, "Enterprise");
		root.getChild(XSI, "startIndex").setEndTextElementListener(text -> out.setStartIndex(Integer.valueOf(text)));
		root.getChild(XSI, "numberOfRecords").setEndTextElementListener(text -> out.setNumberOfRecords(Integer.valueOf(text)));
		root.getChild(XSI, "totalAvailableRecords").setEndTextElementListener(text -> out.setTotalAvailableRecords(Integer.valueOf(text)));
		final EnterpriseDirectory enterpriseDir = new EnterpriseDirectory();
		out.setEnterpriseDirectory(enterpriseDir);
		final Element enterDirEl = root.getChild(XSI, "enterpriseDirectory");
		// One scratch DirectoryDetails holds both the direct fields and those nested under
		// <additionalDetails>. It is cloned at each <directoryDetails> end and then cleared, so
		// absent fields do not keep earlier values.
		final DirectoryDetails details = new DirectoryDetails();
		final Element detailsEl = enterDirEl.getChild(XSI, "directoryDetails");
		detailsEl.getChild(XSI, "userId").setEndTextElementListener(details::setUserId);
		detailsEl.getChild(XSI, "firstName").setEndTextElementListener(details::setFirstName);
		detailsEl.getChild(XSI, "lastName").setEndTextElementListener(details::setLastName);
		detailsEl.getChild(XSI, "groupId").setEndTextElementListener(details::setGroupId);
		detailsEl.getChild(XSI, "number").setEndTextElementListener(details::setNumber);
		detailsEl.getChild(XSI, "extension").setEndTextElementListener(details::setExtension);
		// Fields under <additionalDetails> write into the same details object. They therefore land
		// in the clone made when the enclosing <directoryDetails> closes; <additionalDetails>
		// itself has no end listener.
		final Element addInfoEl = detailsEl.getChild(XSI, "additionalDetails");
		addInfoEl.getChild(XSI, "impId").setEndTextElementListener(details::setImpId);
		addInfoEl.getChild(XSI, "bridgeId").setEndTextElementListener(details::setBridgeId);
		addInfoEl.getChild(XSI, "roomId").setEndTextElementListener(details::setRoomId);
		// The element is named emailAddress, but its value goes to setEmail.
		addInfoEl.getChild(XSI, "emailAddress").setEndTextElementListener(details::setEmail);
		addInfoEl.getChild(XSI, "zip").setEndTextElementListener(details::setZip);
		addInfoEl.getChild(XSI, "location").setEndTextElementListener(details::setLocation);
		addInfoEl.getChild(XSI, "mobileNumber").setEndTextElementListener(details::setMobileNumber);
		// All 13 fields set by the listeners above are cleared here. A field added to those
		// listeners needs clearing here too, or its last value would carry into later records that
		// lack it.
		detailsEl.setEndElementListener(() -> {
			enterpriseDir.addDirectoryDetails(details.clone());
			details.setUserId("");
			details.setFirstName("");
			details.setLastName("");
			details.setGroupId("");
			details.setNumber("");
			details.setExtension("");
			details.setImpId("");
			details.setBridgeId("");
			details.setRoomId("");
			details.setEmail("");
			details.setZip("");
			details.setLocation("");
			details.setMobileNumber("");
		});

		XsiNames.parse(in, root.getContentHandler());
		return out;
	}
	
	/**
	 * Reads the localized summary, the English summary and the error code, all kept as text.
	 * errorCode is not converted to a number.
	 */
	static public ErrorInfo parseErrorInfo(final String in) throws Exception
	{
		final ErrorInfo out = new ErrorInfo();
		
		final RootElement root = new RootElement(XSI, "ErrorInfo");
		root.getChild(XSI, "summary").setEndTextElementListener(out::setSummary);
		root.getChild(XSI, "summaryEnglish").setEndTextElementListener(out::setSummaryEnglish);
		root.getChild(XSI, "errorCode").setEndTextElementListener(out::setErrorCode);

		XsiNames.parse(in, root.getContentHandler());
		return out;
	}
}

package com.lanvino.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Masks personal data in log lines using the regex patterns below. Each pattern's capturing group
 * 1 marks the sensitive span, and alphanumeric characters inside it are replaced with '*' while
 * the text length stays the same.
 */
public class LogAnonymizer {
    private final static String TAG = "LogAnonymizer";

    /** Add header to the anonymized output */
    private static final String LOG_ADD_HEADER = "--------- LOG ANONYMIZED FOR GDPR COMPLIANCE (BETA) ---------";

    /** Mask character */
    private static final char MASK_CHAR = '*';

    /** Regular expression patterns to mask */
    private enum EPatternType {

        /** IP addresses - "1.2.3.4" */
        IPV4_ADDR (
                "(?<![0-9A-Za-z.])"
                        +
                        "(" +
                        "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)"
                        +
                        ")" +
                        "(?=[^0-9A-Za-z.]|\\z)" , /* can be followed by non-alphanumeric char (dot excluded) or end of text */
                WHITELIST_IPV4_ADDR),
        /** IP addresses - "1:2:3:4:5:6:7:8" */
        IPV6_ADDR_FULL (
                "(?<![0-9A-Za-z.:])"
                        +
                        "(" +
                        "(?:[0-9A-Fa-f]{1,4}:){7}[0-9A-Fa-f]{1,4}"
                        +
                        ")" +
                        "(?=[^0-9A-Za-z.:]|\\z)"), /* can be followed by non-alphanumeric char (dot/colon excluded) or end of text */

        /** IP addresses - "1:2:3::8" */
        IPV6_ADDR_COMP (
                "(?<![0-9A-Za-z.:])"
                        +
                        "(" +
                        "(" +
                        "(?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?" + // (optional rest)
                        ")::(" +
                        "(?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?" + // (optional rest)
                        ")"
                        +
                        ")" +
                        "(?=[^0-9A-Za-z.:]|\\z)" , /* can be followed by non-alphanumeric char (dot/colon excluded) or end of text */
                WHITELIST_IPV6_ADDR),

        /** MAC addresses - "aa:bb:cc:dd:ee:ff" */
        MAC_ADDR (
                "(?<![0-9A-Za-z:-])"
                        +
                        "("
                        +
                        "([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})"
                        +
                        ")"
                        +
                        "(?=[^0-9A-Za-z:-]|\\z)" , /* can be followed by non-alphanumeric char (colon/dash excluded) or end of text */
                null),

        /** "xxx@xxx" in some cases can contain information like user@domain */
        USER_AT_DOMAIN (
                "[^0-9A-Za-z.$]" +  // don't mask if it begins with a dot or a dollar sign
                        "([0-9A-Za-z_%+-]+)" +
                        "@[0-9A-Za-z]"),

        /** "sip:xxx@" -> mask "xxx" */
        SIP_USER_AT ("sip:([0-9A-Za-z_%+-]+)@"),
        /** "sip:xxx>" -> mask "xxx" */
        SIP_USER_TAG ("sip:([0-9A-Za-z_%+-]+)>"),
        /** "contact=xxx@" -> mask "xxx" (usually expects domain after @) */
        SIP_CONTACT_AT ("contact=([0-9A-Za-z_%+-]+)@"),

        /** "From: ""xxx"" -> mask "xxx" */
        FROM_QUOTED ("From: \"(.*?)\""),
        /** "To: ""xxx"" -> mask "xxx" */
        TO_QUOTED ("To: \"(.*?)\""),
        /** ""xxx""<sip: -> mask "xxx" */
        LOCALNAME_QUOTED ("\"(.*?)\"<sip:"),
        /** user="xxx" -> mask "xxx" */
        USER_QUOTED ("user=\"(.*?)\""),
        /** username="xxx" -> mask "xxx" */
        USERNAME_QUOTED ("username=\"(.*?)\""),
        /** uuid="xxx" -> mask "xxx" */
        UUID_QUOTED ("uuid=\"(.*?)\""),

        /** "username" value="xxx" -> mask "xxx" */
        USERNAME_VALUE ("\"username\" value=\"(.*?)\""),
        /** "accountName" value="xxx" -> mask "xxx" */
        ACCNAME_VALUE ("\"accountName\" value=\"(.*?)\""),
        /** "authName" value="xxx" -> mask "xxx" */
        AUTHNAME_VALUE ("\"authName\" value=\"(.*?)\""),
        /** "display" value="xxx" -> mask "xxx" */
        DISPLAY_VALUE ("\"display\" value=\"(.*?)\""),

        /** "auth_username: xxx -> mask "xxx" */
        AUTHUSER_COLON ("auth_username: ([0-9A-Za-z_%+-]+)"),

        /** "displayName: xxx -> mask "xxx" */
        DISPLAY_COLON ("displayName: ([0-9A-Za-z_ %+-]+)"),
        /** " name: xxx -> mask "xxx" */
        NAME_COLON (" name: ([0-9A-Za-z_ %+-]+)"),
        /** " photo: xxx -> mask "xxx" */
        PHOTO_COLON (" photo: ([0-9A-Za-z_ %+-]+)"),
        /** "username: xxx -> mask "xxx" */
        USERNAME_COLON ("username: ([0-9A-Za-z_%+-]+)"),
        /** "owner: xxx -> mask "xxx" */
        OWNER_COLON ("owner: ([0-9A-Za-z_%+-]+)"),

        /** user=xxx -> mask "xxx" */
        USER_EQUALS ("user=([0-9A-Za-z_%+-]+)"),
        /** "contact=xxx -> mask "xxx" */
        CONTACT_EQUALS ("contact=([0-9A-Za-z_%+-]+)"),

        /** accountNickname=xxx -> mask "xxx" */
        ACCNICK_EQUALS ("accountNickname=([0-9A-Za-z_%+-]+) "),

        /** userName = xxx -> mask "xxx" */
        USERNAME_EQUALS ("userName = ([0-9A-Za-z_%+-]+)"),
        /** user = xxx -> mask "xxx" */
        USER_EQUALS_2 ("user = ([0-9A-Za-z_%+-]+)"),
        /** remotedisplayname = xxx -> mask "xxx" */
        REMOTEDISP_EQUALS ("remotedisplayname = ([0-9A-Za-z_%+-]+)"),

        /** callee=xxx, -> mask "xxx" */
        CALLEE_EQUALS (" callee=(.*?), "),
        /** caller=xxx, -> mask "xxx" */
        CALLER_EQUALS (" caller=(.*?), "),

        /** "sipUser":"xxx" -> mask "xxx" */
        SIPUSER_QUOTED ("\"sipUser\":\"(.*?)\""),

        /** "Device ID   : xxx" -> mask "xxx" */
        DEVICEID_LOG ("Device ID\\s+: (\\S+)$"),
        /** "?device=xxx&domain=" -> mask "xxx" */
        DEVICEID_URL ("\\?device=(.*?)&domain="),
        /** <machineHash>xxx</machineHash> -> mask "xxx" */
        MACHINEHASH_XML ("<machineHash>(.*?)</machineHash>"),

        /** " u:xxx d:" -> mask "xxx" (XMPP logout xml body) */
        XMPPUSER_COLON (" u:([0-9A-Za-z_%+-]+) d:"),
        /** " account = xxx" -> mask "xxx" (XMPP login) */
        XMPPACC_EQUALS (" account = ([0-9A-Za-z_%+-]+) "),

        /** UserProfile: "xxx" -> mask "xxx" */
        USERPROFILE_QUOTED ("UserProfile: \"(.*?)\""),

        /** call xxx using -> mask "xxx" (potential caller number) */
        CALL_USING ("call ([0-9A-Za-z_%+-]+) using"),
        /** dialledNum xxx -> mask "xxx" */
        DIALLEDNUM_RULE ("dialledNum ([0-9A-Za-z_%+-]+) rule"),
        /** getContact xxx;%xxx;n1 -> mask "xxx" */
        GETCONTACT_SPACE ("getContact ([0-9A-Za-z_%+-]+)"),
        /** setContactDisplayName xxx -> mask "xxx" */
        SETCONTACT_SPACE ("setContactDisplayName ([0-9A-Za-z_ %+-]+)"),
        /** writeCallLog() - missed xxx -> mask "xxx" */
        WRITECALLLOG ("writeCallLog\\(\\) - [a-z]+\\s+([0-9A-Za-z_%+-]+)"),
        /** Call setup: sip:* call (number: xxx, autoAnswer:0) -> mask "xxx" */
        NUMBER_COLON ("number: ([0-9A-Za-z_%+-]+)"),
        /** isEmergencyNumber:xxx -> mask "xxx" */
        ISEMERGENCY_COLON ("isEmergencyNumber: ([0-9A-Za-z_%+-]+)"),

        /** SSID is xxx -> mask "xxx" */
        SSID_IS_QUOTED ("SSID is: \"(.*?)\""),
        /** SSID='xxx' -> mask "xxx" */
        SSID_EQUALS_QUOTED ("SSID='(.*?)'"),
        /** BSSID for "xxx" -> mask "xxx" */
        BSSID_FOR_QUOTED ("BSSID for \"(.*?)\""),
        /** scan for "xxx" -> mask "xxx" */
        SCAN_FOR_QUOTED ("scan for \"(.*?)\""),
        /** extra: "xxx" -> mask "xxx" */
        EXTRA_QUOTED (" extra: \"(.*?)\""),
        /** sortedWifiConfigurations : "xxx" -> mask "xxx" */
        SORTEDWIFI_QUOTED ("sortedWifiConfigurations : \"(.*?)\""),
        /** save config -> "xxx" -> mask "xxx" */
        SAVECONFIG_QUOTED ("save config -> \"(.*?)\""),
        /** "xxx", connectivitycheckurl -> mask "xxx" */
        QUOTED_CONN_CHECK ("\"(.*?)\""
                           + ", connectivitycheck");

        /** Regular expression (given by constructor parameter) */
        private String mRegex;
        /** Compiled pattern for better performance */
        private Pattern mPattern;
        /** NULL or array with strings to be ignored */
        private String[] mWhiteList;

        /**
         * Constructs the enum value.
         *
         * @param a_sRegex Regular expression.
         * @param a_sWhiteList NULL or array with strings to be ignored.
         */
        EPatternType(String a_sRegex, String[] a_sWhiteList) {
            // Each pattern is compiled once, when the enum class is initialised. An invalid regex
            // would therefore fail class initialisation, and every use of the anonymizer would
            // fail with it.
            mRegex = a_sRegex;
            mPattern = Pattern.compile(a_sRegex);
            mWhiteList = a_sWhiteList;
        }

        /**
         * Constructs the enum value with null whitelist.
         *
         * @param a_sRegex Regular expression.
         */
        EPatternType(String a_sRegex) {
            this(a_sRegex, null);
        }

        public String getRegex() {
            return mRegex;
        }

        public Pattern getPattern() {
            return mPattern;
        }

        public String[] getWhitelist() {
            return mWhiteList;
        }
    }

    /**
     * Whitelist strings which are sanitized in some way and cannot reveal the original sensitive information.
     */
    private static final String[] WHITELIST_IPV4_ADDR = {
    };
    private static final String[] WHITELIST_IPV6_ADDR = {
    };
    private static final String[] WHITELIST_HOSTS = {
    };
    private static final String[] WHITELIST_DOMAINS = {
    };

    /**
     * Determines if a pattern is in whitelist.
     * When true, the pattern should not be anonymized.
     *
     * @param a_ePattern Pattern to examine.
     * @param a_sPatter Expansion of the pattern.
     * @return True if the pattern is in the whitelist, false otherwise.
     */
    private static boolean isWhitelisted(EPatternType a_ePattern, String a_sPatter) {
        // A null whitelist means nothing is exempt.
        boolean isWhitelisted = false;

        String[] whitelist = a_ePattern.getWhitelist();
        if (null != whitelist) {
            for (String sPattern : whitelist) {
                if (a_sPatter.equals(sPattern)) {
                    isWhitelisted = true;
                    break;
                }
            }
        }

        return isWhitelisted;
    }

    /**
     * Masks only alphanumeric characters.
     *
     * @param a_sInput Input text.
     * @param a_iStart Start position where to begin.
     * @param a_iEnd End position where to stop.
     * @return Anonymized text.
     */
    private static String maskCharactersFromTo(EPatternType a_ePatternType, String a_sInput, int a_iStart, int a_iEnd) {
        // Masking only swaps single characters, so the length is kept and the offsets of later
        // matches stay valid.
        StringBuffer sb = new StringBuffer(a_sInput);
        {
            boolean isIpv4PartofPattern = false;
            if (a_ePatternType == EPatternType.IPV4_ADDR) {
                isIpv4PartofPattern = true;
            }

            boolean isIpv6PartofPattern = false;
            if ((a_ePatternType == EPatternType.IPV6_ADDR_FULL) || (a_ePatternType == EPatternType.IPV6_ADDR_COMP)) {
                isIpv6PartofPattern = true;
            }

            int iDotCount = 0;
            int iColonCount = 0;
            // A "::" stands for the colons of the groups it leaves out (a full address has 7).
            long iOmittedColons = isIpv6PartofPattern ? 7 - a_sInput.substring(a_iStart, a_iEnd).chars().filter(c -> c == ':').count() : 0;

            boolean isMaskable = false;
            if (a_iEnd - a_iStart <= 2) {
                // Spans of two characters or fewer are masked entirely, including the first
                // character. For example "ab" becomes "**".
                isMaskable = true; // short values are masked completely
            }
            for (int i = a_iStart; i < a_iEnd; i++) {

                Character chr = sb.charAt(i);
                // Punctuation and separators stay visible, so the shape of the value remains
                // readable.
                if (Character.isLetter(chr) || Character.isDigit(chr)) {
                    // keep the first alphanumeric char, mask the following ones
                    if (!isMaskable) {
                        isMaskable = true;
                    } else if ((!isIpv4PartofPattern || iDotCount >= 2) && (!isIpv6PartofPattern || iColonCount >= 4)) {
                        sb.setCharAt(i, MASK_CHAR); // mask only alphanumeric chars
                    }
                } else if (isIpv4PartofPattern && (chr == '.')) {
                    iDotCount++;
                } else if (isIpv6PartofPattern && (chr == ':')) {
                    iColonCount++;
                    if (i > a_iStart && sb.charAt(i - 1) == ':') {
                        iColonCount += iOmittedColons;
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Applies anonymizing pattern on input text.
     *
     * @param a_ePattern Pattern to examine.
     * @param a_sInput Input text.
     * @return Anonymized text.
     */
    private static String applyPattern(EPatternType a_ePattern, String a_sInput) {
        String sResult = a_sInput;

        Pattern pattern = a_ePattern.getPattern();
        // The matcher runs on the original input, while masking is applied to sResult. This is
        // only correct because masking keeps the length unchanged.
        Matcher matcher = pattern.matcher(a_sInput);

            while (matcher.find()) {
                // Group 1 is the span that gets masked. Every pattern must define a first
                // capturing group, or group(1) throws.
                String sPattern = matcher.group(1); // get sensitive content to mask (e.g. everything inside quotes, not only number)

                if (!isWhitelisted(a_ePattern, sPattern)) {
                    sResult = maskCharactersFromTo(a_ePattern, sResult, matcher.start(1), matcher.end(1));
                }
            }

        return sResult;
    }

    /**
     * Applies all anonymizing patterns on input text.
     *
     * @param a_sInput Input text.
     * @return Anonymized text.
     */
    public static String anonymizeString(String a_sInput) {
        String sResult = a_sInput;

        // Patterns are applied in declaration order, each one running on the previous pattern's
        // output. A '*' left by an earlier pattern is outside [0-9A-Za-z], which can stop a later
        // pattern from matching the same text.
        for (EPatternType patternType : EPatternType.values()) {
            sResult = applyPattern(patternType, sResult);
        }

        return sResult;
    }


    /**
     * Anonymizes a list of lines.
     *
     * @param a_sLines Lines to anonymize.
     * @return Anonymized copy of original list.
     */
    public static List<String> anonymizeLines(List<String> a_sLines) {
        // The header is added in front of the lines, so the result has one more element than the
        // input. The capacity hint is therefore one short, which only causes a resize.
        List<String> anonymizedLines = new ArrayList<String>(a_sLines.size());
        anonymizedLines.add(LOG_ADD_HEADER);

        for (String sLine : a_sLines) {
            anonymizedLines.add(anonymizeString(sLine));
        }

        return anonymizedLines;
    }


    /**
     * Anonymizes a list of lines and returns them as one String (reasonable for log files).
     *
     * @param a_sLines Lines to anonymize.
     * @return Anonymized lines as one String.
     */
    public static String anonymizeLinesToString(List<String> a_sLines) {
        // Preallocates about one million characters, so typical log dumps avoid repeated buffer
        // growth. Every line, including the last, is followed by a newline.
        StringBuffer sb = new StringBuffer(1048576);
        sb.append(LOG_ADD_HEADER);
        sb.append("\n");

        for (String sLine : a_sLines) {
            sb.append(anonymizeString(sLine));
            sb.append("\n");
        }

        return sb.toString();
    }
}

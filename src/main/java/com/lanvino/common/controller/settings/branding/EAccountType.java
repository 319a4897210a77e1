package com.lanvino.common.controller.settings.branding;

/**
 * Protocol of an account.
 */
public enum EAccountType {
    Sip,
    Xmpp,
    SmsApi;

    /**
     * The type whose name is the given one, whatever its case ("sip", "XMPP", "smsapi").
     *
     * @throws IllegalArgumentException when no type has that name
     */
    public static EAccountType valueOfIgnoreCase(String name) {
        for (EAccountType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No account type " + name);
    }
}

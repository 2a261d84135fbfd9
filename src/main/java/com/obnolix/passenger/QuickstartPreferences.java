/*
 * Defines two string constants: registrationComplete and sentTokenToServer key names.
 */
package com.obnolix.passenger;

public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}

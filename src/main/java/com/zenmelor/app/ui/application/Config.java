/*
 * Holds constants shared across the app: string keys for push registration and data loading, push
 * type and notification ID codes, a topic name, and the analytics values. Those values are item
 * IDs, item names, content types and event names passed to the Firebase analytics logger.
 */
package com.zenmelor.app.ui.application;

public class Config {

    public static final String PUSH_NOTIFICATION = "pushNotification";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    /**
     * The two push types are distinct values, as are the two notification IDs, so code that
     * compares against them can tell them apart.
     */
    public static final int PUSH_TYPE_TOURNAMENT_EVENT = 1;
    public static final int PUSH_TYPE_GENERAL = 2;

    public static final String TOPIC_GLOBAL = "global";

    /**
     * Unlike its neighbours this is not final, so any code can change this shared static flag for
     * the whole process at run time.
     */
    public static boolean appendNotificationMessages = true;

    public static final String LOADING_DATA_RECEIVED = "loadingDataReceived";
    public static final String START_LOADING_DATA = "startLoadingData";

    public static final int NOTIFICATION_ID = 100;
    public static final int NOTIFICATION_ID_BIG_IMAGE = 101;

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    //Google Analytics
    public static final String VERIFICATIONS_FACEBOOK_ITEM_ID = "fb";
    /**
     * Each group maps onto the logFirebaseAnalyticsEvent parameters. An ITEM_ID value goes to the
     * item ID param, ITEM_NAME to the item name, CONTENT_TYPE to the content type, and an EVENT
     * value becomes the event name.
     */
    public static final String VERIFICATIONS_FACEBOOK_ITEM_NAME = "Facebook";

    public static final String VERIFICATIONS_EMAIL_ITEM_ID = "email";
    public static final String VERIFICATIONS_EMAIL_ITEM_NAME = "E-mail";

    public static final String VERIFICATIONS_GOOGLE_ITEM_ID = "g+";
    public static final String VERIFICATIONS_GOOGLE_ITEM_NAME = "Google";

    public static final String VERIFICATIONS_TWITTER_ITEM_ID = "twitter";
    public static final String VERIFICATIONS_TWITTER_ITEM_NAME = "Twitter";

    public static final String VERIFICATIONS_PHONE_ITEM_ID = "phone";
    public static final String VERIFICATIONS_PHONE_ITEM_NAME = "Phone";

    /**
     * One content type and one event name serve every verification provider, so only the item ID
     * and name separate Facebook from Google or Twitter in the logged data.
     */
    public static final String VERIFICATIONS_CONTENT_TYPE = "verificaciones";
    public static final String VERIFICATIONS_EVENT = "Verifications";

    public static final String OFFERED_CURRENCIES_CONTENT_TYPE = "monedas ofertadas";

    public static final String NEEDED_CURRENCIES_CONTENT_TYPE = "monedas buscadas";

    /**
     * The accepted, rejected and sent content types all hold "zeeps". The item IDs "accepted",
     * "rejected" and "sent" separate the three outcomes, which are grouped under the ZEEP_EVENT
     * name.
     */
    public static final String ACCEPTED_ZEEP_CONTENT_TYPE = "zeeps";
    public static final String ACCEPTED_ZEEP_ITEM_ID = "accepted";
    public static final String ACCEPTED_ZEEP_ITEM_NAME = "Zeeps aceptados";
    public static final String REJECTED_CONTENT_TYPE = "zeeps";
    public static final String REJECTED_ITEM_ID = "rejected";
    public static final String REJECTED_ITEM_NAME = "Zeeps rechazados";
    public static final String SEND_ZEEP_CONTENT_TYPE = "zeeps";
    public static final String SEND_ZEEP_ITEM_ID = "sent";
    public static final String SEND_ZEEP_ITEM_NAME = "Zeeps enviados";
    public static final String ZEEP_EVENT = "Zeeps";
    public static final String QUALIFY_CONTENT_TYPE = "qualify";
    public static final String QUALIFY_ITEM_NAME = "Zeeps calificados";
    public static final String QUALIFY_EVENT = "Qualify";

    /**
     * Like qualify, the gender, language, country and travelled-country groups define a name,
     * content type and event but no item ID.
     */
    public static final String USER_GENDER_ITEM_NAME = "Gender User";
    public static final String USER_GENDER_CONTENT_TYPE = "Gender";
    public static final String USER_GENDER_EVENT = "Gender";

    public static final String USER_LANGUAGE_ITEM_NAME = "Language User";
    public static final String USER_LANGUAGE_CONTENT_TYPE = "Language";
    public static final String USER_LANGUAGE_EVENT = "Language";

    public static final String USER_COUNTRY_ITEM_NAME = "Country User";
    public static final String USER_COUNTRY_CONTENT_TYPE = "Country";
    public static final String USER_COUNTRY_EVENT = "Country";

    public static final String USER_TRAVELLED_COUNTRIES_ITEM_NAME = "Traveled Country User";
    public static final String USER_TRAVELLED_COUNTRIES_CONTENT_TYPE = "Traveled Country";
    public static final String USER_TRAVELLED_COUNTRIES_EVENT = "Traveled Country";

    public static final String CURRENCIES_EVENT = "Exchange";

}

/*
 * Central constants: request codes for starting activities and matching their results, ids that
 * server calls pass back to their listeners, activity result codes, the server endpoint, image
 * size limits and ids for token listeners. The class is final and declares only static fields.
 */
package rent.localcars.utils;

import rent.localcars.App;
import rent.localcars.R;

public final class Const {
    /**
     * Package name that identifies the Google Photos app on a device.
     */
    public static final String GOOGLE_PHOTOS_PACKAGE_NAME = "com.google.android.apps.photos";

    // идентификаторы активити (для startActivityForResult)
    public static final int ADD_CAR_ACTIVITY_FROM_CAR_FRAGMENT_ID = 4001;
    /**
     * With the lines around it, codes 4001 to 4020 are each used exactly once, in no sorted order,
     * so a new code should take 4021 or above to keep results from matching another screen.
     */
    public static final int SEARCH_FRAGMENT_COUNTRY = 4005;
    public static final int ADD_CAR_ACTIVITY_CITY = 4003;
    public static final int ADD_CAR_ACTIVITY_CITY2 = 4020;
    public static final int ADD_CAR_ACTIVITY_COUNTRY = 4002;
    public static final int FIREBASE_ACTIVITY_LOGIN_ID = 4004;
    public static final int FIREBASE_LOGIN_ACTIVITY_ID = 4014;
    public static final int SIGN_IN_ACTIVITY_ID = 4015;

    
    public static final int ADD_CAR_ACTIVITY_MAKE = 4007;
    public static final int ADD_CAR_ACTIVITY_MODEL = 4008;
    public static final int ADD_CAR_ACTIVITY_PHOTO = 4009;
    public static final int SEARCH_FRAGMENT_CITY = 4006;
    public static final int SEARCH_FRAGMENT_CITY2 = 4019;
    public static final int ACCOUNT_FRAGMENT_COUNTRY = 4010;
    public static final int ACCOUNT_FRAGMENT_CITY = 4011;
    public static final int CAR_ITEM_EXT_ACTIVITY = 4012;
    public static final int MAPS_ACTIVITY = 4013;
    public static final int SETTINGS_ACTIVITY_ID = 4016;
    public static final int ACCOUNT_SETTINGS_ACTIVITY_ID = 4017;
    public static final int USER_PHOTO_ACTIVITY_ID = 4018;

    // идентификаторы запросов (вернутся в методе-слушателе)
    public static final int UN_REQ_GOOGLE_LOGIN_ID = 5003;
    /**
     * Request ids run from 5003 to 5021 with none repeated; a listener gets back the id its
     * UniversalHttpRequest was built with, for example UniAuth uses UN_REQ_FIREBASE_LOGIN_ID,
     * 5004.
     */
    public static final int UN_REQ_FIREBASE_LOGIN_ID = 5004;
    public static final int UN_REQ_UPDATE_USER_INFO = 5005;
    public static final int UN_REQ_GET_USER_INFO = 5006;
    public static final int UN_REQ_UPDATE_CAR_INFO = 5007;
    public static final int UN_REQ_USER_GET_CAR = 5008;
    public static final int UN_REQ_BOOK_REQUEST = 5009;
    public static final int UN_REQ_USER_GET_BOOK_REQUEST = 5010;
    public static final int UN_REQ_CONFIRM_BOOKING = 5011;
    public static final int UN_REQ_CANCEL_BOOKING = 5012;
    public static final int UN_REQ_GET_BOOK_REQUEST = 5013;
    public static final int UN_REQ_GET_MESSAGES_REQUEST = 5014;
    public static final int UN_REQ_SEND_MESSAGE = 5015;
    public static final int UN_REQ_GET_REQUEST = 5016;
    public static final int UN_REQ_ADD_FEEDBACK = 5017;
    public static final int UN_REQ_GET_FEEDBACK = 5018;
    public static final int UN_REQ_CONTACT_US = 5019;
    public static final int UN_REQ_CONSUME_PURCHASE = 5020;
    public static final int UN_REQ_INC_VIEW = 5021;

    // коды результатов активити
    public static final int SIGN_OUT_RESULT = 500;
    /**
     * Result codes start at 500, clear of Activity.RESULT_OK (-1), RESULT_CANCELED (0) and
     * RESULT_FIRST_USER (1).
     */
    public static final int SIGN_IN_RESULT = 501;
    public static final int ACCOUNT_CHANGE_RESULT = 502;

    // url
    public static final String HTTP_URL_DO = App.getAppResources().getString(R.string.server_url) + "/do";

    // размеры для фоток
    public static final int CAR_IMAGE_WIDTH = 640;
    public static final int CAR_IMAGE_HEIGHT = 640;
    public static final int CAR_IMAGE_QUALITY = 50;

    // Universal Auth (Req)
    public static final int UNI_AUTH_USER_UPDATE_INFO_LISTENER_ID = 6001;
    /**
     * Ids 6001 to 6016 are given to UniAuth and handed back unchanged in TokenListener.onGetToken,
     * which tells the listener which login finished; UNI_AUTH_ID is 6000, outside that run.
     */
    public static final int UNI_AUTH_MAIN_ACTIVITY_LISTENER_ID = 6002;
    public static final int UNI_AUTH_USER_GET_INFO_LISTENER_ID = 6003;
    public static final int UNI_AUTH_USER_UPDATE_CAR_INFO_LISTENER_ID = 6004;
    public static final int UNI_AUTH_USER_GET_CAR_LISTENER_ID = 6005;
    public static final int UNI_AUTH_BOOK_REQUEST_LISTENER_ID = 6006;
    public static final int UNI_AUTH_USER_GET_ORDERS_LISTENER_ID = 6007;
    public static final int UNI_AUTH_CONFIRM_BOOKING_LISTENER_ID = 6008;
    public static final int UNI_AUTH_CANCEL_BOOKING_LISTENER_ID = 6009;
    public static final int UNI_AUTH_GET_ORDERS_LISTENER_ID = 6010;
    public static final int UNI_AUTH_CHAT_ACTIVITY_LISTENER_ID = 6011;
    public static final int UNI_AUTH_CHAT_ACTIVITY_SEND_MESSAGE_LISTENER_ID = 6012;
    public static final int UNI_AUTH_CHAT_ACTIVITY_GET_MESSAGES_LISTENER_ID = 6013;
    public static final int UNI_AUTH_MAIN_ACTIVITY_NEW_MESSAGE = 6014;
    public static final int UNI_AUTH_POST_FEEDBACK_LISTENER_ID = 6015;
    public static final int UNI_AUTH_GET_FEEDBACKS_LISTENER_ID = 6016;

    public static final int UNI_AUTH_ID = 6000;
}

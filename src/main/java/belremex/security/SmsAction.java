/*
 * Sends one text message through the default SmsManager. No sent or delivery PendingIntents are
 * passed, so the caller learns nothing of the outcome.
 */
package belremex.security;

import android.telephony.SmsManager;

public class SmsAction {
    public static void sendsms(String no_tel, String msg){

        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(no_tel, null, msg, null, null);
    }
}

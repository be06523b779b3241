/*
 * Handles incoming SMS: it rebuilds the message from its PDUs and matches the sender against the
 * stored device profiles. When the sender matches slot 1 to 4, it swallows the broadcast, posts a
 * high-priority notification and opens ControlPanel with the full text in the "sms" extra. The
 * matched slot goes through the static ControlPanel.ExtID, not the intent. Messages from other
 * senders are passed on untouched.
 */
package belremex.security;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class SMSReceiver extends BroadcastReceiver {
    public SMSReceiver() {
    }
    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        SmsMessage[] sms;
        String msg, phoneNumber;

        // Zero means no device matched. It stays 0 when MDC is unset, when no number matches, or
        // when the loop throws.
        int sdId = 0;

        String devicePhone;
        int mdc;

        if (bundle != null) {
            // a long message comes as several PDUs, in order; the sender is read from the first
            Object[] pdus = (Object[]) bundle.get("pdus");
            sms = new SmsMessage[pdus.length];
            for (int i = 0; i < pdus.length; i++) sms[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

            phoneNumber = sms[0].getOriginatingAddress();
            if (phoneNumber == null) phoneNumber = "NO NUMBER";

            // The static profiles are reloaded before DParray is indexed below.
            ControlPanel.load_profiles(context);
            String ssMDC = General.GetSetting(context,"MDC");
            if (ssMDC != null && !ssMDC.equals("")){
                mdc = Integer.parseInt(ssMDC);

                try {
                    for (int idx = 1; idx <= mdc; idx++) {
                        // The first character of the stored number is dropped, and the rest may
                        // appear anywhere in the sender address. A number stored with a leading 0
                        // therefore also matches the same number sent with a country-code prefix.
                        // The first matching slot wins.
                        devicePhone = ControlPanel.DParray[idx].getdevicePhoneNumber().substring(1);
                        if (phoneNumber.contains(devicePhone)) {
                            sdId = idx;
                            break;
                        }
                    }
                } catch (Exception e) {
                    // A failure in the loop, such as a missing profile, only shows a toast. sdId
                    // is still 0, so the message is ignored.
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }


            if ((sdId > 0) && (sdId < 5)) {

                msg = "";
                for (SmsMessage part : sms) msg += part.getMessageBody();
                // This has effect only for an ordered broadcast, where it stops lower-priority
                // receivers from getting the message.
                abortBroadcast();
                // setup intent to launch the app.
                Intent newIntent = new Intent(context, ControlPanel.class);
                newIntent.putExtra("sms", msg);
                ControlPanel.ExtID = sdId;

                newIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                /////////////////////START Initiate notification ////////////
                try {
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                    // Create the NotificationChannel, but only on API 26+ because
                    // the NotificationChannel class is new and not in the support library
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            (notificationManager.getNotificationChannel("FutalSec") == null)) {
                        createNotificationChannel(context);
                    }

                    // FLAG_UPDATE_CURRENT puts the newest text and flags into a pending intent
                    // already held for request code 0.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    String txt = ControlPanel.DParray[sdId].getdeviceID();
                    txt = "پیام جدید از دزدگیر " + txt;
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "FutalSec")
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(txt)
                            .setContentText(msg)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE);


                            builder.setContentIntent(pendingIntent);
                            builder.setFullScreenIntent(pendingIntent, true);

                    // Because the id is fixed, each new device message replaces the previous
                    // notification instead of adding another.
                    notificationManager.notify(100231, builder.build());
                }catch (Exception e){
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                /////////////////////END OF Initiate notification ////////////


                context.startActivity(newIntent);
            }
        }
    }

    /**
     * Registers the high-importance channel that the builder in onReceive uses. onReceive calls
     * this only when that channel is missing.
     */
    private static void createNotificationChannel(Context context) {
         // Create the NotificationChannel, but only on API 26+ because
         // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("FutalSec", "FUTAL SECURITY", importance);
            channel.setDescription("Manager for Futal systems");
             // Register the channel with the system; you can't change the importance
             // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

}

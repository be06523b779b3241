/*
 * Listens for phone-state broadcasts and, when an incoming call rings from a number that matches a
 * stored device, opens ControlPanel in alarm mode. It reloads the profiles with
 * ControlPanel.load_profiles, reads the device count from setting "MDC", and checks slots 1
 * through that count of ControlPanel.DParray in order, stopping at the first match.
 */
package belremex.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class CallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String phone_no = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            ControlPanel.load_profiles(context);
            String currDevCnt = General.GetSetting(context, "MDC");
            if (currDevCnt != null && phone_no != null) {
                int slot = 0, mdc = Integer.parseInt(currDevCnt);
                try {
                    for (int i = 1; i <= mdc; i++) {
                        // The stored number loses its first character and the rest is searched for
                        // in the caller's number; for example, "0123456789" becomes "123456789",
                        // which is found in "+44123456789".
                        if (phone_no.contains(ControlPanel.DParray[i].getdevicePhoneNumber().substring(1))) {
                            slot = i;
                            break;
                        }
                    }
                } catch (Exception ex) {
                    // Any failure during matching shows a toast and leaves slot at 0, so no alarm
                    // is raised.
                    Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                    slot = 0;
                }
                // Only slots 1 to 4 raise the alarm; the matched slot reaches ControlPanel through
                // the static ExtID.
                if (slot > 0 && slot < 5) {
                    ControlPanel.ExtID = slot;
                    CallReceiver.this.abortBroadcast();
                    Intent p = new Intent(context, ControlPanel.class);
                    p.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    p.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    // NEW_TASK is required because the activity is started from a receiver context
                    // rather than from an activity.
                    p.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    p.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    p.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    p.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    // The "call" extra set to "ALARM" marks this launch as call-triggered for
                    // ControlPanel.
                    p.putExtra("call", "ALARM");
                    context.startActivity(p);
                }
            }
        }
    }
}

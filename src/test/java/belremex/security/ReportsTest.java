/*
 * Feeds the app SMS and call-state broadcasts from a unit's number and checks the ControlPanel a
 * receiver opens: its status text, the Home icon, sound and vibration, saved settings,
 * notifications and History lines. Reports from numbers not among the installed units open
 * nothing. Alarms loop a sound and vibrate until the Home icon is tapped; other unrecognised text
 * plays the message tone once and shows a dialog.
 */
package belremex.security;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.widget.ImageView;
import android.telephony.TelephonyManager;

import org.junit.Test;

/** SMS and calls from the alarm units. */
public class ReportsTest extends AppTest {

    /**
     * Before installed() no unit has this number, so the same ringing call opens nothing; the +98
     * form still matches the unit's local 0912 number afterwards.
     */
    @Test
    public void anAlarmCallSoundsTheAlarmUntilTheScreenIsTouched() {
        assertNull(callFrom("+989121234567", TelephonyManager.EXTRA_STATE_RINGING));
        installed("Home", "09121234567", "1234");
        ControlPanel cp = callFrom("+989121234567", TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals("هشدار:خطر سرقت از Home", text(cp, R.id.statusview));
        assertEquals(R.drawable.home_alarm, image(cp));
        assertTrue(cp.mPlayer.isPlaying());
        assertTrue(cp.mPlayer.isLooping());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        History history = new History(app);
        history.load();
        assertEquals("دریافت تماس از دزدگیر Home", history.get(0).getText());

        cp.findViewById(R.id.ivHome).performClick();
        assertFalse(cp.mPlayer.isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());

        // An unknown number, or the known number in the off-hook state, opens no screen.
        assertNull(callFrom("+989350000000", TelephonyManager.EXTRA_STATE_RINGING));
        assertNull(callFrom("+989121234567", TelephonyManager.EXTRA_STATE_OFFHOOK));
    }

    /**
     * A lock report raises a notification, saves the raw text as LastMsg1 and logs it with the
     * unit's name on a second line.
     */
    @Test
    public void anArmedReportNotifiesAndShowsTheArmedHome() {
        installed("Home", "09121234567", "1234");
        smsFrom("+989121234567", "lock system");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("پیام جدید از دزدگیر Home", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        ControlPanel cp = opened();
        // The opened ControlPanel starts no further screen, so no passcode gate or list sits in
        // front of it.
        assertNull(shadowOf(cp).peekNextStartedActivity());
        assertEquals("سیستم Home فعال است", text(cp, R.id.statusview));
        assertEquals(R.drawable.home_lock, image(cp));
        assertEquals("lock system", General.GetSetting(app, "LastMsg1"));
        History history = new History(app);
        history.load();
        assertEquals("lock system\nاز دزدگیر Home", history.get(0).getText());
        assertNull(dialog());
    }

    /**
     * Sends the body from Home's number and returns the ControlPanel that the report opened.
     */
    private ControlPanel report(String body) {
        smsFrom("+989121234567", body);
        return opened();
    }

    private static int image(ControlPanel cp) {
        return shadowOf(((ImageView) cp.findViewById(R.id.ivHome)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void reportsAreReadByTheirWords() {
        installed("Home", "09121234567", "1234");
        ControlPanel cp = report("unlock system");
        assertEquals("سیستم Home غیر فعال است", text(cp, R.id.statusview));
        assertEquals(R.drawable.home_unlock, image(cp));
        // The first word contains the second, yet each must give its own icon, and both show the
        // raw text followed by the unit line.
        cp = report("غیرفعال");
        assertEquals("غیرفعال\nاز دزدگیر Home", text(cp, R.id.statusview));
        assertEquals(R.drawable.home_unlock, image(cp));
        cp = report("فعال");
        assertEquals("فعال\nاز دزدگیر Home", text(cp, R.id.statusview));
        assertEquals(R.drawable.home_lock, image(cp));

        // A charge or remote prefix adds its own first line before the lock status line.
        String[] lines = text(report("sharje 5000 rial lock system"), R.id.statusview).split("\n");
        assertEquals("شارژ سیم کارت دزدگیر: Home 5000 ریال", lines[0]);
        assertEquals("سیستم Home فعال است", lines[1]);
        lines = text(report("remoot 2 lock system"), R.id.statusview).split("\n");
        assertEquals("توسط ریموت شماره 2", lines[0]);
        assertEquals("سیستم Home فعال است", lines[1]);
        assertNull(dialog());
    }

    /**
     * Per the assertions, zone code 1C lists zones 3, 4 and 5 and is saved as AlarmZone; touching
     * the Home icon stops both the looping sound and the vibration.
     */
    @Test
    public void anAlarmReportNamesItsZonesAndSoundsUntilTouched() {
        installed("Home", "09121234567", "1234");
        ControlPanel cp = report("alarm system zoon:1C");
        assertEquals("خطر در زون : 3-4-5-\nدزدگیر Home", text(cp, R.id.statusview));
        assertEquals("خطر در زون : 3-4-5-\nدزدگیر Home", General.GetSetting(app, "AlarmZone"));
        assertEquals(R.drawable.home_alarm, image(cp));
        assertTrue(cp.mPlayer.isLooping());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        cp.findViewById(R.id.ivHome).performClick();
        assertFalse(cp.mPlayer.isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());

        // An unreadable zone code falls back to the raw text with the unit line, and AlarmZone
        // then holds only the raw text.
        assertEquals("خطر در زون : پدال-بی سیم-\nدزدگیر Home", text(report("alarm system zoon:60"), R.id.statusview));
        assertEquals("alarm system zoon:x\nاز دزدگیر Home", text(report("alarm system zoon:x"), R.id.statusview));
        assertEquals("alarm system zoon:x", General.GetSetting(app, "AlarmZone"));
    }

    /**
     * The relay report sets DevID1R1 to S1, DevID1R2 to S0 and DevID1R3 to D, and the message tone
     * plays once rather than looping.
     */
    @Test
    public void relayReportsAreSavedAndOtherTextIsShownWithTheMessageTone() {
        installed("Home", "09121234567", "1234");
        ControlPanel cp = report("رله 1 روشن 2 خاموش 3 درب");
        assertEquals("S1", General.GetSetting(app, "DevID1R1"));
        assertEquals("S0", General.GetSetting(app, "DevID1R2"));
        assertEquals("D", General.GetSetting(app, "DevID1R3"));
        assertTrue(cp.mPlayer.isPlaying());
        assertNotNull(dialog());

        cp = report("low battery");
        assertTrue(cp.mPlayer.isPlaying());
        assertFalse(cp.mPlayer.isLooping());
        assertEquals("low battery\nاز دزدگیر Home", dialogMessage());
        assertEquals("low battery", General.GetSetting(app, "LastMsg1"));

        // A report from an unknown number opens nothing and leaves LastMsg1 as it was.
        smsFrom("+989350000000", "lock system");
        assertNull(opened());
        assertEquals("low battery", General.GetSetting(app, "LastMsg1"));
    }
}

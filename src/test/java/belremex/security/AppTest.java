package belremex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The phone as the app meets it: screens it starts, results handed back, SMS sent, toasts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    Application app;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        // the app's static state lives as long as its process: each test is a fresh process
        ControlPanel.DParray = new DeviceProfiles[5];
        ControlPanel.ExtID = 0;
        ControlPanel.ExtCmd = null;
        ControlPanel.RMode = null;
        ControlPanel.sys_lang = null;
        Locale.setDefault(Locale.US);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // the phone knows every sound the app plays
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Answers the screen's last permission request as the phone's permission dialog would. */
    String answerPermission(Activity screen, boolean granted) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        if (granted) grant(asked.requestedPermissions);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data);
        idle();
        return asked.requestedPermissions[0];
    }

    /** A set-up app: wizard done, passcode 1111, the devices given as name, phone, password. */
    void installed(String... devices) {
        General.SaveSetting(app, "AppWiz", "OK");
        General.SaveSetting(app, "PassCodeNo", "1111");
        General.SaveSetting(app, "MDC", String.valueOf(devices.length / 3));
        for (int i = 0; i < devices.length / 3; i++) {
            General.SaveSetting(app, "deviceID" + (i + 1), devices[3 * i]);
            General.SaveSetting(app, "devicePhone" + (i + 1), devices[3 * i + 1]);
            General.SaveSetting(app, "devicePass" + (i + 1), devices[3 * i + 2]);
        }
    }

    static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Starts the screen that `from` started last, with the intent it gave. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Picks the unit in the device list that `from` opened; the list hands its choice back. */
    static Select_device pick(Activity from, int slot) {
        Select_device sd = follow(from, Select_device.class);
        RadioGroup units = sd.findViewById(R.id.SDRadioGroup);
        for (int i = 0; i < units.getChildCount(); i++) {
            if (units.getChildAt(i) instanceof RadioButton && units.getChildAt(i).getId() % 100 == slot) units.check(units.getChildAt(i).getId());
        }
        click(sd, R.id.SDbtnselect);
        return sd;
    }

    /** Enters the passcode at the gate that `from` opened. */
    static void passcode(Activity from, String code) {
        AskPassword ask = follow(from, AskPassword.class);
        type(ask, R.id.txtScrPass, code);
        click(ask, R.id.btnScrConfirm);
        back(from, ask);
    }

    /** Hands the result of a finished screen back to the one that started it. */
    static void back(Activity to, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** An SMS as the phone hands it on: a 3GPP deliver PDU, UCS-2 text. */
    void smsFrom(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(0);
        pdu.write(4);
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < padded.length(); i += 2) pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        pdu.write(0);
        pdu.write(8);
        for (int i = 0; i < 7; i++) pdu.write(0x21);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"), null);
        idle();
    }

    /** A phone state change as the phone broadcasts it. Returns the screen opened, if any. */
    ControlPanel callFrom(String number, String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        return opened();
    }

    /** The screen that a receiver opened, if any. */
    ControlPanel opened() {
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(ControlPanel.class, intent).setup().get();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static String lastSms() {
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams p = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        return p == null ? null : p.getDestinationAddress() + ":" + p.getText();
    }
}

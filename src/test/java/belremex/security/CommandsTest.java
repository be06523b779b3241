/*
 * Drives the two installed units through ControlPanel and Activity_options and checks what each
 * command leaves behind: the SMS last handed to SmsManager, the newest History line, dialogs,
 * sounds and the call intent. A button opens Select_device, and the pick is handed back with
 * back(); options commands then need a confirmation dialog answered. Relays add sub_Select_func,
 * started from the unit list, whose result travels back through the list to the options screen.
 */
package belremex.security;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Commands to the alarm units, from the main screen and from the options screen. */
public class CommandsTest extends AppTest {

    /**
     * Slot 1 is Home and slot 2 is Shop, in the order given. With cbrp at RESET, ControlPanel
     * opens no passcode screen at launch, as SettingsTest checks, so the next screen started is
     * the one a button opens.
     */
    @Before
    public void twoUnits() {
        installed("Home", "09121234567", "1234", "Shop", "09351112222", "5678");
        General.SaveSetting(app, "cbrp", "RESET");
    }

    /**
     * Reads the log back from its file through a new History, so it sees what the screens saved;
     * the newest line is last, and an empty log makes get(-1) throw.
     */
    private static String lastHistory() {
        History history = new History(org.robolectric.RuntimeEnvironment.getApplication());
        history.load();
        return history.get(history.getCount() - 1).getText();
    }

    /**
     * Picking slot 2 sends Shop's phone, then its password 5678 followed by F. With cbvg at SET a
     * sound plays after the command, beside a progress dialog.
     */
    @Test
    public void armSendsThePasswordAndFToTheChosenUnit() {
        grant(Manifest.permission.SEND_SMS);
        General.SaveSetting(app, "cbvg", "SET");
        ControlPanel cp = start(ControlPanel.class);
        click(cp, R.id.btnLock);
        back(cp, pick(cp, 2));
        assertEquals("09351112222:5678F", lastSms());
        assertEquals("ارسال دستور فعال کردن سیستم Shop", lastHistory());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(cp.mPlayer.isPlaying());
    }

    /**
     * Without cbvg at SET no player is created, so mPlayer stays null.
     */
    @Test
    public void disarmSendsO() {
        grant(Manifest.permission.SEND_SMS);
        ControlPanel cp = start(ControlPanel.class);
        click(cp, R.id.btnUnlock);
        back(cp, pick(cp, 1));
        assertEquals("09121234567:1234O", lastSms());
        assertEquals("ارسال دستور غیرفعال کردن سیستم Home", lastHistory());
        assertNull(cp.mPlayer);
    }

    /**
     * Confirming with nothing checked only toasts and keeps the list open; cancelling finishes it,
     * and ControlPanel then sends nothing, the last SMS having been cleared before the test.
     */
    @Test
    public void theDeviceListNeedsAChoiceAndCancelSendsNothing() {
        grant(Manifest.permission.SEND_SMS);
        ControlPanel cp = start(ControlPanel.class);
        click(cp, R.id.btnLock);
        Select_device sd = follow(cp, Select_device.class);
        click(sd, R.id.SDbtnselect);
        assertEquals("Select a device", toast());
        assertFalse(sd.isFinishing());
        click(sd, R.id.SDbtncancel);
        back(cp, sd);
        assertNull(lastSms());
    }

    /**
     * CALL_PHONE is not granted beforehand, so the button asks for it first; once granted, the
     * unit list opens, the chosen number is dialled with ACTION_CALL and the icon becomes
     * home_ask.
     */
    @Test
    public void changeCallsTheUnitAndAsksForThePermissionFirst() {
        ControlPanel cp = start(ControlPanel.class);
        click(cp, R.id.btnChange);
        assertEquals(Manifest.permission.CALL_PHONE, answerPermission(cp, true));
        back(cp, pick(cp, 1));
        Intent call = shadowOf(cp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:09121234567", call.getDataString());
        assertEquals("برقراری تماس برای تغییر وضعیت رایگان سیستم Home", lastHistory());
        assertEquals(R.drawable.home_ask, shadowOf(((ImageView) cp.findViewById(R.id.ivHome)).getDrawable()).getCreatedFromResId());
    }

    /**
     * SEND_SMS is asked for at the first options command only; door and part then go straight to
     * the unit list. The negative answer to the confirmation sends nothing, so the last SMS is
     * still the door command.
     */
    @Test
    public void statusDoorAndPartAskThenSendTheirLetter() {
        ControlPanel cp = start(ControlPanel.class);
        shadowOf(cp).clickMenuItem(R.id.other_actions);
        Activity_options options = follow(cp, Activity_options.class);
        click(options, R.id.iBtnStatus);
        assertEquals(Manifest.permission.SEND_SMS, answerPermission(options, true));
        back(options, pick(options, 2));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("09351112222:5678S", lastSms());
        assertEquals("Status request to Shop", lastHistory());

        click(options, R.id.iBtnDoor);
        back(options, pick(options, 1));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("09121234567:1234D", lastSms());

        click(options, R.id.iBtnPart);
        back(options, pick(options, 1));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("09121234567:1234D", lastSms());
        click(options, R.id.iBtnPart);
        back(options, pick(options, 1));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("09121234567:1234۷", lastSms());
    }

    /**
     * Shared by relays() and send(), since the relay screen's result must pass through this list
     * on its way to the options screen.
     */
    Select_device unitList;

    /** Relays: the unit is picked, then the relay and its state, then the command is confirmed. */
    private sub_Select_func relays(Activity_options options, int slot) {
        click(options, R.id.iBtnRelays);
        unitList = pick(options, slot);
        return follow(unitList, sub_Select_func.class);
    }

    /**
     * The relay screen finishes first and its result reaches the unit list, which then finishes
     * and hands on to the options screen; only after that does the confirmation dialog exist to be
     * answered.
     */
    private void send(Activity_options options, sub_Select_func relays) {
        click(relays, R.id.SSbtnSend);
        back(unitList, relays);
        back(options, unitList);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * DevID2R1 and DevID2R3 are given D and L before the screen opens; the last block shows their
     * effect on views 101 and 103. Per the assertions, view 202 yields r2on, 102 yields r2off, and
     * no click at all yields r9on.
     */
    @Test
    public void relaysAreSwitchedOrRead() {
        grant(Manifest.permission.SEND_SMS);
        General.SaveSetting(app, "DevID2R1", "D");
        General.SaveSetting(app, "DevID2R3", "L");
        ControlPanel cp = start(ControlPanel.class);
        shadowOf(cp).clickMenuItem(R.id.other_actions);
        Activity_options options = follow(cp, Activity_options.class);

        sub_Select_func relays = relays(options, 2);
        click(relays, 202);
        send(options, relays);
        assertEquals("09351112222:5678r2on", lastSms());

        relays = relays(options, 2);
        click(relays, 102);
        send(options, relays);
        assertEquals("09351112222:5678r2off", lastSms());

        relays = relays(options, 2);
        send(options, relays);
        assertEquals("09351112222:5678r9on", lastSms());

        // View 101 carries door and 103 is disabled; clicking 101 alone disables Send, and then
        // clicking 201 sets the first tw label to Trigger and enables Send again.
        relays = relays(options, 2);
        assertTrue(((RadioButton) relays.findViewById(101)).getText().toString().contains("door"));
        assertFalse(relays.findViewById(103).isEnabled());
        click(relays, 101);
        assertFalse(relays.findViewById(R.id.SSbtnSend).isEnabled());
        click(relays, 201);
        assertEquals("Trigger", relays.tw[0].getText().toString());
        assertTrue(relays.findViewById(R.id.SSbtnSend).isEnabled());
    }

    /**
     * USE_FULL_SCREEN_INTENT is granted up front, so it is never requested. Denying CALL_PHONE
     * ends the chain with a toast; the second tap starts again at CALL_PHONE because the two
     * before it are already granted.
     */
    @Test
    public void permissionsAreAskedInTurn() {
        grant(Manifest.permission.USE_FULL_SCREEN_INTENT);
        ControlPanel cp = start(ControlPanel.class);
        shadowOf(cp).clickMenuItem(R.id.other_actions);
        Activity_options options = follow(cp, Activity_options.class);
        click(options, R.id.iBtnPermissions);
        assertEquals(Manifest.permission.SEND_SMS, answerPermission(options, true));
        assertEquals(Manifest.permission.RECEIVE_SMS, answerPermission(options, true));
        assertEquals(Manifest.permission.CALL_PHONE, answerPermission(options, false));
        assertEquals("The app needs the phone and call log permissions to know calls from your alarm units.", toast());
        click(options, R.id.iBtnPermissions);
        assertEquals(Manifest.permission.CALL_PHONE, answerPermission(options, true));
        assertEquals(Manifest.permission.READ_PHONE_STATE, answerPermission(options, true));
        assertEquals(Manifest.permission.READ_CALL_LOG, answerPermission(options, true));
        assertEquals("All permissions are granted", toast());
    }
}

/*
 * Robolectric tests that drive the app's screens through helpers inherited from AppTest and check
 * the result in stored settings, in toasts, in the view tree and in the static
 * ControlPanel.DParray. Each test first seeds the stored devices and settings with installed(...)
 * or General.SaveSetting. Only then does it start ControlPanel, because what ControlPanel opens
 * depends on that state: the wizard, the passcode gate, the device form or nothing. Each
 * follow(...) asserts which activity was started next. back(...) returns that activity's result to
 * its parent, so the parent's reaction can be checked.
 */
package belremex.security;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.app.Activity;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

/** First-run wizard, passcode gate, devices, history and the main menu. */
public class SetupTest extends AppTest {

    /**
     * With nothing seeded, ControlPanel opens welcomeScreen. Once the wizard ends with RESULT_OK
     * and no device is stored, ControlPanel goes on to addNewDeviceActivity.
     */
    @Test
    public void wizardSetsLanguagePasscodeAndPermissionsThenAsksForADevice() {
        ControlPanel cp = start(ControlPanel.class);
        welcomeScreen ws = follow(cp, welcomeScreen.class);
        assertEquals("Welcome", text(ws, R.id.WStextView1));

        ((Spinner) ws.findViewById(R.id.WSspinner1)).setSelection(2);
        // setSelection delivers its listener callback through the main looper, so the label is
        // only relabelled after idle() runs that looper.
        idle();
        assertEquals("خوش آمدید", text(ws, R.id.WStextView1));
        // Spinner position 2 stores "fa" under sys_lang. Position 1 switches the label back to
        // English.
        assertEquals("fa", General.GetSetting(app, "sys_lang"));
        ((Spinner) ws.findViewById(R.id.WSspinner1)).setSelection(1);
        idle();
        assertEquals("Welcome", text(ws, R.id.WStextView1));

        click(ws, R.id.WSbtnContinue);
        // The first click leaves the welcome page. The second click, with both passcode fields
        // empty, stops on the passcode check.
        click(ws, R.id.WSbtnContinue);
        assertEquals("Enter the passcode", toast());
        type(ws, R.id.WSgetPass1, "1234");
        type(ws, R.id.WSgetPass2, "1235");
        click(ws, R.id.WSbtnContinue);
        assertEquals("The two passcodes differ", toast());
        // Mismatched entries (1234 and 1235) save nothing, so PassCodeNo stays empty until both
        // fields match.
        assertEquals("", General.GetSetting(app, "PassCodeNo"));
        type(ws, R.id.WSgetPass2, "1234");
        click(ws, R.id.WSbtnContinue);
        assertEquals("1234", General.GetSetting(app, "PassCodeNo"));
        assertEquals("Terms of use", text(ws, R.id.WStextView1));

        click(ws, R.id.WSbtnContinue);
        assertEquals("Please accept the terms", toast());
        ((CheckBox) ws.findViewById(R.id.WScheckBox1)).setChecked(true);
        ((CheckBox) ws.findViewById(R.id.WScheckBox2)).setChecked(true);
        click(ws, R.id.WSbtnContinue);
        // Once both terms boxes are ticked, the wizard asks for five permissions one at a time in
        // this order. It stays open until the last one is granted.
        for (String p : new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG}) {
            assertFalse(ws.isFinishing());
            assertEquals(p, answerPermission(ws, true));
        }
        // Completion is recorded twice: as the activity result and as AppWiz = "OK" in settings.
        assertEquals(Activity.RESULT_OK, shadowOf(ws).getResultCode());
        assertEquals("OK", General.GetSetting(app, "AppWiz"));
        back(cp, ws);
        follow(cp, addNewDeviceActivity.class);
    }

    @Test
    public void cancellingTheWizardClosesTheApp() {
        ControlPanel cp = start(ControlPanel.class);
        welcomeScreen ws = follow(cp, welcomeScreen.class);
        // Exit makes ControlPanel finish as well, without starting anything in its place.
        click(ws, R.id.WSbtnExit);
        back(cp, ws);
        assertTrue(cp.isFinishing());
        assertNull(shadowOf(cp).peekNextStartedActivity());
    }

    @Test
    public void passcodeGateLetsTheRightCodeInAndExitCloses() {
        // A stored device switches on the launch gate. The device's own password 1234 is not the
        // gate code, which here is 1111.
        installed("Home", "09121234567", "1234");
        ControlPanel cp = start(ControlPanel.class);
        AskPassword ask = follow(cp, AskPassword.class);
        click(ask, R.id.btnScrConfirm);
        assertEquals("Enter the passcode", toast());
        type(ask, R.id.txtScrPass, "9999");
        click(ask, R.id.btnScrConfirm);
        assertEquals("Wrong passcode", toast());
        // A wrong code turns the field background red and keeps the gate open.
        assertEquals(Color.RED, ((ColorDrawable) ask.findViewById(R.id.txtScrPass).getBackground()).getColor());
        assertFalse(ask.isFinishing());
        type(ask, R.id.txtScrPass, "1111");
        click(ask, R.id.btnScrConfirm);
        back(cp, ask);
        assertFalse(cp.isFinishing());
        assertNull(shadowOf(cp).peekNextStartedActivity());

        // With cbrp set to RESET, ControlPanel starts nothing, so the gate is skipped.
        General.SaveSetting(app, "cbrp", "RESET");
        assertNull(shadowOf(start(ControlPanel.class)).peekNextStartedActivity());

        // With no devices but cbrp set to SET, the gate still appears. Its escape button finishes
        // ControlPanel.
        installed();
        General.SaveSetting(app, "cbrp", "SET");
        cp = start(ControlPanel.class);
        ask = follow(cp, AskPassword.class);
        click(ask, R.id.btnScrEsc);
        back(cp, ask);
        assertTrue(cp.isFinishing());
        assertNull(shadowOf(cp).peekNextStartedActivity());
    }

    @Test
    public void addDeviceSavesTheNextSlotAndRefusesIncompleteEntries() {
        // The checks run in a fixed order: phone number, then name, then a 4-digit password. MDC
        // stays "0" until all three pass.
        installed();
        ControlPanel cp = start(ControlPanel.class);
        passcode(cp, "1111");
        addNewDeviceActivity add = follow(cp, addNewDeviceActivity.class);
        type(add, R.id.txtDeviceID, "Home");
        type(add, R.id.txtPassNo, "1234");
        click(add, R.id.btnSave);
        assertEquals("Enter the phone number", toast());
        type(add, R.id.txtSmsNo, "09121234567");
        type(add, R.id.txtDeviceID, "");
        click(add, R.id.btnSave);
        assertEquals("Enter the device name", toast());
        type(add, R.id.txtDeviceID, "Home");
        type(add, R.id.txtPassNo, "123");
        click(add, R.id.btnSave);
        assertEquals("The password must have 4 digits", toast());
        assertEquals("0", General.GetSetting(app, "MDC"));
        type(add, R.id.txtPassNo, "1234");
        // A valid save takes slot MDC+1, so the first device goes to slot 1. It is written both to
        // the deviceID1/devicePhone1/devicePass1 settings and to DParray[1].
        click(add, R.id.btnSave);
        assertTrue(add.isFinishing());
        assertEquals("1", General.GetSetting(app, "MDC"));
        assertEquals("Home", General.GetSetting(app, "deviceID1"));
        assertEquals("09121234567", General.GetSetting(app, "devicePhone1"));
        assertEquals("1234", General.GetSetting(app, "devicePass1"));
        assertEquals("09121234567", ControlPanel.DParray[1].getdevicePhoneNumber());
    }

    @Test
    public void deviceManagerListsEditsDeletesAndRefusesAFifth() {
        // Radio button ids are 100 plus the slot number, so 102 is slot 2, "Shop".
        installed("Home", "09121234567", "1234", "Shop", "09351112222", "5678", "Farm", "09131110000", "4321");
        General.SaveSetting(app, "cbrp", "RESET");
        ControlPanel cp = start(ControlPanel.class);
        shadowOf(cp).clickMenuItem(R.id.other_actions);
        Activity_options options = follow(cp, Activity_options.class);
        click(options, R.id.iBtnManager);
        passcode(options, "1111");
        device_manager dm = follow(options, device_manager.class);
        RadioGroup list = dm.findViewById(R.id.DMRadioGroup);
        assertTrue(((RadioButton) list.findViewById(102)).getText().toString().matches("(?s).*Shop.*09351112222.*5678.*"));

        list.check(102);
        click(dm, R.id.DMibtnEdit);
        addNewDeviceActivity edit = follow(dm, addNewDeviceActivity.class);
        assertEquals("Shop", text(edit, R.id.txtDeviceID));
        assertEquals("5678", text(edit, R.id.txtPassNo));
        type(edit, R.id.txtDeviceID, "Store");
        // Editing keeps the slot and the count (MDC stays 3), and the list label updates in place.
        click(edit, R.id.btnSave);
        back(dm, edit);
        assertEquals("Store", General.GetSetting(app, "deviceID2"));
        assertEquals("3", General.GetSetting(app, "MDC"));
        assertTrue(((RadioButton) list.findViewById(102)).getText().toString().contains("Store"));

        list.check(101);
        click(dm, R.id.DMibtnDel);
        // Deleting slot 1 moves each later slot down by one: Store goes from 2 to 1 and Farm from
        // 3 to 2. DParray follows, and button 103 disappears.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", General.GetSetting(app, "MDC"));
        assertEquals("Store", General.GetSetting(app, "deviceID1"));
        assertEquals("Farm", General.GetSetting(app, "deviceID2"));
        assertEquals("09131110000", ControlPanel.DParray[2].getdevicePhoneNumber());
        assertNull(list.findViewById(103));

        // With four devices stored, Add shows the limit toast and opens no form.
        installed("A", "1", "1111", "B", "2", "2222", "C", "3", "3333", "D", "4", "4444");
        click(dm, R.id.DMibtnAdd);
        assertEquals("Memory full: at most 4 devices", toast());
        assertNull(shadowOf(dm).peekNextStartedActivity());
    }

    @Test
    public void historyListsWhatWasLoggedWithTheDateInTheAppLanguage() {
        installed("Home", "09121234567", "1234");
        // The incoming "+98…" number is matched to the stored "0912…" device. The first call is
        // logged while the language is English, and the language is switched to "fa" before the
        // second call.
        ControlPanel first = callFrom("+989121234567", TelephonyManager.EXTRA_STATE_RINGING);
        General.SaveSetting(app, "sys_lang", "fa");
        ControlPanel cp = callFrom("+989121234567", TelephonyManager.EXTRA_STATE_RINGING);
        grant(Manifest.permission.CALL_PHONE);
        // A call from the first screen for a free status change adds a third entry.
        click(first, R.id.btnChange);
        back(first, pick(first, 1));
        shadowOf(cp).clickMenuItem(R.id.history);
        ViewGroup content = follow(cp, HistoryActivity.class).findViewById(android.R.id.content);
        ListView list = (ListView) content.getChildAt(0);
        // Both call entries appear before the change entry, at indices 0 and 1, and the change
        // entry is at index 2.
        assertEquals(3, list.getChildCount());
        assertEquals("برقراری تماس برای تغییر وضعیت رایگان سیستم Home", ((TextView) list.getChildAt(2).findViewById(R.id.text)).getText().toString());
        for (int i = 0; i < 2; i++) {
            assertEquals("دریافت تماس از دزدگیر Home", ((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        // Every description is shown in the current language. Each timestamp keeps the format of
        // the language that was set when it was logged.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.timestamp)).getText().toString()
                .matches("تاریخ و ساعت : \\w+day \\d\\d-\\d\\d-\\d{4}   \\(\\d\\d:\\d\\d\\) (AM|PM) "));
        // The entry logged under "fa" has a four-digit year starting with 1 and the Persian
        // morning and evening words.
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.timestamp)).getText().toString()
                .matches("تاریخ و ساعت : \\S+ \\d+ \\S+ 1\\d{3}   \\(\\d\\d:\\d\\d\\) (صبح|عصر) "));
    }

    @Test
    public void mainMenuOpensHistorySettingsOptionsAndExits() {
        installed("Home", "09121234567", "1234");
        // With cbrp set to RESET, History and Options open directly, but Settings first goes
        // through the passcode.
        General.SaveSetting(app, "cbrp", "RESET");
        ControlPanel cp = start(ControlPanel.class);
        shadowOf(cp).clickMenuItem(R.id.history);
        follow(cp, HistoryActivity.class);
        shadowOf(cp).clickMenuItem(R.id.other_actions);
        follow(cp, Activity_options.class);
        shadowOf(cp).clickMenuItem(R.id.action_settings);
        passcode(cp, "1111");
        follow(cp, Activity_setting.class);
        // After cbrp is switched to SET, Settings opens with no passcode step.
        General.SaveSetting(app, "cbrp", "SET");
        shadowOf(cp).clickMenuItem(R.id.action_settings);
        follow(cp, Activity_setting.class);
        shadowOf(cp).clickMenuItem(R.id.action_Exit);
        assertTrue(cp.isFinishing());

        // An "unlock system" SMS from the stored number opens a ControlPanel. There, tapping the
        // home icon toasts that the system is inactive.
        smsFrom("+989121234567", "unlock system");
        ControlPanel reported = opened();
        click(reported, R.id.ivHome);
        assertEquals("سیستم غیر فعال است", toast());
        // the report skipped the launch passcode, so settings and the device manager ask for it
        shadowOf(reported).clickMenuItem(R.id.action_settings);
        follow(reported, AskPassword.class);
        shadowOf(reported).clickMenuItem(R.id.other_actions);
        Activity_options options = follow(reported, Activity_options.class);
        // Inside Options, the settings and manager buttons both route to AskPassword, just as the
        // menu does.
        click(options, R.id.iBtnSetting);
        follow(options, AskPassword.class);
        click(options, R.id.iBtnManager);
        follow(options, AskPassword.class);
    }
}

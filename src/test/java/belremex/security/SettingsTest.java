/*
 * Exercises the settings screen reached from ControlPanel through the passcode gate and the
 * options screen: passcode entry through two dialogs, the two switches, the sound pickers with
 * their playback and reset, and the language spinner. Sound picking is driven by faking the
 * chooser's result with content and file uris, backed by a test ContentProvider registered under
 * the media and storage document authorities. Each check reads the saved values back through
 * General.GetSetting or starts a new ControlPanel to see them honoured.
 */
package belremex.security;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The settings screen, opened from the options screen. */
public class SettingsTest extends AppTest {

    Activity_options options;

    /**
     * installed() leaves cbrp unset, so ControlPanel opens AskPassword at launch and 1111 must be
     * entered before the menu works.
     */
    @Before
    public void openSettings() {
        installed("Home", "09121234567", "1234");
        ControlPanel cp = start(ControlPanel.class);
        passcode(cp, "1111");
        shadowOf(cp).clickMenuItem(R.id.other_actions);
        options = follow(cp, Activity_options.class);
        click(options, R.id.iBtnSetting);
    }

    /**
     * Finds the first EditText depth first, since the dialog's input field has no known id.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Types into the current dialog and confirms it, which may open the next dialog.
     */
    private static void enter(String text) {
        field(dialog().getWindow().getDecorView()).setText(text);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * An empty first entry only toasts; 2222 then 2223 differ, so PassCodeNo stays 1111. A new
     * ControlPanel then opens the gate, which accepts 2222 with RESULT_OK.
     */
    @Test
    public void passcodeIsSetOnlyWhenBothEntriesMatch() {
        Activity_setting settings = follow(options, Activity_setting.class);
        click(settings, R.id.btnsetpass);
        enter("");
        assertEquals("Enter the new passcode", toast());
        enter("2222");
        enter("2223");
        assertEquals("The two passcodes differ", toast());
        assertEquals("1111", General.GetSetting(app, "PassCodeNo"));
        click(settings, R.id.btnsetpass);
        enter("2222");
        enter("2222");
        assertEquals("New passcode set", toast());

        ControlPanel cp = start(ControlPanel.class);
        AskPassword ask = follow(cp, AskPassword.class);
        type(ask, R.id.txtScrPass, "2222");
        click(ask, R.id.btnScrConfirm);
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
    }

    /**
     * Each switch tap is saved at once: cbrp becomes RESET and cbvg SET, and a ControlPanel
     * started afterwards opens no passcode screen.
     */
    @Test
    public void switchesAreKeptAndHonouredAtLaunch() {
        Activity_setting settings = follow(options, Activity_setting.class);
        click(settings, R.id.checkrequestpass);
        click(settings, R.id.checkvoiceguide);
        assertEquals("RESET", General.GetSetting(app, "cbrp"));
        assertEquals("SET", General.GetSetting(app, "cbvg"));
        assertNull(shadowOf(start(ControlPanel.class)).peekNextStartedActivity());
        click(settings, R.id.btnDeviceMgr);
        follow(settings, device_manager.class);
    }

    /** A provider of the phone: its item 42 has a path in _data, any other has none (as documents have). */
    public static class MediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row holding the path for item 42 and null for any other, in whatever single
         * column is asked for.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            rows.addRow(new Object[]{uri.getLastPathSegment().equals("42") ? "/sdcard/Music/siren.mp3" : null});
            return rows;
        }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static final String STORAGE = "com.android.externalstorage.documents";

    /**
     * The button starts a chooser wrapping ACTION_GET_CONTENT; peek leaves it queued while the
     * result carrying the uri is delivered, and the final call removes it so the next pick peeks
     * at its own chooser.
     */
    private static void pickSound(Activity_setting settings, int button, String uri) {
        click(settings, button);
        Intent chooser = shadowOf(settings).peekNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void soundsArePickedPlayedAndReset() {
        // DocumentsContract treats a uri as a document only when its authority answers
        // PROVIDER_INTERFACE, so both document authorities are listed with the package manager,
        // while only storage has a provider behind it.
        Robolectric.buildContentProvider(MediaStore.class).create("media");
        // the phone's storage documents provider, and its downloads one, known to the package manager as such
        Robolectric.buildContentProvider(MediaStore.class).create(STORAGE);
        for (String authority : new String[]{STORAGE, "com.android.providers.downloads.documents"}) {
            ResolveInfo documents = new ResolveInfo();
            documents.providerInfo = new ProviderInfo();
            documents.providerInfo.authority = authority;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        }
        Activity_setting settings = follow(options, Activity_setting.class);
        pickSound(settings, R.id.btnselectalarm, "content://media/external/audio/media/42");
        assertEquals("/sdcard/Music/siren.mp3", General.GetSetting(app, "mpat"));
        // Item 7 has no path, so a toast appears and mpwt stays empty; a storage document id with
        // primary: resolves under the external storage directory.
        pickSound(settings, R.id.btnselectwarn, "content://media/external/audio/media/7");
        assertEquals("The file could not be opened", toast());
        assertEquals("", General.GetSetting(app, "mpwt"));
        pickSound(settings, R.id.btnselectwarn, "content://" + STORAGE + "/document/primary%3AMusic%2Fbell.mp3");
        assertEquals(Environment.getExternalStorageDirectory() + "/Music/bell.mp3", General.GetSetting(app, "mpwt"));
        // An unknown authority and the downloads raw: document both toast and leave mpwt
        // unchanged.
        pickSound(settings, R.id.btnselectwarn, "content://com.example.gone/audio/5");
        assertEquals("The file could not be opened", toast());
        assertEquals(Environment.getExternalStorageDirectory() + "/Music/bell.mp3", General.GetSetting(app, "mpwt"));
        pickSound(settings, R.id.btnselectwarn, "content://com.android.providers.downloads.documents/document/raw%3A%2Fstorage%2Femulated%2F0%2FDownload%2Fa.mp3");
        assertEquals("The file could not be opened", toast());
        assertEquals(Environment.getExternalStorageDirectory() + "/Music/bell.mp3", General.GetSetting(app, "mpwt"));
        pickSound(settings, R.id.btnselectalarm, "file:///storage/emulated/0/Music/horn.mp3");
        assertEquals("/storage/emulated/0/Music/horn.mp3", General.GetSetting(app, "mpat"));

        // Playback first asks for READ_EXTERNAL_STORAGE; the same button then stops it, its label
        // switching between Stop and Play.
        click(settings, R.id.btnplayalarm);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, answerPermission(settings, true));
        assertTrue(settings.mp2.isPlaying());
        assertEquals("Stop", text(settings, R.id.btnplayalarm));
        click(settings, R.id.btnplayalarm);
        assertFalse(settings.mp2.isPlaying());
        assertEquals("Play", text(settings, R.id.btnplayalarm));

        // Resetting empties mpat; the warning sound still plays, the permission being granted
        // already.
        click(settings, R.id.btndefultalarm);
        assertEquals("", General.GetSetting(app, "mpat"));
        click(settings, R.id.btnplaywarn);
        assertTrue(settings.mp2.isPlaying());
        assertEquals("Stop", text(settings, R.id.btnplaywarn));
    }

    @Test
    public void languageRelabelsTheScreenAndIsKept() {
        Activity_setting settings = follow(options, Activity_setting.class);
        ((Spinner) settings.findViewById(R.id.SS_spinner1)).setSelection(2);
        // Selecting position 2 relabels the screen in Persian and saves fa under sys_lang.
        idle();
        assertEquals("تعیین رمز برنامه", text(settings, R.id.btnsetpass));
        assertEquals("fa", General.GetSetting(app, "sys_lang"));

        // Clearing the static copy makes the new ControlPanel load fa from the settings and apply
        // it to its resources.
        ControlPanel.sys_lang = null;
        ControlPanel cp = start(ControlPanel.class);
        assertEquals("fa", ControlPanel.sys_lang);
        assertEquals("تنظیمات", cp.getString(R.string.action_settings));
    }
}

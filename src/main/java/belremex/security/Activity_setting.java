/*
 * Settings screen that saves each choice through General.SaveSetting under a short key and reads
 * it back with General.GetSetting. The two checkboxes store "SET" or "RESET" under "cbrp" and
 * "cbvg". The alarm and warning sound paths go under "mpat" and "mpwt", where an empty string
 * selects the bundled raw sound. One MediaPlayer, mp2, plays either sound, and the text of each
 * play button is the only record of which one is playing. A picked audio file's URI goes through a
 * chain of content-resolver lookups to get a path; the language spinner changes the locale and
 * relabels the views; a new password is saved under "PassCodeNo" only after two matching entries.
 */
package belremex.security;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

/**
 * The activity is the single listener for every button, both checkboxes and the spinner; onClick
 * dispatches on the view id.
 */
public class Activity_setting extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    Button setpass, selectalarm, defultalarm, playalarm, selectDing, defultDing, playDing, dvcMgr;
    CheckBox voiceguide, requestpass;
    /**
     * These hold the checkbox values loaded in onCreate; onClick writes the settings directly and
     * never updates these fields.
     */
    String currequestpass = "", curvoiceguide = "";
    /**
     * This is the only player on the screen: toggleplay releases it and creates a new one for each
     * playback, and onDestroy releases it.
     */
    MediaPlayer mp2;
    Spinner selLang;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);


        requestpass = findViewById(R.id.checkrequestpass);
        requestpass.setOnClickListener(this);
        voiceguide = findViewById(R.id.checkvoiceguide);
        voiceguide.setOnClickListener(this);

        setpass = findViewById(R.id.btnsetpass);
        setpass.setOnClickListener(this);

        dvcMgr = findViewById(R.id.btnDeviceMgr);
        dvcMgr.setOnClickListener(this);

        selectalarm = findViewById(R.id.btnselectalarm);
        selectalarm.setOnClickListener(this);
        defultalarm = findViewById(R.id.btndefultalarm);
        defultalarm.setOnClickListener(this);
        playalarm = findViewById(R.id.btnplayalarm);
        playalarm.setOnClickListener(this);

        selectDing = findViewById(R.id.btnselectwarn);
        selectDing.setOnClickListener(this);
        defultDing = findViewById(R.id.btndefultwarn);
        defultDing.setOnClickListener(this);
        playDing = findViewById(R.id.btnplaywarn);
        playDing.setOnClickListener(this);

        selLang = findViewById(R.id.SS_spinner1);
        // Position 0 is a prompt. ArrayAdapter uses positions as item ids, so onItemSelected maps
        // id 1 to English and id 2 to Persian.
        String[] arraySpinner = new String[]{"انتخاب زبان----Select Language", "English", "فارسی"};
        ArrayAdapter<String> adapter_ss = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, arraySpinner);
        selLang.setAdapter(adapter_ss);
        // The spinner reports its initial selection, position 0, once laid out; that call changes
        // no locale and only relabels the views.
        selLang.setOnItemSelectedListener(this);


        // A missing or unknown value falls to the else branch, which turns password-on-start on
        // and stores "SET", so later reads find a valid value.
        currequestpass = General.GetSetting(Activity_setting.this, "cbrp");
        if (currequestpass.equals("RESET")) requestpass.setChecked(false);
        else if (currequestpass.equals("SET")) requestpass.setChecked(true);
        else {
            currequestpass = "SET";
            General.SaveSetting(Activity_setting.this, "cbrp", "SET");
            requestpass.setChecked(true);
        }
        // The voice guide defaults the other way: any value other than "SET" or "RESET" is stored
        // as "RESET" and the box is left unchecked.
        curvoiceguide = General.GetSetting(Activity_setting.this, "cbvg");
        if (curvoiceguide.equals("RESET")) voiceguide.setChecked(false);
        else if (curvoiceguide.equals("SET")) voiceguide.setChecked(true);
        else {
            curvoiceguide = "RESET";
            General.SaveSetting(Activity_setting.this, "cbvg", "RESET");
            voiceguide.setChecked(false);
        }
        // The volume keys then adjust the music stream, the same stream whose level toggleplay
        // checks before showing the low-volume toast.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump lets its inflation interceptors act on every
        // view this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        // Releasing here stops any playback and frees the player's native resources when the
        // screen closes.
        if (mp2 != null) mp2.release();
        super.onDestroy();
    }


    @Override
    public void onClick(View thisbutton) {
        // Request codes 11 and 12, passed with the chooser, tell onActivityResult whether the
        // picked path belongs to the alarm or the warning setting.
        int id = thisbutton.getId();
        if (id == R.id.btnsetpass) {
            showNewPassDialog();
        } else if (id == R.id.btnDeviceMgr) {
            startActivity(new Intent(Activity_setting.this, device_manager.class));
        } else if (id == R.id.btnselectalarm) {
            Intent intentA = new Intent();
            intentA.setType("audio/*");
            intentA.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intentA, getString(R.string.txt_select_file_alarm)), 11);
        } else if (id == R.id.btndefultalarm) {
            // Storing an empty path makes toggleplay fall back to the bundled raw alarm sound; the
            // warning default below works the same way.
            General.SaveSetting(Activity_setting.this, "mpat", "");
        } else if (id == R.id.btnplayalarm) {
            toggleplay('A');
        } else if (id == R.id.btnselectwarn) {
            Intent intentW = new Intent();
            intentW.setType("audio/*");
            intentW.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intentW, getString(R.string.txt_select_file_warn)), 12);
        } else if (id == R.id.btndefultwarn) {
            General.SaveSetting(Activity_setting.this, "mpwt", "");
        } else if (id == R.id.btnplaywarn) {
            toggleplay('W');
        } else if (id == R.id.checkrequestpass) {
            // The checkbox has already toggled when the click arrives, so isChecked gives the new
            // state to save.
            if (requestpass.isChecked()) General.SaveSetting(Activity_setting.this, "cbrp", "SET");
            else General.SaveSetting(Activity_setting.this, "cbrp", "RESET");
        } else if (id == R.id.checkvoiceguide) {
            if (voiceguide.isChecked()) General.SaveSetting(Activity_setting.this, "cbvg", "SET");
            else General.SaveSetting(Activity_setting.this, "cbvg", "RESET");
        }
    }

    /**
     * Starts or stops the alarm ('A') or warning ('W') sound. Any sound playing now is stopped and
     * its label reset first; a new one starts only if the pressed button was not the one playing.
     * For example, pressing the warning button while the alarm plays stops the alarm and starts
     * the warning, while pressing the alarm button again only stops it.
     */
    private void toggleplay(char AorW) {
        boolean isplayingA = playalarm.getText().equals(getString(R.string.txt_stop));
        boolean isplayingW = playDing.getText().equals(getString(R.string.txt_stop));
        if (isplayingA) {
            if (mp2 != null && mp2.isPlaying()) mp2.stop();
            playalarm.setText(R.string.txt_play);
        }
        if (isplayingW) {
            if (mp2 != null && mp2.isPlaying()) mp2.stop();
            playDing.setText(R.string.txt_play);
        }
        if ((isplayingA == false && AorW == 'A') || (isplayingW == false && AorW == 'W')) {
            String path = General.GetSetting(Activity_setting.this, AorW == 'A' ? "mpat" : "mpwt");
            // The previous player is released before a new one is made, so at most one exists at a
            // time.
            if (mp2 != null) mp2.release();
            mp2 = null;
            if (path.length() > 0) {
                // Without read permission no player is created. Request codes 21 and 22 let
                // onRequestPermissionsResult call toggleplay again for the same sound once the
                // permission is granted.
                if (checkEXTpermissions()) mp2 = MediaPlayer.create(Activity_setting.this, Uri.parse(path));
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int rqtype = AorW == 'A' ? 21 : 22;
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, rqtype);
                }
            }
            else if (AorW == 'A') mp2 = MediaPlayer.create(Activity_setting.this, R.raw.alarm2);
            else mp2 = MediaPlayer.create(Activity_setting.this, R.raw.message_raw);
            // MediaPlayer.create returns null when the source cannot be prepared, so this check
            // also covers a saved path that cannot be opened.
            if (mp2 != null) {
                if (mp2.isPlaying()) mp2.stop();
                mp2.start();
                if (AorW == 'A') {
                    playalarm.setText(R.string.txt_stop);
                    // The completion listener puts the label back to play, so the next press
                    // starts playback instead of being read as a stop.
                    mp2.setOnCompletionListener(mp -> playalarm.setText(R.string.txt_play));
                } else {
                    playDing.setText(R.string.txt_stop);
                    mp2.setOnCompletionListener(mp -> playDing.setText(R.string.txt_play));
                }
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                int volume_level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // A music-stream level of 0, 1 or 2 shows the low-volume toast; playback goes on
                // regardless.
                if (volume_level < 3)
                    Toast.makeText(Activity_setting.this, R.string.txt_volume_low, Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean checkEXTpermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, counts as a denial and
        // shows the toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 21:
                    toggleplay('A');
                    break;
                case 22:
                    toggleplay('W');
                    break;
            }
        } else Toast.makeText(Activity_setting.this, R.string.txt_app_needs_pr_ext_loc, Toast.LENGTH_LONG).show();
    }

    /**
     * First password step. An empty entry shows a toast and reopens this dialog, so only a
     * non-empty value reaches showRepeatPassDialog.
     */
    private void showNewPassDialog() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(Activity_setting.this);
        builder1.setTitle(R.string.txt_setup_new_pass);
        builder1.setMessage(R.string.txt_enter_newPass);
        final EditText text = new EditText(Activity_setting.this);
        // The phone input type brings up a digit keypad, and the password transformation masks
        // what is typed.
        text.setInputType(InputType.TYPE_CLASS_PHONE);
        text.setTransformationMethod(PasswordTransformationMethod.getInstance());
        builder1.setView(text);
        builder1.setPositiveButton(R.string.txt_continue, (dialog, which) -> {
            if (text.length() > 0) showRepeatPassDialog(text.getText().toString());
            else {
                Toast.makeText(Activity_setting.this, R.string.txt_enter_newPass, Toast.LENGTH_LONG).show();
                // A fresh dialog is built for each retry, so the empty attempt leaves nothing
                // behind.
                showNewPassDialog();
            }
        });
        builder1.setNegativeButton(R.string.txt_cancel, null);
        builder1.show();
    }

    /**
     * Second password step. The code is saved under "PassCodeNo", the key AskPassword checks
     * against, only when this entry equals inputpass exactly. A mismatch shows a toast and reopens
     * neither dialog.
     */
    private void showRepeatPassDialog(final String inputpass) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_setting.this);
        builder.setTitle(R.string.txt_again);
        builder.setMessage(R.string.txt_repeat_login_pass);
        final EditText txtpass2 = new EditText(Activity_setting.this);
        txtpass2.setInputType(InputType.TYPE_CLASS_PHONE);
        txtpass2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        builder.setView(txtpass2);
        builder.setPositiveButton(R.string.txt_setup, (dialog, which) -> {
            if (txtpass2.getText().toString().equals(inputpass)) {
                General.SaveSetting(Activity_setting.this, "PassCodeNo", inputpass);
                Toast.makeText(Activity_setting.this, R.string.txt_new_pass_set, Toast.LENGTH_LONG).show();
            } else Toast.makeText(Activity_setting.this, R.string.txt_not_same_pass, Toast.LENGTH_LONG).show();
        });
        builder.setNegativeButton(R.string.txt_cancel, null);
        builder.show();
    }

    /**
     * Turns the chosen audio URI into a path for the alarm (11) or warning (12) setting. The plain
     * data-column lookup is tried first and then getPathFromURI's per-provider handling; if both
     * give null, a toast is shown and the old setting stays.
     */
    @Override
    public void onActivityResult(int RQcode, final int RScode, Intent data) {
        super.onActivityResult(RQcode, RScode, data);
        if (RScode == Activity.RESULT_OK && (RQcode == 11 || RQcode == 12)) {
            Uri uri = data.getData();
            String absPath = getRealPathFromURI(Activity_setting.this, uri);
            if (absPath == null) absPath = getPathFromURI(Activity_setting.this, uri);
            if (absPath == null) Toast.makeText(Activity_setting.this, R.string.txt_error_open_file, Toast.LENGTH_LONG).show();
            else {
                if (RQcode == 11) General.SaveSetting(this, "mpat", absPath);
                else General.SaveSetting(this, "mpwt", absPath);
            }
        }
    }

    /**
     * Reloads each label from resources after a locale change. Setting both play labels to
     * txt_play also resets the playing state that toggleplay reads from them.
     */
    void refresh_names() {
        setpass.setText(R.string.txt_setup_app_pass);
        dvcMgr.setText(R.string.txt_device_manager);
        selectalarm.setText(R.string.txt_select_alarm);
        defultalarm.setText(R.string.txt_alarm_default);
        playalarm.setText(R.string.txt_play);
        selectDing.setText(R.string.txt_select_warn);
        defultDing.setText(R.string.txt_warn_default);
        playDing.setText(R.string.txt_play);
        requestpass.setText(R.string.txt_req_pass_appstart);
        voiceguide.setText(R.string.txt_voice_guide);
    }

    /**
     * Stores the language in ControlPanel.sys_lang, makes it the default Locale, and updates the
     * base context's resource configuration so later string lookups use it, then saves it under
     * "sys_lang". An exception shows its message in a toast and skips the steps after the one that
     * failed.
     */
    void sys_locale(String lang) {
        try {
            ControlPanel.sys_lang = lang;
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = getBaseContext().getResources().getConfiguration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            General.SaveSetting(Activity_setting.this, "sys_lang", ControlPanel.sys_lang);
        } catch (Exception e) {
            Toast.makeText(this, "SETTING:" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long id) {
        // Id 1 selects "en" and id 2 selects "fa"; id 0, the prompt, changes nothing, but the
        // labels are still refreshed.
        if (id == 1) sys_locale("en");
        else if (id == 2) sys_locale("fa");
        refresh_names();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) { }

    /**
     * Returns the MediaStore data column for the first row of the picked URI, or null when the
     * query gives no cursor, no row or no such column.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        return getDataColumn(context, contentUri, null, null);
    }

    /**
     * Fallback resolver used when the plain data-column lookup fails. Document URIs are handled by
     * provider authority (external storage, downloads, media), other content URIs read the data
     * column, and file URIs return their own path. Before API 19, and for any other scheme, it
     * queries the data column directly.
     */
    public static String getPathFromURI(final Context context, final Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                if (isExternalStorageDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    // An id such as "primary:Music/a.mp3" yields the external storage directory
                    // plus "/Music/a.mp3". Another volume, or an id with no path, gives null.
                    if ("primary".equalsIgnoreCase(split[0]) && split.length > 1)
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                } else if (isDownloadsDocument(uri)) {
                    final String id = DocumentsContract.getDocumentId(uri);
                    // Only a numeric downloads document id maps to a row; another, such as
                    // "raw:/storage/..." or "msf:12" on newer systems, gives null.
                    try {
                        final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                        return getDataColumn(context, contentUri, null, null);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                } else if (isMediaDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    final String type = split[0];
                    Uri contentUri = null;
                    if ("image".equals(type)) contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    else if ("video".equals(type)) contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    else if ("audio".equals(type)) contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    // For a media id such as "audio:42", this queries the audio table for the row
                    // whose _id is 42.
                    final String[] selectionArgs = new String[]{split[1]};
                    return getDataColumn(context, contentUri, "_id=?", selectionArgs);
                }
                // A document from any other provider gives null.
                return null;
            } else if ("content".equalsIgnoreCase(uri.getScheme())) return getDataColumn(context, uri, null, null);
            else if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
            return getDataColumn(context, uri, null, null);
        }
        return getDataColumn(context, uri, null, null);
    }

    /**
     * Reads the "_data" column of the first matching row. It returns null when the query gives no
     * cursor, no rows or no such column. The cursor is closed on every path, including the early
     * return.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndex(column);
                return index < 0 ? null : cursor.getString(index);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        // Matches the authority of the system's external-storage document provider; the next two
        // methods check the downloads and media providers the same way.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}

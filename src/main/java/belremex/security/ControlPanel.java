/*
 * Runs the main control screen for up to four alarm devices, reached over SMS and phone calls.
 * onCreate applies the saved language and loads the history, then checkIntents handles an incoming
 * alarm call or SMS. It then goes through the welcome wizard, the launch passcode or the device
 * loading. Taps open a device selector, and its result code comes back through onActivityResult to
 * cmd_center, which sends an SMS command, or to makecall, which dials the device. The static
 * DParray, filled by load_profiles, is shared by these paths and indexed by device number. status,
 * mPlayer and vibrator carry state between the incoming-message handling and later taps.
 */
package belremex.security;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

public class ControlPanel extends AppCompatActivity implements View.OnClickListener {
 /**
  * Slots 1 to 4 hold the profiles for saved devices 1 to 4 and slot 0 is never filled. Because the
  * array is static, checkIntents reads whatever an earlier load_profiles stored, even before this
  * onCreate calls load_profiles.
  */
 public static DeviceProfiles[] DParray = new DeviceProfiles[5];
 /**
  * Set to 100 after a lock SMS and to 200 after an unlock SMS, otherwise 0; tapping the home image
  * shows a toast only for 100 or 200.
  */
 int status = 0;
 TextView statusview;
 ImageView ivHome;


 public static String sys_lang;
 public static String ExtCmd;

 /**
  * checkIntents acts on it only when it is 1 to 4, uses it as the DParray index, then resets it to
  * 0.
  */
 public static int ExtID;
 public static String RMode;
 MediaPlayer mPlayer;
 ProgressDialog mProgressDialog;
 History history;
 Vibrator vibrator;
 /**
  * Set when the activity was started by an alarm call or an SMS. It skips the launch password
  * prompt, so settings ask for it instead, and keeps the saved "AlarmZone" text.
  */
 boolean AutoStart = false;

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState); setContentView(R.layout.main_layout);
  // Full screen plus dismissing the keyguard lets the panel show straight away when an alarm call
  // or SMS starts it on a locked phone.
  getWindow()
          .setFlags(
                  WindowManager.LayoutParams.FLAG_FULLSCREEN,
                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
  getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
          WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

  ImageButton btnLock = findViewById(R.id.btnLock);
  btnLock.setOnClickListener(this);
  ImageButton btnUnlock = findViewById(R.id.btnUnlock);
  btnUnlock.setOnClickListener(this);
  ImageButton btnChange = findViewById(R.id.btnChange);
  btnChange.setOnClickListener(this);
  ivHome = findViewById(R.id.ivHome);
  ivHome.setOnClickListener(this);
  statusview = findViewById(R.id.statusview);
  String sysLangDefault = getString(R.string.txt_sys_lang);
  // An empty setting means first run, so the resource default is stored; a different saved
  // language replaces the default Locale and the base context configuration, and any failure only
  // shows a toast prefixed "CP:".
  sys_lang = General.GetSetting(this, "sys_lang");
  if (sys_lang.equals("")) {
    sys_lang = sysLangDefault;
    General.SaveSetting(this, "sys_lang", sysLangDefault);
  } else if (!sys_lang.equals(sysLangDefault)) {
      try {
       Locale locale = new Locale(sys_lang);
       Locale.setDefault(locale);
       Configuration config = getBaseContext().getResources().getConfiguration();
       config.locale = locale;
       getBaseContext().getResources()
               .updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
      } catch (Exception e) {
       Toast.makeText(this, "CP:" + e.getMessage(), Toast.LENGTH_LONG).show();
      }
     }

  // Multiplying by a fully transparent colour hides the button backgrounds, so only the images
  // show.
  btnLock.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
  btnUnlock.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
  btnChange.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
  FloatingActionButton fbtnOptions = findViewById(R.id.fbtnOptions);
  fbtnOptions.setOnClickListener(this);
  // The history must be loaded before checkIntents, because checkIntents appends entries and saves
  // the list.
  history = new History(this);
  history.load();
  AutoStart = false;
  checkIntents();

  // On a normal launch the saved zone text is cleared and the status shows the short date for "fa"
  // or "en"; any other language leaves the status empty here.
  if (!AutoStart) {
   General.SaveSetting(this, "AlarmZone", "");
   if (sys_lang.equals("fa")) {
    statusview.setText(General.shamsiTxt(General.SHORT));
   } else if (sys_lang.equals("en")) {
    statusview.setText(General.georgeTxt(General.SHORT));
   }
  }
  // Fills a status that is still empty with the saved AlarmZone text, for example after an SMS
  // that set no status text.
  String running_zone = General.GetSetting(this, "AlarmZone");
  if (statusview.getText().length() == 0) {
   statusview.setText(running_zone);
  }
  String Pstr = General.GetSetting(this, "PassCodeNo");
  String AppWizStatus = General.GetSetting(this, "AppWiz");
  // Until the wizard stores AppWiz as OK it runs first (request 4). After that cbrp defaults to
  // SET, and the launch passcode (request 2) is asked only when a passcode exists, cbrp is SET and
  // no alarm started the screen. Otherwise the profiles load at once and an empty device count
  // opens the add-device screen.
  if (!AppWizStatus.equals("OK")) {
   Intent welCome = new Intent(this, welcomeScreen.class);
   startActivityForResult(welCome, 4);
  } else {
   String cbrp = General.GetSetting(this, "cbrp");
   if (!(cbrp.equals("RESET") || cbrp.equals("SET"))) {
    General.SaveSetting(this, "cbrp", "SET");
    cbrp = "SET";
   }
   if (Pstr.length() > 0 && !AutoStart && cbrp.equals("SET")) {
    Intent Ask = new Intent(this, AskPassword.class);
    startActivityForResult(Ask, 2);
   } else {
    load_profiles(this);
    String MDC = General.GetSetting(this, "MDC");
    if (MDC.equals("0")) {
     Intent intNew = new Intent(this, addNewDeviceActivity.class);
     this.startActivity(intNew);
    }
   }
  }
 }

 @Override
 protected void attachBaseContext(Context newBase) {
  // Wraps the base context so the ViewPump library can intercept view inflation for this activity.
  super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
 }

 /**
  * Reads the "call" and "sms" extras of the launching intent, updates the status, image, sound and
  * saved settings, and sets AutoStart when either is handled for a valid ExtID.
  */
 private void checkIntents() {
  AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
  // The maximum volumes are read once here, so each alarm or message path below can raise the ring
  // and music streams to full.
  int audioDFALARM = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  int audioALARM = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
  setVolumeControlStream(AudioManager.STREAM_MUSIC);
  String targ = getIntent().getStringExtra("call");
  if (targ != null) {
   if (ExtID > 0 && ExtID < 5) {
    if (targ.equals("ALARM")) {
     String historyMsg = "دریافت تماس از دزدگیر ";
     historyMsg += DParray[ExtID].getdeviceID();
     history.add(historyMsg);
     history.save();
     String statusMsg = "هشدار:خطر سرقت از ";
     statusMsg += DParray[ExtID].getdeviceID();
     // The device ID is read before ExtID is cleared, so a later run of this method ignores the
     // extras until ExtID is set again.
     ExtID = 0;
     statusview.setText(statusMsg);
     AutoStart = true;
     audioManager.setStreamVolume(AudioManager.STREAM_RING, audioALARM, 0);
     audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioDFALARM, 0);
     ivHome = findViewById(R.id.ivHome);
     ivHome.setImageResource(R.drawable.home_alarm);
     Toast.makeText(this, "جهت توقف آلارم صفحه را لمس کنید", Toast.LENGTH_LONG).show();
     startalarm();
     vibrator = General.Vibrate(this, true);
     // The looping alarm sound stops by itself after 30 seconds unless a tap stops it first
     // through exitalarm in onClick.
     new Thread(new Runnable() {
      @Override
      public void run() {
       try {
        Thread.sleep(30000);
        if (mPlayer != null) {
         mPlayer.stop();
        }
       } catch (InterruptedException e) {
        e.printStackTrace();
       }
      }
     }).start();
    }
   }
  }
  // The voice guide setting defaults to RESET, which means off; only SET plays the spoken arm and
  // disarm clips.
  String voiceGuide = General.GetSetting(this, "cbvg");
  if (!(voiceGuide.equals("RESET") || voiceGuide.equals("SET"))) {
   General.SaveSetting(this, "cbvg", "RESET");
   voiceGuide = "RESET";
  }
  targ = getIntent().getStringExtra("sms");
  if (targ != null) {
   if (ExtID > 0 && ExtID < 5) {
    NotificationManagerCompat nm = NotificationManagerCompat.from(this);
    // Clears every notification of this app, since the SMS content is now shown on this screen.
    nm.cancelAll();
    boolean makeTone = true;
    AutoStart = true;
    ivHome = findViewById(R.id.ivHome);
    String devID = DParray[ExtID].getdeviceID();
    String SMSstr = targ;
    // Keeps the device number because ExtID is cleared just below; it keys LastMsg and the relay
    // settings.
    int cmp_m = ExtID;
    String statusMsg = "";
    ExtID = 0;
    // The raw SMS is stored per device, for example under LastMsg2 for device 2.
    General.SaveSetting(this, "LastMsg" + cmp_m, SMSstr);
    // The balance sits between "sharje" plus one separator and one character before "rial". For
    // "sharje 5000 rial", substring(7, 11) gives "5000". When the markers are too close, the
    // amount is shown with the unknown-value text.
    if (SMSstr.contains("sharje") && SMSstr.contains("rial")) {
     int smsIndex = SMSstr.indexOf("sharje");
     int smsIndex2 = SMSstr.indexOf("rial");
     statusMsg = "شارژ سیم کارت دزدگیر: " + devID + " ";
     if ((smsIndex + 7) <= (smsIndex2 - 1))
      statusMsg = statusMsg + SMSstr.substring(smsIndex + 7, smsIndex2 - 1) + " ریال";
     else
      statusMsg = statusMsg + "نامشخص";
     statusview.setText(statusMsg);
     General.SaveSetting(this, "AlarmZone", "");
    }
    if (SMSstr.contains("remoot") && SMSstr.contains("lock")) {
     // Takes the single character one position after "remoot", so "remoot 3 lock" adds remote
     // number 3.
     int smsIndex = SMSstr.indexOf("remoot") + 7;
     if (smsIndex < SMSstr.length()) {
      if (statusMsg.length() > 1) statusMsg += "\n";
      statusMsg += "توسط ریموت شماره " + SMSstr.charAt(smsIndex);
     }
    }
    // This branch must be checked first: "unlock system" contains "lock system", and the first
    // Persian keyword ends with the second, so the lock branch would also match disarm messages.
    if (SMSstr.contains("unlock system") || SMSstr.contains("غیرفعال")) {
     if (SMSstr.contains("unlock system")) {
      if (statusMsg.length() > 1) statusMsg += "\n";
      statusMsg = statusMsg + "سیستم " + devID + " غیر فعال است";
     } else {
      // A Persian keyword replaces the whole status with the SMS and the device ID, dropping any
      // balance or remote text built above.
      statusMsg = SMSstr + "\n";
      statusMsg += "از دزدگیر " + devID;
     }
     statusview.bringToFront();
     statusview.setText(statusMsg);
     General.SaveSetting(this, "AlarmZone", "");
     status = 200;
     ivHome.setImageResource(R.drawable.home_unlock);
     makeTone = false;
     if (voiceGuide.equals("SET")) {
      mPlayer = MediaPlayer.create(this, R.raw.system_is_disarm);
      mPlayer.setLooping(false);
      mPlayer.start();
     }
    } else if (SMSstr.contains("lock system") || SMSstr.contains("فعال")) {
     makeTone = false;
     if (SMSstr.contains("lock system")) {
      if (statusMsg.length() > 1) statusMsg += "\n";
      statusMsg = statusMsg + "سیستم " + devID + " فعال است";
     } else {
      statusMsg = SMSstr + "\n";
      statusMsg += "از دزدگیر " + devID;
     }
     statusview.bringToFront();
     statusview.setText(statusMsg);
     General.SaveSetting(this, "AlarmZone", "");
     ivHome.setImageResource(R.drawable.home_lock);
     status = 100;
     if (voiceGuide.equals("SET")) {
      mPlayer = MediaPlayer.create(this, R.raw.system_is_arm);
      mPlayer.setLooping(false);
      mPlayer.start();
     }
    } else if (SMSstr.contains("خطر") || SMSstr.contains("alarm system")) {
     makeTone = false;
     audioManager.setStreamVolume(AudioManager.STREAM_RING, audioALARM, 0);
     audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioDFALARM, 0);
     // zone bitmask as two hex digits, e.g. zoon:1C
     int zoneBits = -1;
     if (SMSstr.contains("zoon")) {
      // Skips "zoon" and one separator, then parses two hex digits; "zoon:1C" gives 0x1C = 28 =
      // 4+8+16, shown as zones "3-4-5-". Too few characters or non-hex digits leave -1, and the
      // raw SMS is shown instead.
      int smsIndex = SMSstr.indexOf("zoon") + 5;
      if (smsIndex + 2 <= SMSstr.length()) {
       String num2 = SMSstr.substring(smsIndex, smsIndex + 2);
       try {
        zoneBits = Integer.parseInt(num2, 16);
       } catch (NumberFormatException e) {
        zoneBits = -1;
       }
      }
     }
     if (zoneBits >= 0) {
      statusMsg = "خطر در زون : ";
      // Bits 0 to 4 stand for zones 1 to 5, and bits 5 and 6 get their own labels; higher bits are
      // ignored.
      if ((zoneBits & 1) > 0) statusMsg += "1-";
      if ((zoneBits & 2) > 0) statusMsg += "2-";
      if ((zoneBits & 4) > 0) statusMsg += "3-";
      if ((zoneBits & 8) > 0) statusMsg += "4-";
      if ((zoneBits & 16) > 0) statusMsg += "5-";
      if ((zoneBits & 32) > 0) statusMsg += "پدال-";
      if ((zoneBits & 64) > 0) statusMsg += "بی سیم-";
      statusMsg += "\nدزدگیر " + devID;
      statusview.setText(statusMsg);
      General.SaveSetting(this, "AlarmZone", statusMsg);
     } else {
      statusMsg = SMSstr + "\n";
      statusMsg += "از دزدگیر " + devID;
      statusview.setText(statusMsg);
      General.SaveSetting(this, "AlarmZone", SMSstr);
     }
     ivHome.setImageResource(R.drawable.home_alarm);
     Toast.makeText(this, "جهت توقف آلارم صفحه را لمس کنید", Toast.LENGTH_LONG).show();
     startalarm();
     new Thread(new Runnable() {
      @Override
      public void run() {
       try {
        Thread.sleep(30000);
        if (mPlayer != null) {
         mPlayer.stop();
        }
       } catch (InterruptedException e) {
        e.printStackTrace();
       }
      }
     }).start();
     vibrator = General.Vibrate(this, true);

    } else if (SMSstr.contains("رله")) {
     char cmp;
     boolean unkn = false;
     int relay_cmp[] = new int[4];
     relay_cmp[0] = SMSstr.indexOf('1');
     relay_cmp[1] = SMSstr.indexOf('2');
     relay_cmp[2] = SMSstr.indexOf('3');
     // Slot 3 is 0, so relay 3 never finds a later marker and always reads to the end of the SMS.
     relay_cmp[3] = 0;
     for (int rcc = 0; rcc < 3; rcc++) {
      // A digit missing (-1) or at position 0 is skipped. For '1' at 4 and '2' at 12, relay 1
      // reads characters 4 to 11.
      if (relay_cmp[rcc] > 0) {
       cmp = SMSstr.charAt(relay_cmp[rcc]);
       String sub_str = "";
       if (relay_cmp[rcc + 1] > relay_cmp[rcc])
        sub_str = SMSstr.substring(relay_cmp[rcc], relay_cmp[rcc + 1]);
       else
        sub_str = SMSstr.substring(relay_cmp[rcc]);
       String return_cmd = "";
       if (cmp == '1' || cmp == '2' || cmp == '3') {
        // Each keyword maps to a state code: S1, S0, D or L. When no keyword matches, nothing is
        // stored.
        if (sub_str.contains("روشن")) return_cmd = "S1";
        else
         if (sub_str.contains("خاموش")) return_cmd = "S0";
        else
         if (sub_str.contains("درب")) return_cmd = "D";
        else
         if (sub_str.contains("لایتینگ")) return_cmd = "L";
        if(!return_cmd.equals("")) {
         // The key joins the device and relay numbers; device 2, relay 1 gives "DevID2R1".
         String Enkey = "DevID" + cmp_m + "R" + cmp;
         General.SaveSetting(this, Enkey, return_cmd);
        }
       }
       unkn = true;
      }
     }
     // The message tone and dialog follow only when at least one relay marker was found.
     makeTone = unkn;
    }
    // Messages that reach here, such as a plain balance report, get the custom tone from mpwt or
    // the bundled one. The tone is stopped after 4 seconds and the text is shown in a dialog.
    if (makeTone) {
     General.SaveSetting(this, "AlarmZone", "");
      audioManager.setStreamVolume(AudioManager.STREAM_RING, audioALARM, 0);
     audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioDFALARM, 0);
     String soundPath = General.GetSetting(this, "mpwt");
     mPlayer = null;
     if (soundPath.length() > 0) {
      mPlayer = MediaPlayer.create(this, Uri.parse(soundPath));
     } else {
      mPlayer = MediaPlayer.create(this, R.raw.message_raw);
     }
     if (mPlayer != null) {
      if (mPlayer.isPlaying()) mPlayer.stop();
      mPlayer.start();
      mPlayer.setLooping(false);
      // stop the message tone after a few seconds
      new Thread(new Runnable() {
       @Override
       public void run() {
        try {
         Thread.sleep(4000);
         if (mPlayer != null) {
          if (mPlayer.isPlaying()) mPlayer.stop();
         }
        } catch (InterruptedException e) {
         e.printStackTrace();
        }
       }
      }).start();
     }
     showMessageDialog(targ + "\n" + "از دزدگیر " + devID);
    }

    // Every SMS handled for a valid device is logged, whichever branch ran.
    history.add(targ + "\n" + "از دزدگیر " + devID);
    history.save();

   }
  }
 }


 /**
  * Rebuilds DParray slots 1 to MDC from the settings deviceID<n>, devicePhone<n> and
  * devicePass<n>. An empty MDC is saved as 0 first.
  */
 public static void load_profiles(Context tx) {
  String MDC = General.GetSetting(tx, "MDC");
  if (MDC.equals("")) {
   General.SaveSetting(tx, "MDC", "0");
   MDC = "0";
  }
  int CountDevice = Integer.parseInt(MDC);
  // Only counts 0 to 4 fit the five-slot array with slot 0 unused; any other count is reset to 0
  // and nothing is loaded.
  if (CountDevice >= 0 && CountDevice < 5) {
   for (int cmp = 1; cmp <= CountDevice; cmp++) {
    String CMP = String.valueOf(cmp);
    String deviceID = General.GetSetting(tx, "deviceID" + CMP);
    String devicePhone = General.GetSetting(tx, "devicePhone" + CMP);
    String devicePass = General.GetSetting(tx, "devicePass" + CMP);
    DParray[cmp] = new DeviceProfiles(deviceID, devicePhone, devicePass);
   }
  } else {
   General.SaveSetting(tx, "MDC", "0");

  }
 }

 /**
  * Plays the alarm in a loop, using the sound chosen in mpat only when storage read permission is
  * granted, otherwise the bundled alarm.
  */
 public void startalarm() {
  String soundPath = General.GetSetting(this, "mpat");
  mPlayer = null;
  boolean permitRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  if (soundPath.length() > 0 && permitRead) {
   mPlayer = MediaPlayer.create(this, Uri.parse(soundPath));
  } else {
   mPlayer = MediaPlayer.create(this, R.raw.alarm2);
  }
  if (mPlayer != null) {
   if (mPlayer.isPlaying()) mPlayer.stop();
   mPlayer.start();
   mPlayer.setLooping(true);
  }
 }

 @Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  super.onActivityResult(requestCode, resultCode, data);
  String Total_Devices;
  // Request codes: 2 is the launch passcode, 3 is the settings passcode, 4 is the welcome wizard,
  // 5 is device selection for lock/unlock, and 6 is device selection for a call.
  if (requestCode == 2) {
   // Leaving the launch passcode without success closes the control panel.
   if (resultCode != RESULT_OK) {
    finish();
    return;
   }
   load_profiles(this);
   Total_Devices = General.GetSetting(this, "MDC");
   if (Total_Devices.equals("0")) {
    startActivity(new Intent(this, addNewDeviceActivity.class));
   }
  } else {
   if (requestCode == 3) {
    if (resultCode == RESULT_OK) {
     Intent Settings = new Intent(this, Activity_setting.class);
     startActivity(Settings);
    } else {
     // Result code 1 means the settings passcode was wrong; other non-OK codes close silently.
     if (resultCode == 1) {
      Toast.makeText(this, "رمز اشتباه است", Toast.LENGTH_LONG).show();
     }
    }
   } else {
    if (requestCode == 4) {//after welcome
     String iNew;
     if (resultCode == RESULT_OK) {
      iNew = General.GetSetting(this, "MDC");
      // An empty or zero device count after the wizard goes straight to adding a device.
      if (iNew.equals("") || iNew.equals("0")) {
       if (iNew.equals("")) General.SaveSetting(this, "MDC", "0");
       startActivity(new Intent(this, addNewDeviceActivity.class));
      } else {
       load_profiles(this);
      }
     } else {
      finish();
     }
    } else {
     if (requestCode == 5) {
      if (resultCode > 100) cmd_center(null, "SELECTOR", resultCode);
     } else {
      if (requestCode == 6) {
       if (resultCode > 800) makecall("SELECTOR", resultCode);
      }
     }
    }
   }
  }
 }

 @Override
 public void onClick(View v) {
  // Any tap first stops the alarm sound and vibration, which is what the touch-to-stop toast asks
  // for.
  exitalarm();
  if (v.getId() == R.id.btnLock) {
   cmd_center("LOCK", "TOUCH", null);
  } else if (v.getId() == R.id.btnChange) {
   makecall("TOUCH", null);
  } else if (v.getId() == R.id.btnUnlock) {
   cmd_center("UNLOCK", "TOUCH", null);
  } else if (v.getId() == R.id.fbtnOptions) {
   Intent options = new Intent(this, Activity_options.class);
   startActivity(options.putExtra("AutoStart", AutoStart));
  } else if (v.getId() == R.id.ivHome) {
   if (status == 100) {
    Toast.makeText(this, "سیستم فعال است", Toast.LENGTH_LONG).show();
   } else if (status == 200) {
    Toast.makeText(this, "سیستم غیر فعال است", Toast.LENGTH_LONG).show();
   }
  }
 }

 /**
  * Works in two passes. TOUCH clears the zone text and opens the device selector (request 5). The
  * returned code comes back as SELECTOR and builds the SMS. Without SMS permission it requests it
  * under code 11 or 22, which onRequestPermissionsResult turns back into a TOUCH call.
  */
 private void cmd_center(String Action, String Status,  Integer Memory_ID) {
  boolean permitSms = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
  if (permitSms) {
   int cmp_m = 0;
   String smsCmd = "";
   Integer soundres = null;
   String H_title = "";
   String msg2 = "";
   if (Status.equals("TOUCH")) {
    General.SaveSetting(this, "AlarmZone", "");
    Intent selectDevice = new Intent(this, Select_device.class);
    selectDevice.putExtra("ACTION", Action);
    startActivityForResult(selectDevice, 5);
   } else {
    if (Status.equals("SELECTOR")) {
     // 101 to 104 arm devices 1 to 4 with "F", and 201 to 204 disarm them with "O"; 103 arms
     // device 3. Other codes leave smsCmd empty, so nothing is sent.
     if (Memory_ID > 100 && Memory_ID < 105) {
      cmp_m = Memory_ID - 100;
      soundres = R.raw.arming_system;
      smsCmd = "F";
      H_title = "ارسال دستور فعال کردن سیستم ";
      msg2 = "فعال کردن دزدگیر ";
     } else if (Memory_ID > 200 && Memory_ID < 205) {
      cmp_m = Memory_ID - 200;
      soundres = R.raw.disarming_system;
      smsCmd = "O";
      H_title = "ارسال دستور غیرفعال کردن سیستم ";
      msg2 = "غیرفعال کردن دزدگیر ";
     }
    }
   }
   if (smsCmd.length() > 0) {
    try {
     String devID = DParray[cmp_m].getdeviceID();
     String devPhone = DParray[cmp_m].getdevicePhoneNumber();
     String devPass = DParray[cmp_m].getdevicePassword();
     // The device password goes in front of the command letter; password 1234 and arm give
     // "1234F".
     smsCmd = devPass + smsCmd;
     H_title += devID;
     msg2 += devID;
     history.add(H_title);
     history.save();
     SmsAction.sendsms(devPhone, smsCmd);
     String voiceGuide = General.GetSetting(this, "cbvg");
     if (voiceGuide.equals("SET")) {
      mPlayer = MediaPlayer.create(this, soundres);
      mPlayer.setLooping(false);
      mPlayer.start();
      AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      if (musicVolume < 3) {
       Toast.makeText(this, "ولوم تنظیم صدا بسیار کم است", Toast.LENGTH_LONG).show();
      }

     }
     // The progress dialog is closed from a background thread after 5 seconds, whether or not the
     // device answered.
     mProgressDialog = ProgressDialog.show(this, msg2, "در حال برقراری ارتباط", true);
      new Thread(new Runnable() {
       @Override
       public void run() {
        try {
         Thread.sleep(5000);
         mProgressDialog.dismiss();
        } catch (InterruptedException e) {
         e.printStackTrace();
        }
       }
      }).start();
    } catch (Exception e) {
     Toast.makeText(this, "خطا در بانک اطلاعاتی", Toast.LENGTH_SHORT).show();
     Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
     load_profiles(this);
    }
   }

  } else {
   // Runtime permission requests exist only from API 23; on older versions nothing happens here.
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    int modeReq = 0;
    switch (Action) {
     case "LOCK":
      modeReq = 11;
      break;
     case "UNLOCK":
      modeReq = 22;

      break;
    }
    requestPermissions(new String[]{Manifest.permission.SEND_SMS}, modeReq);
   }
  }
 }

 /**
  * Works like cmd_center: TOUCH opens the selector for a call (request 6), and SELECTOR dials the
  * device whose number is the result code minus 800, so 801 dials device 1.
  */
 protected void makecall(String level, Integer Memory_ID) {
  boolean permitCall = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
  if (permitCall) {
   if (level.equals("TOUCH")) {
    General.SaveSetting(this, "AlarmZone", "");
    Intent selectDevice = new Intent(this, Select_device.class);
    selectDevice.putExtra("ACTION", "CALL");
    startActivityForResult(selectDevice, 6);
   } else if (level.equals("SELECTOR")) {
    try {
     int cmp_m = Memory_ID - 800;
     String H_title = "برقراری تماس برای تغییر وضعیت رایگان سیستم ";
     H_title += DParray[cmp_m].getdeviceID();
     history.add(H_title);
     history.save();
     String devPhone = DParray[cmp_m].getdevicePhoneNumber();
     Intent callIntent = new Intent(Intent.ACTION_CALL);
     callIntent.setData(Uri.parse("tel:" + devPhone));
     startActivity(callIntent);
     ivHome = findViewById(R.id.ivHome);
     // The home image switches to the asking state, since a call does not report the resulting
     // device state.
     ivHome.setImageResource(R.drawable.home_ask);
    } catch (Exception e) {
     Toast.makeText(getBaseContext(), "خطا در برقراری تماس", Toast.LENGTH_LONG).show();
    }
   }
  } else {
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 88);
   }
  }
 }

 @Override
 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  // After a grant the interrupted action is started again from its TOUCH step; code 88 is the call
  // permission, and 11 and 22 are lock and unlock.
  if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
   switch (requestCode) {
    case 88:
     makecall("TOUCH", null);
     break;
    case 11:
     cmd_center("LOCK", "TOUCH", null);
     break;
    case 22:
     cmd_center("UNLOCK", "TOUCH", null);
     break;
   }
  } else {
   if (requestCode == 88) {
    Toast.makeText(this, "برنامه برای تغییر وضعیت رایگان دستگاه، نیازمند به دسترسی های مجاز تماس می باشد", Toast.LENGTH_LONG).show();
   } else {
    Toast.makeText(this, "برنامه برای ارسال دستورات، نیازمند به دسترسی های مجاز پیامک می باشد", Toast.LENGTH_LONG).show();
   }
  }
 }

 /**
  * Stops the current player and vibration if present. Turning looping off first ensures a looping
  * alarm does not carry on.
  */
 private void exitalarm() {
  if (mPlayer != null) {
   mPlayer.setLooping(false);
   mPlayer.stop();
  }
  if (vibrator != null) {
   vibrator.cancel();
  }
 }

 /**
  * exitalarm runs here, so an alarm still playing stops when the screen is destroyed.
  */
 @Override
 protected void onDestroy() {
  exitalarm();
  // A progress dialog still open goes with its screen; the 5-second dismiss then finds it closed.
  if (mProgressDialog != null) mProgressDialog.dismiss();
  super.onDestroy();
 }

 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
  // Inflate the menu; this adds items to the action bar if it is present.
  getMenuInflater().inflate(R.menu.control_panel, menu);
  return true;
 }

 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
  // The checks are separate ifs; each id matches at most one of them.
  int id = item.getItemId();

  Intent intNew;
  if (id == R.id.history) {
   intNew = new Intent(this, HistoryActivity.class);
   this.startActivity(intNew);

  }

  if (id == R.id.action_settings) {
   // With cbrp SET the passcode was already checked at launch, so settings open directly, unless
   // an alarm call or SMS started this screen and skipped that check.
   String cbrp = General.GetSetting(this, "cbrp");
   if (cbrp.equals("SET") && !AutoStart) {
    intNew = new Intent(this, Activity_setting.class);
    this.startActivity(intNew);
   } else {
    Intent intaskp = new Intent(this, AskPassword.class);
    startActivityForResult(intaskp, 3);
   }
  }
  if (id == R.id.other_actions) {
   Intent intoptions = new Intent(this, Activity_options.class).putExtra("AutoStart", AutoStart);
   this.startActivity(intoptions);
  }

  if (id == R.id.action_Exit) {
   this.finish();
  }
  // Returns false even when an item was handled.
  return false;
 }


 /**
  * A null button listener means the confirm button just closes the dialog.
  */
 private void showMessageDialog(final String inputmsg) {
  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  builder.setTitle("پیام جدید");
  builder.setMessage(inputmsg);
  builder.setPositiveButton("تایید", null);
  builder.show();
 }



}

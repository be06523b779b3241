/*
 * Runs a menu screen of nine image buttons that sends SMS commands to security devices and guards
 * the settings and device-manager screens behind a passcode. Each command button passes through
 * cmd_center twice. First, in "TOUCH" mode, it checks SEND_SMS and opens Select_device. Then
 * Select_device's result code comes back through onActivityResult as a number that names both the
 * command and the device index, and cmd_center runs again in "SELECTOR" mode to build, confirm,
 * log and send the SMS. Permission requests use codes 2–7 for the step-by-step permission chain
 * and 33/44/55/66 to retry a button once SEND_SMS is granted.
 */
package belremex.security;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class Activity_options extends AppCompatActivity implements View.OnClickListener{
    /**
     * Loaded once in onCreate; each confirmed command appends one entry and saves at once.
     */
    History history;
    /**
     * Set true by the stored "cbrp" setting or by a successful AskPassword result; it lives only
     * as long as this activity instance.
     */
    Boolean authenticated = false;
    /**
     * Created when a command is confirmed; closed either by the 5-second background thread or by
     * onDestroy, whichever runs first.
     */
    ProgressDialog progressDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_options);
        setTitle(R.string.extra_options_txt);
        history = new History(this);
        history.load();

        final ImageButton ibtn_part = findViewById(R.id.iBtnPart);
        final ImageButton ibtn_status = findViewById(R.id.iBtnStatus);
        final ImageButton ibtn_door = findViewById(R.id.iBtnDoor);
        final ImageButton ibtn_manager = findViewById(R.id.iBtnManager);
        final ImageButton ibtn_setting = findViewById(R.id.iBtnSetting);
        final ImageButton ibtn_relays = findViewById(R.id.iBtnRelays);
        final ImageButton ibtn_exit = findViewById(R.id.iBtnExit);
        final ImageButton ibtn_permissions = findViewById(R.id.iBtnPermissions);
        final ImageButton ibtn_history = findViewById(R.id.iBtnArchives);

        // Multiplying by a fully transparent colour leaves each background with zero alpha, so
        // only the image shows while the button stays clickable.
        ibtn_part.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        ibtn_status.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        ibtn_door.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        ibtn_manager.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        ibtn_setting.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        ibtn_relays.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        ibtn_exit.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        ibtn_permissions.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        ibtn_history.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);

        ibtn_part.setOnClickListener(this);
        ibtn_status.setOnClickListener(this);
        ibtn_door.setOnClickListener(this);
        ibtn_manager.setOnClickListener(this);
        ibtn_setting.setOnClickListener(this);
        ibtn_relays.setOnClickListener(this);
        ibtn_exit.setOnClickListener(this);
        ibtn_permissions.setOnClickListener(this);
        ibtn_history.setOnClickListener(this);

        //--- Check for authentication ---
        String auth = General.GetSetting(this, "cbrp");
        // A stored "cbrp" of exactly "SET" skips the password screens, unless an alarm call or SMS
        // started the main screen without the launch passcode; any other value leaves them on.
        if(auth.equals("SET") && !getIntent().getBooleanExtra("AutoStart", false)){
            authenticated = true;
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
    @Override
    protected void onDestroy() {
        // A progress dialog still open goes with its screen; the 5-second dismiss then finds it closed.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }
    @Override
    public void onClick(View view) {

        int id = view.getId();
        if(id == R.id.iBtnPart){
            // In "TOUCH" mode Memory_ID is never read, so null is passed; this call only opens the
            // device picker.
            cmd_center("PART" , "TOUCH" , null );

        }else if(id == R.id.iBtnStatus){
            cmd_center("STATUS" , "TOUCH" , null );

        }else if(id == R.id.iBtnDoor){
            cmd_center("DOOR" , "TOUCH" , null );

        }else if(id == R.id.iBtnManager){
            // Without authentication the passcode screen is opened with request code 4, and
            // onActivityResult opens the manager only on RESULT_OK.
            if(authenticated){
                startActivity(new Intent(this, device_manager.class));
            }else {
                startActivityForResult(new Intent(this, AskPassword.class), 4);
            }
        }else if(id == R.id.iBtnSetting){
            if(authenticated){
                // Request code 6 makes onActivityResult call refresh_names when the settings
                // screen closes.
                startActivityForResult(new Intent(this, Activity_setting.class), 6);
            }else {
                startActivityForResult(new Intent(this, AskPassword.class), 3);
            }
        }else if(id == R.id.iBtnRelays){
            cmd_center("RELAYS" , "TOUCH" , null );

        }else if(id == R.id.iBtnExit){
            // Only this screen is closed; whatever screen started it stays on the back stack.
            this.finish(); //Finish the 'activity'
        }else if(id == R.id.iBtnPermissions) {
            checkAppPermissions();
        }else if(id == R.id.iBtnArchives){
            startActivity(new Intent(this, HistoryActivity.class));
        }



    }
    /**
     * Action names the pressed button, Status selects the phase ("TOUCH" or "SELECTOR"), and
     * Memory_ID is the picker's result code. Nothing is returned; the work is done by starting
     * screens, showing dialogs and sending an SMS.
     */
    private void cmd_center(String Action, String Status , Integer Memory_ID) {
        String controlStr = "";
        String txtbody_history ="";
        String txtbody_progress_title = "";
        int indx_dev = 0 ; //by default

        // The permission check comes before both phases, so nothing is picked or sent without
        // SEND_SMS.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            // Check OS version and take action
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // The request code carries the button so onRequestPermissionsResult can replay it,
                // e.g. DOOR asks with 44 and a grant reruns cmd_center("DOOR", "TOUCH", null).
                // Below Android M no request is made and the method simply returns.
                int code = 0 ;
                switch (Action) {
                    case "PART": code = 55; break;
                    case "STATUS": code = 33; break;
                    case "DOOR": code = 44; break;
                    case "RELAYS": code = 66; break;
                }
                requestPermissions(new String[]{Manifest.permission.SEND_SMS},code);
            }
            return;
        }
        //-------------------------------------------------
        if(Status.equals("TOUCH")) {
            // "AlarmZone" is reset to an empty string before every picker launch.
            General.SaveSetting(this,"AlarmZone","");
            Intent intent2 = new Intent(Activity_options.this, Select_device.class);
            intent2.putExtra("ACTION", Action);
            // Select_device answers with a result code above 100, which onActivityResult hands
            // back here as Memory_ID.
            startActivityForResult(intent2, 5);

        }//IF "TOUCH" Ends
        else if(Status.equals("SELECTOR")){
            //--- Direct Action List
            if(Memory_ID > 300 && Memory_ID < 305 ){
                indx_dev = Memory_ID-300;
                txtbody_history = getString(R.string.txt_request_status_log)+" ";
                txtbody_progress_title = getString(R.string.txt_request_status_log)+" ";
                // The control string is appended straight after the device password to form the
                // SMS body.
                controlStr = "S";

            }else if(Memory_ID > 400 && Memory_ID < 405 ){
                indx_dev = Memory_ID-400;
                txtbody_history = getString(R.string.txt_send_door_trigger_cmd)+" ";
                txtbody_progress_title = getString(R.string.txt_door_trigger)+" ";
                controlStr = "D";

            }else if(Memory_ID > 500 && Memory_ID < 505 ){
                indx_dev = Memory_ID-500;
                txtbody_history = getString(R.string.txt_partzone_send_cmd)+" ";
                txtbody_progress_title = getString(R.string.txt_partzone_cmd)+" ";
                // The part-zone command is a single non-ASCII character written as a Unicode
                // escape.
                controlStr = "\u06f7";

            }else if(Memory_ID > 600 && Memory_ID < 605 ){
                indx_dev = Memory_ID-600;//to get index of device
                // Relay commands are not encoded in Memory_ID; they come from ControlPanel.ExtCmd.
                // It is cleared together with ExtID right after being read, so each pending
                // command is used once. For "r3on", charAt(1) is '3' and the log reads turn ON
                // relay 3; a second digit of '9' replaces that text with the relay-status request
                // text.
                if(ControlPanel.ExtCmd.startsWith("r")){
                    controlStr = ControlPanel.ExtCmd;
                    ControlPanel.ExtCmd = "";
                    ControlPanel.ExtID = 0;
                    txtbody_history = getString(R.string.txt_send_cmd)+" ";
                    if(controlStr.contains("on")){
                        txtbody_history += getString(R.string.txt_turn_ON)+" ";
                    }
                    if(controlStr.contains("off")){
                        txtbody_history += getString(R.string.txt_turn_OFF)+" ";
                    }
                    txtbody_history += getString(R.string.txt_relay)+" "+controlStr.charAt(1)+" "+getString(R.string.txt_in_system)+" ";
                    txtbody_progress_title = getString(R.string.txt_ctrl_relays)+" ";
                    if(controlStr.charAt(1) == '9'){
                        txtbody_history = getString(R.string.txt_request_relays_status)+" ";
                        txtbody_progress_title = txtbody_history ;
                    }

                }else{
                    // With no pending "r" command, controlStr stays empty and the send step below
                    // is skipped.
                    controlStr ="";
                    txtbody_history = "";
                }


                //--- END OF Direct Action List
            }
        }//IF "SELECTOR" ends here

        // An empty controlStr means nothing is sent, which covers the TOUCH phase, an unmatched
        // Memory_ID and a missing relay command.
        if(controlStr.length() > 0 ){

            final String control= controlStr; //Control Message
            try {
                // An index with no device entry throws here, and the catch below reports it and
                // reloads the profiles.
                final String deviceID = ControlPanel.DParray[indx_dev].getdeviceID();
                final String devPhoneNumber = ControlPanel.DParray[indx_dev].getdevicePhoneNumber();
                // The password and control are joined with no separator, e.g. password "pw" with
                // control "D" gives "pwD".
                final String txtbody= ControlPanel.DParray[indx_dev].getdevicePassword()+control;

                final String historyEntry = txtbody_history + deviceID;
                final String progressTitle = txtbody_progress_title + deviceID;



                // The conditions are tested in order: "r9on" is checked before the general "r"
                // case because it also starts with "r". Commands that match no case, such as "S"
                // or the part-zone character, fall through to the generic title, with historyEntry
                // shown as the message.
                new AlertDialog.Builder(this)
                        .setTitle(
                                (control.equals("r9on"))? getString(R.string.txt_read_relays):
                                (control.startsWith("r"))? getString(R.string.txt_new_status_relays):
                                (control.equals("D"))? getString(R.string.txt_door_trigger):
                                getString(R.string.txt_ask_send_command))
                        .setMessage(
                                (control.equals("r9on"))? getString(R.string.txt_ask_read_relays_status):
                                (control.startsWith("r"))? getString(R.string.txt_are_u_wish)+" "+
                                        ((control.contains("on"))? getString(R.string.txt_turn_ON)+" ":
                                                ((control.contains("off"))? getString(R.string.txt_turn_OFF)+" ":""))+
                                        " "+getString(R.string.txt_relay)+" "+control.charAt(1)+" "+getString(R.string.txt_is_q)+
                                        "\n"+((ControlPanel.RMode.equals("Door"))? getString(R.string.txt_notice_relay_door):""):
                                (control.equals("D"))? getString(R.string.txt_are_u_wish)+" "+getString(R.string.txt_door_trigger)+" "+getString(R.string.txt_is_q)+"\n"+
                                        getString(R.string.txt_if_arm_be_disarm)+"\n"+
                                        getString(R.string.txt_if_only_door_use_relays_menu):
                                historyEntry)

                        .setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                            // The history entry is added and saved before the SMS is sent, so the
                            // log records every confirmed command.
                            public void onClick(DialogInterface dialog,int whichButton) {
                                history.add(historyEntry);
                                history.save();

                                SmsAction.sendsms(devPhoneNumber ,txtbody);
                                progressDialog = ProgressDialog.show(Activity_options.this,
                                        progressTitle, getString(R.string.txt_establish_conn), true);
                                // The progress dialog is indeterminate, so this thread is what
                                // closes it, after a fixed 5-second wait rather than on any reply
                                // from the device.
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            Thread.sleep(5000); // wait for 5 seconds
                                            progressDialog.dismiss();
                                        }
                                        catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        })
                        .setNegativeButton(R.string.txt_no, null)
                        .show();




            }catch(Exception e){
                // Two toasts show the generic failure and then the exception text. The profiles
                // are then reloaded so the next attempt reads a refreshed ControlPanel.DParray.
                Toast.makeText(Activity_options.this, R.string.txt_failed_database, Toast.LENGTH_SHORT).show();
                Toast.makeText(Activity_options.this, e.getMessage(), Toast.LENGTH_LONG).show();
                ControlPanel.load_profiles(this);
            }

        }

    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5) {
            // RESULT_OK (-1) and RESULT_CANCELED (0) are both at or below 100, so a cancelled
            // picker sends nothing.
            if (resultCode > 100) {
                cmd_center(null , "SELECTOR" ,resultCode);
            }
        }else if(requestCode == 3 ){//Setting
            // Only RESULT_OK grants access. Result code 1 means a wrong passcode, and any other
            // code, such as a cancel, is ignored silently.
            if(resultCode == Activity.RESULT_OK){
                authenticated = true;
                startActivity(new Intent(this, Activity_setting.class));
            }else if(resultCode == 1){ //RESULT  FALSE
                Toast.makeText(this, R.string.txt_wrong_passcode, Toast.LENGTH_LONG).show();
            }
        }else if(requestCode == 4 ){//Device Manager
            if(resultCode == Activity.RESULT_OK){
                authenticated = true;
                startActivity(new Intent(this, device_manager.class));
            }else if( resultCode == 1) { //RESULT  FALSE
                Toast.makeText(this, R.string.txt_wrong_passcode, Toast.LENGTH_LONG).show();
            }
        }else if(requestCode == 6){
            // Every return from settings refreshes the labels, whatever the result code.
            refresh_names();
        }
    }

    /**
     * Sets all nine button labels and the window title again from string resources, so they match
     * the current resources once the settings screen closes.
     */
    private void refresh_names() {
        TextView tv_part = findViewById(R.id.OMtextView1);
        TextView tv_status = findViewById(R.id.OMtextView2);
        TextView tv_door = findViewById(R.id.OMtextView3);
        TextView tv_manager = findViewById(R.id.OMtextView4);
        TextView tv_setting = findViewById(R.id.OMtextView5);
        TextView tv_relays = findViewById(R.id.OMtextView6);
        TextView tv_exit = findViewById(R.id.OMtextView7);
        TextView tv_permissions = findViewById(R.id.OMtextView8);
        TextView tv_history = findViewById(R.id.OMtextView9);

        tv_part.setText(R.string.partzone_txt);
        tv_status.setText(R.string.txt_status);
        tv_door.setText(R.string.door_txt);
        tv_manager.setText(R.string.txt_device_manager);
        tv_setting.setText(R.string.action_settings);
        tv_relays.setText(R.string.txt_output_relays);
        tv_exit.setText(R.string.txt_exit);
        tv_permissions.setText(R.string.req_permissions_txt);
        tv_history.setText(R.string.inbox_txt);
        setTitle(R.string.extra_options_txt);
    }


    /**
     * On Android Q and later, USE_FULL_SCREEN_INTENT is requested first (code 2). The if/else
     * chain below then asks for only the first missing permission, with codes 3–7. Each grant
     * calls this method again, so the permissions are requested one at a time until the "all
     * granted" toast appears.
     */
    private void checkAppPermissions(){
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q){
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FULL_SCREEN_INTENT) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.USE_FULL_SCREEN_INTENT}, 2);
            }

        }
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){

            if(ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 3);
            }
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                // Ask for permission

                requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS}, 4);
            }
            else if(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 5);
            }
            else if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 6);
            }
            else if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, 7);
            }
            else {
                // This toast checks only the five SMS and phone permissions, so it can appear in
                // the same call that has just requested USE_FULL_SCREEN_INTENT.
                Toast.makeText(this, R.string.txt_permissions_granted, Toast.LENGTH_SHORT).show();
            }
        }
        else{
            // Below Android M, permissions are granted at install time, so only a notice is shown.
            Toast.makeText(this, R.string.txt_permissions_granted_setup, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Permission request codes are separate from activity request codes, so 3–6 here do not clash
     * with the passcode and settings codes in onActivityResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each request here asks for one permission, so only grantResults[0] is read; an empty
        // array, for example from an interrupted request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // YES!!
            if(requestCode > 1 && requestCode < 8) {
                Toast.makeText(this, R.string.txt_permission_granted, Toast.LENGTH_SHORT).show();
                // Calling the chain again moves it on to the next missing permission.
                checkAppPermissions();
            }else if( requestCode == 33) {
                cmd_center("STATUS" , "TOUCH" , null );
            }else if( requestCode == 44) {
                cmd_center("DOOR" , "TOUCH" , null );
            }else if( requestCode == 55) {
                cmd_center("PART" , "TOUCH" , null );
            }else if( requestCode == 66) {
                cmd_center("RELAYS" , "TOUCH" , null );
            }

        } else {
            // NO!
            if( requestCode > 4  &&  requestCode < 8 ) {
                Toast.makeText(this, R.string.txt_ReadCallLog_explain, Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(this, R.string.txt_sendsms_explain, Toast.LENGTH_LONG).show();
            }
        }
    }


}

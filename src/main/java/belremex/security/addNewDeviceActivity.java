/*
 * Adds a device profile to the next free slot or edits an existing one; slots are numbered 1 to 4.
 * A "device" extra holding a slot number turns on edit mode and fills the fields from
 * ControlPanel.DParray. Saving checks the fields, then writes the profile to the in-memory DParray
 * and to settings keys that end with the slot number. When adding, it raises the MDC count first.
 */
package belremex.security;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class addNewDeviceActivity extends AppCompatActivity {

    /**
     * editmode becomes true only when the "device" extra parses to a slot from 1 to 4, and
     * editSlot keeps that slot.
     */
    Boolean editmode = false;
    int editSlot = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_new_device);

        final EditText texdeviceID = findViewById(R.id.txtDeviceID);
        texdeviceID.setInputType(InputType.TYPE_CLASS_TEXT);

        EditText txtSmsNo = findViewById(R.id.txtSmsNo);
        txtSmsNo.setInputType(InputType.TYPE_CLASS_PHONE);

        final EditText txtPassNo = findViewById(R.id.txtPassNo);
        txtPassNo.setInputType(InputType.TYPE_CLASS_PHONE);

        texdeviceID.setTextColor(Color.WHITE);
        txtSmsNo.setTextColor(Color.WHITE);
        txtPassNo.setTextColor(Color.WHITE);

        TextView tv1 = findViewById(R.id.ANDtextView1);
        TextView tv3 = findViewById(R.id.ANDtextView3);
        TextView tv4 = findViewById(R.id.ANDtextView4);

        LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        // set the layout params with new characteristics
        lp.weight = 1.0f;
        // Labels sit on the right for fa and on the left for every other language.
        if (ControlPanel.sys_lang.equals("fa")) {
            lp.gravity = Gravity.RIGHT;
        }else {
            lp.gravity = Gravity.LEFT;
        }

        // set the new layout params to the labels
        tv1.setLayoutParams(lp);
        tv3.setLayoutParams(lp);
        tv4.setLayoutParams(lp);

        Intent intent = getIntent();
        String mydevice = intent.getStringExtra("device");
        if (mydevice != null) {
            editSlot = Integer.parseInt(mydevice);
            // A slot outside 1 to 4 closes the screen with RESULT_CANCELED instead of editing.
            if ((editSlot > 0) && (editSlot < 5)) {
                editmode = true;
                setTitle(getString(R.string.txt_edit_device));
                txtPassNo.setInputType(InputType.TYPE_CLASS_PHONE);
                texdeviceID.setText(ControlPanel.DParray[editSlot].getdeviceID());
                txtSmsNo.setText(ControlPanel.DParray[editSlot].getdevicePhoneNumber());
                txtPassNo.setText(ControlPanel.DParray[editSlot].getdevicePassword());
            } else {
                Toast.makeText(this, getString(R.string.txt_failed_database), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        } else{
            setTitle(getString(R.string.txt_add_device));
            // The passcode is masked only when adding. In edit mode the stored passcode is shown
            // in clear text.
            txtPassNo.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }



        View btnsave = findViewById(R.id.btnSave);
        View btncancel = findViewById(R.id.btnEsc);

        btnsave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String ssMDC = General.GetSetting(addNewDeviceActivity.this, "MDC");
                // An unset count counts as zero devices, so the first save goes to slot 1.
                if (ssMDC.equals("")) ssMDC = "0";

                final int mdc = Integer.parseInt(ssMDC);


                EditText sms_no = findViewById(R.id.txtSmsNo);
                EditText dev_ID = findViewById(R.id.txtDeviceID);
                EditText pass_ = findViewById(R.id.txtPassNo);

                String txtsms_no = sms_no.getText().toString();
                String txtdev_ID = dev_ID.getText().toString();
                String txtpass = pass_.getText().toString();


                // The passcode must be exactly 4 characters. The phone input type only chooses the
                // keyboard, so this length check is the only limit on it.
                if ((txtpass.length() == 4) && (txtdev_ID.length() > 0) && (txtsms_no.length() > 0)) {
                    int mdc_val = 0;
                    // Editing overwrites its own slot and leaves MDC alone, so the count does not
                    // grow.
                    if (editmode && (editSlot > 0) && (editSlot < 5)) {
                        mdc_val = editSlot;
                    } else {
                        // Example: MDC "2" makes this slot 3 and saves MDC as "3". MDC "4" would
                        // give 5, which is refused and closes the screen.
                        mdc_val = mdc + 1;
                        if ((mdc_val < 1) || (mdc_val > 4)) {
                            Toast.makeText(addNewDeviceActivity.this, getString(R.string.txt_failed_database), Toast.LENGTH_LONG).show();
                            setResult(RESULT_CANCELED);
                            finish();
                            return;
                        }
                        // MDC is saved before the profile fields, so the count already includes
                        // the new slot when its keys are written.
                        General.SaveSetting(addNewDeviceActivity.this, "MDC", String.valueOf(mdc_val));
                    }

                    ControlPanel.DParray[mdc_val] = new DeviceProfiles(txtdev_ID, txtsms_no, txtpass);
                    // Keys follow the slot number; slot 3 uses deviceID3, devicePhone3 and
                    // devicePass3.
                    General.SaveSetting(addNewDeviceActivity.this, "deviceID" + mdc_val, txtdev_ID);
                    General.SaveSetting(addNewDeviceActivity.this, "devicePhone" + mdc_val, txtsms_no);
                    General.SaveSetting(addNewDeviceActivity.this, "devicePass" + mdc_val, txtpass);
                    Toast.makeText(addNewDeviceActivity.this, getString(R.string.txt_saved_seccessful), Toast.LENGTH_SHORT).show();

                    setResult(RESULT_OK);
                    finish();

                } else {

                    // Only the first problem is reported, checked in the order phone, then name.
                    // The passcode message is the fallback, so it also covers a passcode that is
                    // present but not 4 characters long.
                    if (txtsms_no.length() == 0)
                        Toast.makeText(addNewDeviceActivity.this, getString(R.string.txt_enter_phone_number), Toast.LENGTH_LONG).show();
                    else if (txtdev_ID.length() == 0)
                        Toast.makeText(addNewDeviceActivity.this, getString(R.string.txt_enter_device_name), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(addNewDeviceActivity.this, getString(R.string.txt_passcode_4digit), Toast.LENGTH_LONG).show();

                }
            }

        });

        btncancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

    }
    /**
     * Wraps the base context with ViewPump so that its inflation interceptors apply to this
     * screen's views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

}

/*
 * Lets the user pick one stored device for a requested action and returns the choice to the caller
 * as the result code. The ACTION extra picks an offset that is added to each radio button id, so
 * the returned code carries both the action and the device slot. Relay requests go through
 * sub_Select_func first and then return ControlPanel.ExtID. With no devices saved, it opens
 * addNewDeviceActivity instead.
 */
package belremex.security;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class Select_device extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_device);

        String ssMDC = General.GetSetting(this, "MDC");
        // MDC holds the number of stored devices. When it is unset or zero there is nothing to
        // choose, so the add-device screen replaces this one.
        if (ssMDC.equals("") || ssMDC.equals("0")) {
            Intent rintent = new Intent(this, addNewDeviceActivity.class);
            startActivity(rintent);
            finish();
            return;
        }


        final int mdc = Integer.parseInt(ssMDC);

        ScrollView scrollV = findViewById(R.id.SDScroll);

        float my_height100;

        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        my_height100 = size.y;
        float realScroll;
        // Example: on a screen 2000 pixels tall, realScroll is 1000. With mdc 2, dividing by 5/2
        // gives 400, which is mdc/5 of the half screen; 3 devices give 600 and 4 keep the full
        // 1000.
        if (my_height100 > 100) {
             realScroll = ((my_height100 *5) / 10);
            double newht = realScroll;
            double iter = mdc;
            // with fewer than 4 devices the scroll area shrinks proportionally
            if (mdc < 4)
                newht = newht / (5 / iter);

            scrollV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (float) (newht)));
        }


        // Index 0 of both arrays is left empty so that index i matches device slot i. separated
        // has one extra entry for the line after the last button.
        View[] separated = new View[mdc + 2];
        RadioButton[] rb = new RadioButton[mdc + 1];
        RadioGroup.LayoutParams rprms;

        /* Get the action that was used to call this function */
        Intent intent = getIntent();
        String rwhat = "";

        rprms = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        // offset added to the radio button ids to encode the requested action
        int start_offset = 0;

        String action = intent.getStringExtra("ACTION");

        // An unknown ACTION keeps offset 0 and sets a title of just "...". With no ACTION at all
        // the title is left alone and the ids are the bare slots 1 to mdc.
        if (action != null) {
            switch (action) {
                case "LOCK":
                    start_offset = 100;
                    rwhat = getString(R.string.txt_arming);
                    break;
                case "UNLOCK":
                    start_offset = 200;
                    rwhat = getString(R.string.txt_disarming);
                    break;
                case "STATUS":
                    start_offset = 300;
                    rwhat = getString(R.string.txt_request_status);
                    break;
                case "DOOR":
                    start_offset = 400;
                    rwhat = getString(R.string.txt_trigger_door);
                    break;
                case "PART":
                    start_offset = 500;
                    rwhat = getString(R.string.txt_part_zone);
                    break;
                case "RELAYS":
                    start_offset = 600;
                    rwhat = getString(R.string.txt_relays_ctrl);
                    break;
                case "CALL":
                    start_offset = 800;
                    rwhat = getString(R.string.txt_change_mode_call);
                    break;
            }
            setTitle(rwhat + "...");
        }


        ///////////////////////////////////////////
        RadioGroup myRG = findViewById(R.id.SDRadioGroup);
        myRG.setOrientation(RadioGroup.VERTICAL);
        ///////////////////////////////////////////

        // Now by using loop we insert new radio buttons
        String dev_def;
        for (int i = 1; i <= mdc; i++) {
            rb[i] = new RadioButton(this);

            try {
                dev_def =   "  " + getString(R.string.txt_device) + "  " + ControlPanel.DParray[i].getdeviceID() +
                        "\n  "  + getString(R.string.txt_ph_number) + "  "+
                        ControlPanel.DParray[i].getdevicePhoneNumber();

            } catch (Exception ex) {
                // finish() only schedules the close, so the loop goes on and this button gets an
                // empty label.
                Toast.makeText(this, R.string.txt_failed_database, Toast.LENGTH_SHORT).show();
                ControlPanel.load_profiles(this);
                finish();
                dev_def = "";
            }
            rb[i].setText(dev_def);


            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/samim_Bold.ttf");
            rb[i].setTypeface(typeface);

            // Put the ID for each radiobutton
            rb[i].setId(i + start_offset);
            rb[i].setTextSize(20);
            if (ControlPanel.sys_lang.equals("fa")) {
                rb[i].setGravity(Gravity.RIGHT);
            }else if (ControlPanel.sys_lang.equals("en")) {
                rb[i].setGravity(Gravity.START);
            }
            rb[i].setLayoutParams(rprms);


            // setting radio button style
            rb[i].setButtonDrawable(android.R.drawable.btn_radio);

            // drawing above-below separator line
            separated[i] = new View(this);
            separated[i].setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3));
            separated[i].setBackgroundColor(Color.rgb(211, 211, 211));

            myRG.addView(separated[i]);
            myRG.addView(rb[i]);


        }

        separated[mdc + 1] = new View(this);
        separated[mdc + 1].setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3));
        separated[mdc + 1].setBackgroundColor(Color.rgb(211, 211, 211));
        myRG.addView(separated[mdc + 1]);
        ////////////////////////////////////////////////////////

        if (mdc == 1) rb[1].setChecked(true);

        View myselect = findViewById(R.id.SDbtnselect);
        View mycancel = findViewById(R.id.SDbtncancel);

        ///////////////////////////
        myselect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A selected radio button ID
                int selid = myRG.getCheckedRadioButtonId();

                // -1 means no button is checked.
                if (selid == -1) {
                    Toast.makeText(Select_device.this, R.string.txt_select_current_device, Toast.LENGTH_SHORT).show();
                } else if ((selid > 600) &&
                        (selid < 651)) {
                    ControlPanel.ExtID = selid;
                    Intent ndintent = new Intent(Select_device.this, sub_Select_func.class);
                    startActivityForResult(ndintent, 1);
                } else {
                    // Every other id, with its offset, is returned as the result code for the
                    // caller to decode.
                    setResult(selid);
                    finish();
                }


            }
        });

//////////////////////////
        mycancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // RESULT_CANCELED is 0, which no button id can equal because slots start at 1.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

    }

    /**
     * Wraps the base context with ViewPump so that its inflation interceptors apply to this
     * activity's views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {

            case 1:
                // On success the result code is whatever ControlPanel.ExtID holds when the relay
                // screen returns. Any other result only shows a toast and keeps this screen open.
                if (resultCode == RESULT_OK) {
                    setResult(ControlPanel.ExtID);
                    finish();
                } else {
                    Toast.makeText(this, R.string.txt_no_command, Toast.LENGTH_SHORT).show();
                }
                break;

        }

    }
}

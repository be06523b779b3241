/*
 * Shows relay controls for the device chosen by ControlPanel.ExtID and hands the chosen command
 * back through ControlPanel's static fields. Each of the three rows holds a radio button, a
 * spacer, a status text and a switch, and each row is labelled from a per-relay mode setting.
 * Radio and switch clicks keep one row selected by hand and enable Send according to the switch
 * state and whether the row is in door mode. Send writes ExtCmd and RMode and finishes with
 * RESULT_OK, while cancel finishes with RESULT_CANCELED.
 */
package belremex.security;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class sub_Select_func extends AppCompatActivity implements View.OnClickListener {

    Button SSsend;
    RadioButton[] rb = new RadioButton[4];
    Switch[] sw = new Switch[17];
    TextView[] tw = new TextView[17];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_select_func);
        SSsend = findViewById(R.id.SSbtnSend);
        Button SScancel = findViewById(R.id.SSbtncancel);
        SSsend.setOnClickListener(this);
        SScancel.setOnClickListener(this);
        TableLayout SSTable1 = findViewById(R.id.SSTable1);
        TableRow[] trd = new TableRow[9];
        View[] div = new View[9];
        // ExtID values 601 to 604 map to device indices 1 to 4; any other value builds no rows.
        if(ControlPanel.ExtID >600 && ControlPanel.ExtID<605){//relays
            int DID = ControlPanel.ExtID - 600;
            String ShMsg = getString(R.string.txt_ctrl_relays_system) + " ";
            setTitle(ShMsg + ControlPanel.DParray[DID].getdeviceID());
            for (int i = 0; i < 3; i++) {
                trd[i] = new TableRow(this);
                rb[i]=new RadioButton(this);
                div[i]=new View(this);
                sw[i]=new Switch(this);
                tw[i]=new TextView(this);
                // Radio ids 101 to 103 and switch ids 201 to 203 let onClick tell both the row and
                // the kind of control from the id alone.
                rb[i].setId(i+101);
                rb[i].setOnClickListener(this);
                sw[i].setId(i+201);
                sw[i].setOnClickListener(this);

                ShMsg = getString(R.string.txt_relay) + " " + (i + 1);
                rb[i].setText(ShMsg);
                trd[i].addView(rb[i]);
                // A spacer 100 px wide separates the radio button from the status text.
                div[i].setLayoutParams(new TableRow.LayoutParams(100, TableRow.LayoutParams.MATCH_PARENT));
                trd[i].addView(div[i]);
                tw[i].setText(R.string.txt_OFF);
                trd[i].addView(tw[i]);
                sw[i].setChecked(false);
                trd[i].addView(sw[i]);
                trd[i].setGravity(Gravity.CENTER);
                SSTable1.addView(trd[i]);
                // The key names the device and relay, so device 2, relay 3 gives "DevID2R3". Mode
                // "L" disables the whole row, "S1" starts with the switch on and the text showing
                // ON, and an empty or unknown value keeps the plain label.
                String mode = General.GetSetting(this, "DevID" + DID + "R" + (i + 1));
                if(!mode.equals("")){
                    switch (mode) {
                        case "D":
                            ShMsg += getString(R.string.txt_Door);
                            rb[i].setText(ShMsg);
                            break;
                        case "L":
                            ShMsg += getString(R.string.txt_lighting);
                            rb[i].setText(ShMsg);
                            rb[i].setEnabled(false);
                            sw[i].setEnabled(false);
                            break;
                        case "S0":
                            ShMsg += getString(R.string.txt_switch);
                            rb[i].setText(ShMsg);
                            break;
                        case "S1":
                            ShMsg += getString(R.string.txt_switch);
                            rb[i].setText(ShMsg);
                            tw[i].setText(R.string.txt_ON);
                            sw[i].setChecked(true);
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        boolean chkDoor;
        int other,other1;

        // The radio buttons sit in separate TableRows rather than in a RadioGroup, so this code
        // has to uncheck the other two itself.
        if (id > 100 && id < 104) {//Setting  RadioButton
            id = id - 101;
            // other and other1 are the two remaining row indices; for example, id 1 gives 0 and 2.
            if(id==0){other=1;other1=2;}else if(id==1){other=0;other1=2;}else{other=0;other1=1;}
            rb[other1].setChecked(false);
            rb[other].setChecked(false);
            SSsend.setText(R.string.txt_send);
            // Send is enabled when the switch is on; when it is off, it stays enabled only if the
            // row's label does not contain the door text.
            if(sw[id].isChecked()){
                SSsend.setEnabled(true);
            }else{
                chkDoor= rb[id].getText().toString().contains(getString(R.string.txt_Door_d));
                SSsend.setEnabled(!chkDoor);
            }
        } else if (id > 200 && id < 204) {//Setting on/off
            id = id - 201;
            if(id==0){other=1;other1=2;}else if(id==1){other=0;other1=2;}else{other=0;other1=1;}
            chkDoor= rb[id].getText().toString().contains(getString(R.string.txt_Door_d));
            rb[id].setChecked(true);
            rb[other1].setChecked(false);
            rb[other].setChecked(false);
            if(sw[id].isChecked()){
                // A door relay that is switched on shows the trigger text instead of ON.
                if(chkDoor) {tw[id].setText(R.string.txt_trigger);}else {tw[id].setText(R.string.txt_ON);}
            }else{ tw[id].setText(R.string.txt_OFF);}
            SSsend.setText(R.string.txt_send);
            if(sw[id].isChecked()){
                SSsend.setEnabled(true);
            }else{
                SSsend.setEnabled(!chkDoor);
            }
        } else if(id == R.id.SSbtnSend){//---------Send---------
            ControlPanel.ExtCmd="";//send string ready
            ControlPanel.RMode="";
            // The relay command is built only while the button shows the send text; otherwise
            // "r9on" is sent.
            if(SSsend.getText().toString().equals(getString(R.string.txt_send))){
                for (int i = 0; i < 3; i++) {//send relays state
                    if (rb[i].isChecked()) {
                        if (rb[i].getText().toString().contains(getString(R.string.txt_Door_d))) {//Door mode
                            ControlPanel.RMode = "Door";
                        }
                        if (sw[i].isChecked()) {
                            ControlPanel.ExtCmd = "r" + (i + 1) + "on";
                        } else {
                            ControlPanel.ExtCmd = "r" + (i + 1) + "off";
                        }
                        // Setting i to 3 ends the loop after the first checked row, so only one
                        // relay command is produced.
                        i = 3; //exit for loop
                    }
                }
            }else{
                ControlPanel.ExtCmd = "r9on";
            }
            // If no row is checked, ExtCmd stays empty and the activity stays open.
            if (ControlPanel.ExtCmd.length() > 0) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }else if(id == R.id.SSbtncancel) {//-----------------cancel
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }
}

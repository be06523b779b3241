/*
 * Lists up to four saved device profiles as radio buttons and lets the user add, edit or delete
 * them. The device count is kept in the "MDC" setting, and profiles sit in ControlPanel.DParray at
 * indices 1 up to that count. Each radio button's id is its index plus 100, and onClick and
 * onCheckedChanged subtract 100 to get the index back. Selecting a row makes Edit and Delete
 * clickable. Add and Edit start addNewDeviceActivity with request code 1, and a RESULT_OK return
 * redraws the list. Deleting moves later profiles down one slot in both the array and the
 * settings, lowers the count and redraws.
 */
package belremex.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class device_manager extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_manager);
        ImageButton btnEdit = findViewById(R.id.DMibtnEdit);
        // setOnClickListener makes a view clickable, so clickability is turned off after it;
        // onCheckedChanged turns it back on once a device row is checked.
        btnEdit.setOnClickListener(this);btnEdit.setClickable(false);
        ImageButton btnDel = findViewById(R.id.DMibtnDel);
        btnDel.setOnClickListener(this);btnDel.setClickable(false);
        ImageButton btnAdd = findViewById(R.id.DMibtnAdd);
        btnAdd.setOnClickListener(this);
        // Multiplying by a fully transparent colour gives the default button backgrounds zero
        // alpha, so only the icons stay visible.
        btnDel.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        btnEdit.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        btnAdd.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        ((RadioGroup) findViewById(R.id.DMRadioGroup)).setOnCheckedChangeListener(this);
        rebuildList();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {

        // Radio ids are the device index plus 100, so a checked id of 102 becomes index 2 and SID
        // "2". With nothing checked the group returns -1, which fails the range test, so id stays
        // -1 and SID stays "-1".
        int id = ((RadioGroup) findViewById(R.id.DMRadioGroup)).getCheckedRadioButtonId();
        String SID="-1";
        if(id >100 && id<105){
            id=id-100;
            SID=String.valueOf(id);
        }
        if(v.getId()==R.id.DMibtnEdit){//---------ویرایش------
            Intent Temp = new Intent(device_manager.this, addNewDeviceActivity.class);
            Temp.putExtra("device",SID);
            startActivityForResult(Temp,1);
        }else if(v.getId()==R.id.DMibtnDel){//---------حذف------
                // Delete is only made clickable while a row with id 101 to 104 is checked, so id
                // here is a device index from 1 to 4.
                String dID = ControlPanel.DParray[id].getdeviceID();
    //--------ActionBuilder-----------------
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.txt_remove_device_q) + " (" + dID + ") ");
                builder.setMessage(R.string.txt_remove_device_question);
                // A lambda may only capture effectively final variables, and id was reassigned
                // above, so its value is copied into finalId.
                int finalId = id; //lambda use only final or effectively final variable
                builder.setPositiveButton(R.string.txt_yes, (dialog, whichButton) -> delDevice(finalId));
                builder.setNegativeButton(R.string.txt_no, null);
                builder.show();
    //-------------------------------------
        }else if(v.getId()==R.id.DMibtnAdd){//---------افزودن------
            // MDC holds the device count, and an empty value is read as zero; Add is refused once
            // four devices exist, which matches the four-device limit behind the green tint in
            // rebuildList.
            String DC = General.GetSetting(this, "MDC");
            if(DC.equals("")){DC="0";}
            if(Integer.parseInt(DC)<4){//------------جا دارد؟
                Intent Temp = new Intent(device_manager.this, addNewDeviceActivity.class);
                startActivityForResult(Temp,1);
            }else{
                Toast.makeText(this, R.string.txt_memory_full, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Removes the profile at finalId and keeps slots 1 to count contiguous by moving each later
     * profile down one slot, then saves the lowered count and redraws the list.
     */
    private void delDevice(int finalId) {
        int DC=0;
        String D = General.GetSetting(this, "MDC");
        if(!D.equals("")){ DC = Integer.parseInt(D);}
        else {Toast.makeText(this, R.string.txt_failed_database, Toast.LENGTH_SHORT).show(); finish();}
        //--------import data and remove device from list------------
        if (finalId == DC) {
            ControlPanel.DParray[finalId] = null;
        } else {
            for (int j = finalId; j < DC; j++) {
                try {
                    String DID = ControlPanel.DParray[j + 1].getdeviceID();
                    String Pnu = ControlPanel.DParray[j + 1].getdevicePhoneNumber();
                    String pass = ControlPanel.DParray[j + 1].getdevicePassword();
                    // The moved profile is stored in slot j and saved under the index-j keys, and
                    // its old slot is cleared, so the last pass leaves slot DC empty.
                    ControlPanel.DParray[j] = new DeviceProfiles(DID, Pnu, pass);
                    General.SaveSetting(this, "deviceID" + j, DID);
                    General.SaveSetting(this, "devicePhone" + j, Pnu);
                    General.SaveSetting(this, "devicePass" + j, pass);
                    ControlPanel.DParray[j + 1] = null;
                } catch (Exception e) {
                    Toast.makeText(this, R.string.txt_failed_database, Toast.LENGTH_SHORT).show(); finish();
                }
            }
        }
        // The count drops by one in every case, and rebuildList then redraws the rows and resets
        // the Edit and Delete buttons.
        DC--;
        General.SaveSetting(this, "MDC", String.valueOf(DC));
        Toast.makeText(this, R.string.txt_del_successful, Toast.LENGTH_SHORT).show();
        rebuildList();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // When the group is cleared, checkedId is -1, so Id is -101 and the no-choice branch runs.
        // Only Delete gets a red tint when a row is chosen; Edit just becomes clickable.
        int Id=checkedId-100;
        ImageButton Del_Btn =  findViewById(R.id.DMibtnDel);
        ImageButton Edit_Btn =  findViewById(R.id.DMibtnEdit);
        if((Id>0 && Id<5)){//profile choice
            Del_Btn.setColorFilter(Color.rgb(250, 0, 0));Del_Btn.setClickable(true);
            Edit_Btn.setClickable(true);
        }else {//No Choice
            Del_Btn.setColorFilter(null);Del_Btn.setClickable(false);
            Edit_Btn.setColorFilter(null);Edit_Btn.setClickable(false);
        }
    }

    private void rebuildList() {

        //--------Read Setting from Memory----------------------------------

        String D = General.GetSetting(this, "MDC");
        if(D==null || D.equals("")){D="0";}
        String title = getString(R.string.txt_device_manager) + " (" + D + ")" ;
        setTitle(title);

        int DC = Integer.parseInt(D);
        if(DC < 0){Toast.makeText(this, R.string.txt_failed_database, Toast.LENGTH_SHORT).show(); finish();}
        //---------------------------------------
        View[] div =new View[DC+1];
        ScrollView sv = findViewById(R.id.DMScroll);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        // The scroll area is set to 70% of the display height, so a 2000-px-tall display gives
        // 1400 px. A height of 100 or less leaves the layout params unchanged.
        if(height > 100) {
            int viewHeight = (height * 7 / 10);
            sv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight));
        }

        ImageButton Add_Btn =  findViewById(R.id.DMibtnAdd);
        // A green tint marks that there is room for another device, using the same limit of four
        // that onClick checks.
        if(DC<4){
            Add_Btn.setColorFilter(Color.rgb(0, 186, 18));
        }else{
            Add_Btn.setColorFilter(null);
        }
        ImageButton Del_Btn =  findViewById(R.id.DMibtnDel);
        ImageButton Edit_Btn =  findViewById(R.id.DMibtnEdit);
        // The rows are rebuilt below, so any earlier selection is lost and Edit and Delete go back
        // to their unselected state.
        Del_Btn.setColorFilter(null);Del_Btn.setClickable(false);
        Edit_Btn.setColorFilter(null);Edit_Btn.setClickable(false);


        RadioButton[] rb = new RadioButton[DC+1];
        RadioGroup.LayoutParams rprms;
        rprms = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        //---------------------------------------
        RadioGroup rg = findViewById(R.id.DMRadioGroup);
              rg.setOrientation(RadioGroup.VERTICAL);
              rg.setSelected(false);
              // Old rows are removed first so that repeated rebuilds after an add, edit or delete
              // do not stack duplicates.
              rg.removeAllViews();
        // With the "fa" language the group is aligned to the end, and otherwise to the start.
        if(ControlPanel.sys_lang.equals("fa")) {
              rg.setGravity(Gravity.END);
        }else{
              rg.setGravity(Gravity.START);
        }

        if(DC == 0){
            TextView tw = new TextView(this);
            tw.setText(R.string.txt_no_device);
            tw.setTextSize(24);
            if(ControlPanel.sys_lang.equals("fa")) {
                tw.setGravity(Gravity.END);
            }else{
                tw.setGravity(Gravity.START);
            }
            rg.addView(tw);
        }
        String iPro;
        for (int i = 1; i <= DC; i++) {
            rb[i] = new RadioButton(this);
            try {
                // Each label has three lines: device ID, phone number and passcode. If reading the
                // profile throws, a database error is shown, the activity finishes and the label
                // is empty.
                iPro = "  " + getString(R.string.txt_device) + "  " + ControlPanel.DParray[i].getdeviceID();
                iPro = iPro + "\n  " + getString(R.string.txt_ph_number) + "  " + ControlPanel.DParray[i].getdevicePhoneNumber();
                iPro = iPro + "\n  " + getString(R.string.txt_passcode) + "  " + ControlPanel.DParray[i].getdevicePassword();
            } catch (Exception e) {
                Toast.makeText(this, R.string.txt_failed_database, Toast.LENGTH_SHORT).show(); finish(); iPro="";
            }
            rb[i].setText(iPro);
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/samim_Bold.ttf");
            rb[i].setTypeface(font);
            // Setting the id to i+100 is what lets onClick and onCheckedChanged turn a checked
            // button back into a device index.
            rb[i].setId(i+100);
            rb[i].setTextSize(24);
            if(ControlPanel.sys_lang.equals("fa")) {
                rb[i].setGravity(Gravity.RIGHT);
            }else{
                rb[i].setGravity(Gravity.LEFT);
            }
            rb[i].setLayoutParams(rprms);
            rb[i].setButtonDrawable(android.R.drawable.btn_radio);
            rb[i].setChecked(false);
            rg.addView(rb[i]);
            //---------------
            div[i] = new View(this);
            div[i].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 3));
            div[i].setBackgroundColor(Color.rgb(151, 151, 151));
            rg.addView(div[i]);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Add and Edit both use request code 1, and only a RESULT_OK result triggers a redraw.
        switch(requestCode) {
            case (1) : {
                if (resultCode == Activity.RESULT_OK) {
                    rebuildList();
                }
                break;
            }
        }
    }
}

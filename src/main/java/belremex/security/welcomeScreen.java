/*
 * A first-run setup wizard that walks the user through a welcome page with a language choice, a
 * numeric pass code page and an agreement page, then may request runtime permissions one at a time
 * before finishing with RESULT_OK. For each page one LinearLayout is emptied and refilled with the
 * views that page needs. The integer stage field drives this: nextStage draws the page for a given
 * stage and returns the stage that the next Continue press should pass in. Progress is saved under
 * the "AppWiz" setting, so onCreate can resume at the pass code or agreement page. Picking a
 * language changes the locale and redraws the welcome page.
 */
package belremex.security;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

public class welcomeScreen extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
	/**
	 * Base text size passed to setTextSize, which reads it as sp. onCreate sets it from the screen
	 * width: below 500 px gives 18, below 800 gives 20, otherwise 22. Each page adds or subtracts
	 * a small offset. It is static, so every instance shares the last value computed.
	 */
	static int fontfactor=18;
	/**
	 * Holds the input for the next nextStage call, not the page on screen. For example, while the
	 * pass code page is shown this holds 2.
	 */
	int stage=0;

	LinearLayout LL;
	ImageView ivFutal ;
	TextView twFr1,twFr2,twFr3,twFr4,twFr5;
	EditText getPass1, getPass2;
    CheckBox agreebox,permissionbox;
	ScrollView scrol1;
	Button btnContinue, btnExit;
    Spinner selLang;
	/**
	 * Pixel size for the agreement ScrollView, computed from the display. Both stay 0 if no
	 * display was found, and then the scroll view keeps its layout size.
	 */
	int scrlwidth=0,scrlheight=0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_scr);

		LL = findViewById(R.id.WSLinearLayout);

		ivFutal = findViewById(R.id.WSimageView1);
		twFr1 = findViewById(R.id.WStextView1);
		twFr2 = findViewById(R.id.WStextView2);
		twFr3 = findViewById(R.id.WStextView3);
		twFr4 = findViewById(R.id.WStextView4);
        getPass1 = findViewById(R.id.WSgetPass1);
        getPass2 = findViewById(R.id.WSgetPass2);
        scrol1 = findViewById(R.id.WSScroll);
        twFr5 = findViewById(R.id.WStextView5);
		agreebox = findViewById(R.id.WScheckBox1);
        permissionbox = findViewById(R.id.WScheckBox2);
		btnContinue = findViewById(R.id.WSbtnContinue);
		btnExit = findViewById(R.id.WSbtnExit);
        selLang = findViewById(R.id.WSspinner1);
        // Position 0 is a bilingual prompt, not a language. onItemSelected ignores it, so only
        // entries 1 and 2 change the locale.
        String selList[]={"انتخاب زبان----Select Language","English","فارسی"};
        final ArrayAdapter<String> items = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, selList);
        selLang.setAdapter(items);
        selLang.setOnItemSelectedListener(this);


        twFr1.setTextColor(Color.WHITE);
        twFr2.setTextColor(Color.WHITE);
        twFr3.setTextColor(Color.WHITE);
        twFr4.setTextColor(Color.WHITE);
        twFr5.setTextColor(Color.WHITE);
        agreebox.setTextColor(Color.WHITE);
        permissionbox.setTextColor(Color.WHITE);
        btnContinue.setTextColor(Color.WHITE);
        btnExit.setTextColor(Color.WHITE);

        twFr1.setGravity(Gravity.CENTER);
        twFr2.setGravity(Gravity.CENTER);
        twFr3.setGravity(Gravity.CENTER);
        twFr4.setGravity(Gravity.CENTER);

        // Example: on a 1080x1920 screen, scrlwidth is 1010, scrlheight is 672 and fontfactor is
        // 22.
        Display display = getWindowManager().getDefaultDisplay();
        if(display!=null)
        {
            Point screenSize = new Point();
            display.getSize(screenSize);
            scrlwidth = screenSize.x-70;
            // The height is multiplied by 3.5, truncated, then integer-divided by 10, giving about
            // 35% of the height. For example, 1920 becomes 6720 and then 672.
            scrlheight = (int)( screenSize.y*3.5);
            scrlheight = scrlheight /10;
            if( screenSize.x < 500 )
                fontfactor = 18;
            else if( screenSize.x < 800 )
                fontfactor = 20;
            else
                fontfactor = 22;
        }

		btnContinue.setOnClickListener(this);
		btnExit.setOnClickListener(this);
        btnExit.setText(R.string.txt_cancel);
        btnExit.setTextSize(fontfactor);

        // Maps saved progress to a starting stage. "PASS" redraws the pass code page, "AGR"
        // redraws the agreement page and "PRM" goes straight to the agreement check. Any other
        // value, including "OK", leaves stage at 0, the welcome page.
        String wizStatus = General.GetSetting(this, "AppWiz");
        switch (wizStatus) {
            case "":
                stage = 0;
                break;
            case "PASS":
                stage = 1;
                break;
            case "AGR":
                stage = 3;
                break;
            case "PRM":
                stage = 4;
                break;
        }

        String passCode = General.GetSetting(this,"PassCodeNo");
        // If progress was saved but no pass code is stored, the wizard restarts at the pass code
        // page. The agreement step cannot be reached without a stored code.
        if( (stage>0) && passCode.equals("") )
            stage =1 ;
        // Draws the starting page and keeps the returned stage for the first Continue press.
        stage = nextStage(stage);
	}

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context so views created by this activity go through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v)
    {
        // Continue advances using the stored stage. Exit returns RESULT_CANCELED and leaves the
        // saved settings unchanged.
        if(v.getId() == R.id.WSbtnContinue)
            stage = nextStage(stage);
        else if(v.getId() == R.id.WSbtnExit)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The parameter shadows the field. Input 0 draws the welcome page and returns 1. Input 1 draws
     * the pass code page and returns 2. Input 2 checks the codes; if they are valid it falls into
     * the agreement page and returns 4, otherwise it returns 2. Input 4 returns 4 while the
     * agreement is unchecked, and otherwise ends or starts the permission requests.
     */
    private int nextStage(int stage)
    {
        String Ls;
        // Returned only by the paths that don't return early: 2 after a failed pass code check,
        // and 0 after the agreement is accepted.
        int next = 0;
        if(stage ==0) // Welcome Page
        {
            twFr1.setText(R.string.txt_welcome);
            twFr1.setTextSize(fontfactor+9);

            Ls = "\n"+getString(R.string.txt_thankyou);
            Ls += "\n\n";
            Ls += getString(R.string.txt_3_stage)+"\n";

            twFr2.setText(Ls);
            twFr2.setTextSize(fontfactor);
            btnContinue.setText(R.string.txt_start);
            btnContinue.setTextSize(fontfactor);
            btnExit.setText(R.string.txt_cancel);
            btnExit.setTextSize(fontfactor);

            // Children are detached first because a view that already has a parent cannot be added
            // again. The welcome page is rebuilt in place when the language changes.
            LL.removeAllViews();
            LL.addView(ivFutal);
            LL.addView(twFr1);
            LL.addView(twFr2);
            LL.addView(selLang);
            LL.addView(btnContinue);
            LL.addView(btnExit);
            ivFutal.setVisibility(View.VISIBLE);
            twFr1.setVisibility(View.VISIBLE);
            twFr2.setVisibility(View.VISIBLE);
            selLang.setVisibility(View.VISIBLE);
            btnContinue.setVisibility(View.VISIBLE);
            btnExit.setVisibility(View.VISIBLE);

            return 1;
        }
        else if(stage ==1) // Pass Code Page
        {
            // Detaches and hides every view. Only the views re-added below are made visible again.
            removeAllView();

            twFr1.setText(R.string.txt_setup_app_pass);
            twFr1.setTextSize(fontfactor+2);

            Ls = "\n"+ getString(R.string.txt_login_pass);
            twFr3.setText(Ls);
            twFr3.setTextSize(fontfactor-2);

            twFr4.setText(R.string.txt_repeat_login_pass);
            twFr4.setTextSize(fontfactor-2);

            Ls = "\n"+getString(R.string.txt_samepass_recommend)+"\n";
            twFr2.setText(Ls);
            twFr2.setTextSize(fontfactor-4);
            // Persian text is aligned right. Other languages use START.
            if (ControlPanel.sys_lang.equals("fa"))
                twFr2.setGravity(Gravity.RIGHT);
            else
                twFr2.setGravity(Gravity.START);

            getPass1.setTextColor(Color.WHITE);
            getPass1.setGravity(Gravity.CENTER);

            getPass2.setTextColor(Color.WHITE);
            getPass2.setGravity(Gravity.CENTER);

            // A phone-class input type brings up a numeric keypad for the pass code.
            getPass1.setInputType(InputType.TYPE_CLASS_PHONE);
            getPass2.setInputType(InputType.TYPE_CLASS_PHONE);

            btnContinue.setText(R.string.txt_continue);
            btnContinue.setTextSize(fontfactor);

            LL.addView(ivFutal);
            LL.addView(twFr1);
            LL.addView(twFr3);
            LL.addView(getPass1);
            LL.addView(twFr4);
            LL.addView(getPass2);
            LL.addView(twFr2);
            LL.addView(btnContinue);
            LL.addView(btnExit);

            ivFutal.setVisibility(View.VISIBLE);
            twFr1.setVisibility(View.VISIBLE);
            twFr2.setVisibility(View.VISIBLE);
            twFr3.setVisibility(View.VISIBLE);
            twFr4.setVisibility(View.VISIBLE);
            getPass1.setVisibility(View.VISIBLE);
            getPass2.setVisibility(View.VISIBLE);
            btnContinue.setVisibility(View.VISIBLE);
            btnExit.setVisibility(View.VISIBLE);
            getPass1.requestFocus();

            // Records that the wizard reached this page, so a restart resumes here.
            General.SaveSetting(this,"AppWiz","PASS");
            return 2;
        }
        else if(stage ==2) // on a valid pass code, falls through to the agreement page
        {
            // The first field must be non-empty and match the second exactly. "1234"/"1234" is
            // saved and the agreement follows. "1234"/"1243" shows the mismatch toast. An empty
            // first field shows only the enter-passcode toast, whatever the second field holds.
            if( (getPass1.length() > 0) && (getPass1.getText().toString().equals(getPass2.getText().toString())) ) {
                General.SaveSetting(this, "PassCodeNo", getPass1.getText().toString());
                // Changes only the local copy. This lets the agreement block below run in this
                // same call.
                stage=3;
            }
            else if(getPass1.length()==0)
                Toast.makeText(this, getString(R.string.txt_enter_passcode), Toast.LENGTH_LONG).show();
            else if(!getPass1.getText().toString().equals(getPass2.getText().toString()))
                Toast.makeText(this,getString(R.string.txt_not_same_pass) ,Toast.LENGTH_LONG).show();
            // Keeps Continue on validation after a failure. After a success, the agreement block's
            // return 4 replaces it.
            next = 2;
        }
        if(stage==3) // Agreement
        {
            // Saved before drawing, so a restart with a stored pass code reopens the agreement.
            General.SaveSetting(this,"AppWiz","AGR");
            removeAllView();

            twFr1.setText(R.string.txt_agreement_title);
            twFr1.setTextSize(fontfactor);
            twFr1.setGravity(Gravity.CENTER);
            Ls= getString(R.string.txt_agreement_L1)+"\n";
            Ls+= getString(R.string.txt_agreement_L2)+" ";
            Ls+= getString(R.string.txt_agreement_L3)+"\n";
            Ls+= getString(R.string.txt_agreement_L4)+" ";
            Ls+= getString(R.string.txt_agreement_L5)+"\n";
            Ls+= getString(R.string.txt_agreement_L6)+" ";
            Ls+= getString(R.string.txt_agreement_L7)+" ";
            Ls+= getString(R.string.txt_agreement_L8)+" ";
            Ls+= getString(R.string.txt_agreement_L9)+"\n";
            Ls+= getString(R.string.txt_agreement_L10)+" ";
            Ls+= getString(R.string.txt_agreement_L11)+"\n";
            Ls+= getString(R.string.txt_agreement_L12)+" ";
            Ls+= getString(R.string.txt_agreement_L13)+" ";
            Ls+= getString(R.string.txt_agreement_L14);


            twFr5.setText(Ls);
            twFr5.setTextSize(fontfactor-2);
            if (ControlPanel.sys_lang.equals("fa"))
                twFr5.setGravity(Gravity.RIGHT);
            else
                twFr5.setGravity(Gravity.START);

            // The scroll view is resized only when the display size was measured.
            if(scrlwidth>0)
                scrol1.setLayoutParams(new LinearLayout.LayoutParams(scrlwidth,scrlheight));
            View vspace1 = new View(this);
            View vspace2 = new View(this);
            // Spacer heights are in pixels, twice fontfactor. For example, fontfactor 22 gives 44
            // px.
            vspace1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,fontfactor*2));
            vspace2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,fontfactor*2));
            scrol1.setBackgroundColor(Color.rgb(20,20,20));

            agreebox.setText(R.string.txt_accept_agreement);
            agreebox.setTextSize(fontfactor);
            if (ControlPanel.sys_lang.equals("fa"))
                agreebox.setGravity(Gravity.RIGHT);
            else
                agreebox.setGravity(Gravity.START);

            permissionbox.setText(R.string.txt_request_permissions);
            permissionbox.setTextSize(fontfactor);
            if (ControlPanel.sys_lang.equals("fa"))
                permissionbox.setGravity(Gravity.RIGHT);
            else
                permissionbox.setGravity(Gravity.START);

            btnContinue.setText(R.string.txt_continue);
            btnContinue.setTextSize(fontfactor);
            btnExit.setTextSize(fontfactor);

            // The logo is added only when the scroll view is wider than 500 px.
            if(scrlwidth > 500)
                LL.addView(ivFutal);

            LL.addView(twFr1);
            LL.addView(vspace1);
            LL.addView(scrol1);
            LL.addView(vspace2);
            LL.addView(agreebox);
            // The permission checkbox is shown only on API 23 and above, where runtime permission
            // requests exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                LL.addView(permissionbox);
            LL.addView(btnContinue);
            LL.addView(btnExit);
            ivFutal.setVisibility(View.VISIBLE);
            twFr1.setVisibility(View.VISIBLE);
            scrol1.setVisibility(View.VISIBLE);
            agreebox.setVisibility(View.VISIBLE);
            permissionbox.setVisibility(View.VISIBLE);
            btnContinue.setVisibility(View.VISIBLE);
            btnExit.setVisibility(View.VISIBLE);
            return 4;
        }
        if(stage==4) // Permissions Request
        {
            // The user cannot get past this page without ticking the agreement. The same page
            // stays, with stage 4.
            if(!agreebox.isChecked())
            {
                Toast.makeText(this,R.string.txt_require_accept_agreement , Toast.LENGTH_LONG).show();
                return 4;
            }
            else
            {
                // Marks the wizard as done before any permission request, so the outcome of the
                // requests doesn't change this setting.
                General.SaveSetting(this, "AppWiz", "OK");
                // If permissions were opted into on API 23 and above, the request chain starts and
                // decides when to finish. In every other case the activity finishes with RESULT_OK
                // right away.
                if (permissionbox.isChecked()) // ALL Permission Request Here
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        checkAppPermissions();      // for < API23 permission granted at installation time
                    else
                    {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // < API23 permission granted at installation time
                {
                    // Permissions were declined where they could be asked. The location notice is
                    // shown, then the wizard finishes successfully.
                    Toast.makeText(this, R.string.txt_permissions_ask_location , Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    finish();
                }
                else
                {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }

        return next;
    }

    /**
     * Every page except the welcome page starts from this empty state, then re-adds and shows only
     * its own views.
     */
    private void removeAllView()
    {
        LL.removeAllViews();
        ivFutal.setVisibility(View.INVISIBLE);
        twFr1.setVisibility(View.INVISIBLE);
        twFr2.setVisibility(View.INVISIBLE);
        twFr3.setVisibility(View.INVISIBLE);
        twFr4.setVisibility(View.INVISIBLE);
        getPass1.setVisibility(View.INVISIBLE);
        getPass2.setVisibility(View.INVISIBLE);
        selLang.setVisibility(View.INVISIBLE);
        btnContinue.setVisibility(View.INVISIBLE);
        btnExit.setVisibility(View.INVISIBLE);
        scrol1.setVisibility(View.INVISIBLE);
        agreebox.setVisibility(View.INVISIBLE);
        permissionbox.setVisibility(View.INVISIBLE);
    }

    /**
     * Requests the first permission not yet granted, in a fixed order with request codes 3 to 7,
     * one permission per request. When all five are granted it finishes with RESULT_OK. Each grant
     * re-enters this method through onRequestPermissionsResult, so the chain moves to the next
     * permission.
     */
    private void checkAppPermissions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this, permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{permission.SEND_SMS}, 3);
            else if (ContextCompat.checkSelfPermission(this, permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{permission.RECEIVE_SMS}, 4);
            else if (ContextCompat.checkSelfPermission(this, permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{permission.CALL_PHONE}, 5);
            else if (ContextCompat.checkSelfPermission(this, permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{permission.READ_PHONE_STATE}, 6);
            else if (ContextCompat.checkSelfPermission(this,permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{permission.READ_CALL_LOG}, 7);
            else
            {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first result is checked, since each request holds one permission. An empty
        // result array counts as a denial.
        if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // Codes 3 to 7 are the ones used by checkAppPermissions. A grant moves on to the next
            // missing permission.
            if( requestCode>2 && requestCode<8)
            {
                Toast.makeText(this, R.string.txt_permission_granted, Toast.LENGTH_SHORT).show();
                checkAppPermissions();
            }
        }
        else
        {
            // Codes 5 to 7 (call, phone state and call log) get one explanation. Any other code
            // gets the SMS explanation. After either denial the wizard still finishes with
            // RESULT_OK and asks for nothing more.
            if( requestCode>4 && requestCode<8)
                Toast.makeText(this, R.string.txt_ReadCallLog_explain, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, R.string.txt_sendsms_explain, Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // ArrayAdapter item ids equal positions, so 1 is English and 2 is Persian. Id 0, the
        // prompt, does nothing.
        if(id==1) sys_locale("en");        // English
        else if(id==2) sys_locale("fa");   // Persian
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    /**
     * Sets the shared language and the default locale, updates the resource configuration, saves
     * the choice, and redraws the welcome page. Because nextStage(0) returns 1, Continue then
     * leads to the pass code page. Any exception is shown as a toast with a "ws:" prefix.
     */
    void sys_locale(String language)
    {
        try {
            ControlPanel.sys_lang = language;
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = getBaseContext().getResources().getConfiguration();
            config.locale = locale;
            // The configuration must be updated before nextStage(0) runs, so the strings it
            // reloads come out in the chosen language.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

            General.SaveSetting(this,"sys_lang",ControlPanel.sys_lang);
            stage = nextStage(0);
        }
        catch(Exception ex){
            Toast.makeText(this,"ws:"+ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }
}

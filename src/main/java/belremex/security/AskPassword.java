/*
 * Password gate that checks the typed code against the one stored under "PassCodeNo" and reports
 * back to its caller through the activity result. A match returns RESULT_OK and the exit button
 * returns RESULT_CANCELED; both finish the screen.
 */
package belremex.security;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class AskPassword extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ask_pass);

        final EditText getPass = findViewById(R.id.txtScrPass);
        getPass.setInputType(InputType.TYPE_CLASS_PHONE);
        getPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        getPass.setTextColor(Color.WHITE);

        View btnscrConf = findViewById(R.id.btnScrConfirm);
        btnscrConf.setOnClickListener(v -> {
            String currpass = General.GetSetting(AskPassword.this, "PassCodeNo");
            if (getPass.getText().toString().equals(currpass)) {
                setResult(Activity.RESULT_OK);
                finish();
            } else  {
                // An empty entry only asks for a code. A wrong code is selected and the field
                // turns red so that typing replaces it, and the screen stays open for another try.
                if (getPass.length() == 0 ) Toast.makeText(AskPassword.this, R.string.txt_enter_passcode, Toast.LENGTH_LONG).show();
                else {
                    Toast.makeText(AskPassword.this, R.string.txt_wrong_passcode, Toast.LENGTH_LONG).show();
                    getPass.selectAll();
                    getPass.setBackgroundColor(Color.RED);
                }
            }
        });
        View btnscrExit = findViewById(R.id.btnScrEsc);
        btnscrExit.setOnClickListener(view -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump lets its inflation interceptors act on this
        // screen's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}

/*
 * Sets up a screen titled with the inbox_txt string whose whole content is a ListView built in
 * code, fed by a HistoryRowAdapter over the history_row layout; attachBaseContext wraps the base
 * context with ViewPump before the screen uses it.
 */
package belremex.security;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class HistoryActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.inbox_txt);
        ListView list = new ListView(this);
        list.setAdapter(new HistoryRowAdapter(this, R.layout.history_row));
        setContentView(list);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}

/*
 * Fills a list view from a History loaded once in the constructor, not from ArrayAdapter's own
 * item list. getCount and getView both read that History, so the rows show its contents as they
 * were at loading.
 */
package belremex.security;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class HistoryRowAdapter extends ArrayAdapter<HistoryItem> {

        private History history;

        public HistoryRowAdapter (Context context, int resId){
            super(context, resId);
            history = new History(context);
            history.load();
        }

    @Override
    public View getView(int position, View row, ViewGroup parent){
        View rowView = row;
        // A recycled row is reused as it is and only its text views are reset. A null item leaves
        // the old row's text showing.
        if (rowView == null){
           LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.history_row, null);
        }

        HistoryItem item = history.get(position);
        if (item != null){
            TextView text = rowView.findViewById(R.id.text);
            TextView timeStamp = rowView.findViewById(R.id.timestamp);
            if (text != null){
                text.setText(item.getText());
                text.setTextColor(Color.WHITE);
            }
            if (timeStamp != null){
                // The prefix stays empty for a language other than en or fa.
                String res = "";
                if (ControlPanel.sys_lang.equals("en")) {
                    res = "Date and time:";
                }else if (ControlPanel.sys_lang.equals("fa")) {
                    res = "تاریخ و ساعت :";
                }
                timeStamp.setText(res+ item.getFormatedTimestamp());
                timeStamp.setTextColor(Color.WHITE);
            }
        }
        return rowView;
    }

    @Override
    public int getCount(){
        return history.getCount();
    }

}

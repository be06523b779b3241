/*
 * Stores one history entry's text plus a LONG time label taken when it is built, formatted for
 * ControlPanel.sys_lang.
 */
package belremex.security;

import java.io.Serializable;

public class HistoryItem implements Serializable {

    String text;
    String dataTime;

    public HistoryItem (String text){
        this.text = text;

        // For a language other than fa or en, dataTime stays null.
        if (ControlPanel.sys_lang.equals("fa")) {
            dataTime = General.shamsiTxt(General.LONG);
        }else if(ControlPanel.sys_lang.equals("en")) {
            dataTime = General.georgeTxt(General.LONG);
        }
    }

    public String getText(){
        return text;
    }

    public String getFormatedTimestamp(){
        return dataTime;
    }
}

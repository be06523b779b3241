package belremex.security;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The log of commands sent and messages received, kept in one private file of the app so that
 * what one screen logs another lists, across restarts.
 */
public class History {

    private static final String FILE_NAME = "history";
    private final Context context;
    private ArrayList<HistoryItem> items = new ArrayList<>();

    public History(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    public void load() {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(FILE_NAME))) {
            items = (ArrayList<HistoryItem>) in.readObject();
        } catch (Exception e) {
            // Nothing saved yet: the list stays as it is.
        }
    }

    public void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE))) {
            out.writeObject(items);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the file again first, so that lines another screen saved since this one loaded are
     * kept by the next save.
     */
    public void add(String text) {
        load();
        items.add(new HistoryItem(text));
    }

    public HistoryItem get(int position) {
        return items.get(position);
    }

    public int getCount() {
        return items.size();
    }
}

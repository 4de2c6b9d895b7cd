/*
 * Boots the app's main activity under Robolectric and prints its window title, the text of each
 * header child, and both text columns of every row in the menu and the main list. It assumes the
 * header holds only TextViews and that each list row has text1 and text2 TextViews; any other view
 * fails a cast.
 */
package ordu.ltms.kilik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under Robolectric as Android's launcher does and prints what the
 * main screen shows. Run it with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.prepare(true);
        MainActivity main = Host.launch().get();
        // Advances the main looper's simulated clock by two seconds, running posted and delayed
        // tasks that fall due so the screen has settled before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("title: " + main.getTitle());
        LinearLayout header = (LinearLayout) main.findViewById(R.id.header);
        for (int i = 0; i < header.getChildCount(); i++)
            System.out.println("header: " + ((TextView) header.getChildAt(i)).getText());
        print("menu", (ListView) main.findViewById(R.id.menu));
        print("row", (ListView) main.findViewById(R.id.listView1));
    }

    static void print(String what, ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing no convertView makes the adapter build a fresh view for each row, so rows
            // that would be off screen are printed too.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(what + ": " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
    }
}

package ordu.ltms.kilik;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.SDTCOStyle.Layers.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: sets the layout given by SetLayout, wires the bookmark star where the
 * layout has one, and fills the menu and header from the static tables.
 */
public class SDTCOActivity extends Activity {

    /**
     * Static so the tables outlive a recreated screen; Host.prepare clears them between tests.
     */
    public static List<Model> listMenu = new ArrayList<>();
    public static List<Model> listHeader = new ArrayList<>();
    public MediaPlayer mediaPlayer;
    int layout;

    public void SetLayout(int layout) {
        this.layout = layout;
    }

    /**
     * @param notBookmarked the star, where the layout holds one, starts checked when this is false
     */
    protected void onCreate(Bundle savedInstanceState, boolean notBookmarked) {
        super.onCreate(savedInstanceState);
        // SetLayout must run before this, or layout is still 0.
        setContentView(layout);
        // Layouts without R.id.bookmark simply get no star.
        CheckBox bookmark = findViewById(R.id.bookmark);
        if (bookmark != null) {
            // Set before the listener is attached, so the starting state is not written back as a
            // bookmark change.
            bookmark.setChecked(!notBookmarked);
            bookmark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saves against PageActivity.M at the moment of the tap, so M must still be
                    // the row this screen shows.
                    Config.setBookmark(SDTCOActivity.this, PageActivity.M, isChecked);
                }
            });
        }
    }

    public String getTitleSDTCO() {
        return getString(R.string.app_name);
    }

    public void setTitleSDTCO(String title) {
        setTitle(title);
    }

    public void SetMenu() {
        ListView menu = findViewById(R.id.menu);
        // An empty tag highlights nothing in the menu rows.
        menu.setAdapter(new RowAdapter(this, listMenu, ""));
    }

    /**
     * One equal-width cell per header row, its Text shown as HTML.
     */
    public void SetHeader() {
        LinearLayout header = findViewById(R.id.header);
        // Cleared first so a second SetHeader call does not add duplicate cells.
        header.removeAllViews();
        for (Model m : listHeader) {
            TextView cell = new TextView(this);
            cell.setText(Html.fromHtml(m.Text, Html.FROM_HTML_MODE_LEGACY));
            // Cells follow listHeader order; width 0 with weight 1 splits the row evenly.
            header.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}

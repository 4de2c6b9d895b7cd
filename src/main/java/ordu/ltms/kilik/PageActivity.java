/*
 * Shows the page content of one Model as a list, passing a search highlight tag and a
 * paragraph-only flag to the row adapter. The caller sets the static M before starting it. The
 * static context keeps only one page open: each new instance finishes the previous one and takes
 * its place. The tag and flag are saved in onSaveInstanceState and read back in onCreate.
 */
package ordu.ltms.kilik;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import com.SDTCOStyle.Layers.Model;

public class PageActivity extends SDTCOActivity {
    /**
     * Read in onCreate for the bookmark check, the title and the page rows, so it must be set
     * before the activity starts.
     */
    public static Model M;
    static Context context = null;
    static boolean animRight = false;
    static String BUNDLE_COLOR_SEARCH = "search_bundle";
    static String BUNDLE_ONLY_SEARCH = "search_parag_bundle";
    ListView listView;
    String BundleTag;
    boolean onSrcPrg = false;

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SetLayout(R.layout.activity_page);
        // Finishing the earlier page keeps a single page activity open.
        if (context != null) {
            ((Activity) context).finish();
        }
        context = this;
        super.onCreate(savedInstanceState, !Config.CheckExistBookmark(this, M));
        setTitleSDTCO(getTitleSDTCO());

        // On a fresh start the highlight tag and the paragraph-only flag come from the intent
        // extras. On recreation both are restored from onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                BundleTag = "";
            } else {
                BundleTag = extras.getString(BUNDLE_COLOR_SEARCH);
                if (extras.containsKey(BUNDLE_ONLY_SEARCH))
                    onSrcPrg = extras.getBoolean(BUNDLE_ONLY_SEARCH);
            }
        } else {
            BundleTag = (String) savedInstanceState.getSerializable(BUNDLE_COLOR_SEARCH);
            onSrcPrg = savedInstanceState.getBoolean(BUNDLE_ONLY_SEARCH);
        }

        listView = findViewById(R.id.About_mainListView);
        setTitleSDTCO(M.Text);
        textRowAddapter adap = new textRowAddapter(this, M.e.Page, BundleTag, onSrcPrg);
        listView.setAdapter(adap);
    }

    @Override
    protected void onDestroy() {
        // Only the current instance clears the reference. The older page, finished in onCreate, is
        // destroyed after the new one has replaced it and must not null it.
        if (context == this)
            context = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(BUNDLE_COLOR_SEARCH, BundleTag);
        outState.putBoolean(BUNDLE_ONLY_SEARCH, onSrcPrg);
    }
}

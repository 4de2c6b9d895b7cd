/*
 * Robolectric tests of what a tap on a row starts and of the page screen: its title and paragraph
 * count, search highlighting and filtering, keeping these across recreation, and the bookmark
 * star. Pages are opened either from the intent a tap produced or by setting PageActivity.M and
 * the two extras directly, as RowAdapter.open does.
 */
package ordu.ltms.kilik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PageActivityTest {

    /** Taps row i of a list on the main screen and returns the intent that the tap started. */
    static Intent tap(MainActivity main, int list, int i) {
        ListView listView = (ListView) main.findViewById(list);
        // getView builds a fresh row together with its click listener, so performClick runs
        // RowAdapter.open; getNextStartedActivity consumes the intent and gives null when nothing
        // was started.
        listView.getAdapter().getView(i, null, listView).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    static ListAdapter paragraphs(PageActivity page) {
        return ((ListView) page.findViewById(R.id.About_mainListView)).getAdapter();
    }

    static int highlights(CharSequence text) {
        // highlight adds one BackgroundColorSpan per match, so this counts the matches.
        return ((Spanned) text).getSpans(0, text.length(), BackgroundColorSpan.class).length;
    }

    static CharSequence paragraph(PageActivity page, int i) {
        ListView listView = (ListView) page.findViewById(R.id.About_mainListView);
        return ((android.widget.TextView) paragraphs(page).getView(i, null, listView)).getText();
    }

    @Test
    public void tapOnRowsOpensPageOrPurchaseOrNothing() throws Exception {
        Host.prepare(true);
        MainActivity main = Host.launch().get();
        // Row 1 of the main list is a page row; its page has two paragraphs, and with no matching
        // tag nothing is highlighted.
        Intent intent = tap(main, R.id.listView1, 1);
        assertEquals(PageActivity.class.getName(), intent.getComponent().getClassName());
        PageActivity first = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        assertEquals("درس دوم", first.getTitle());
        assertEquals(2, paragraphs(first).getCount());
        assertEquals(0, highlights(paragraph(first, 0)));

        PageActivity second = Robolectric.buildActivity(PageActivity.class, tap(main, R.id.menu, 0)).setup().get();
        // The test expects opening a second page to finish the first.
        assertTrue(first.isFinishing());
        assertEquals("درباره ما", second.getTitle());

        // Row 2 of the main list starts nothing, while menu row 1 starts the purchase.
        assertNull(tap(main, R.id.listView1, 2));
        assertEquals(PayActivity.class.getName(), tap(main, R.id.menu, 1).getComponent().getClassName());
    }

    static ActivityController<PageActivity> open(int row, String tag, boolean onlySearch) {
        PageActivity.M = MainActivity.listModel.get(row);
        Intent intent = new Intent().putExtra(PageActivity.BUNDLE_COLOR_SEARCH, tag)
                .putExtra(PageActivity.BUNDLE_ONLY_SEARCH, onlySearch);
        return Robolectric.buildActivity(PageActivity.class, intent).setup();
    }

    @Test
    public void searchHighlightsEveryMatchAndFiltersParagraphs() throws Exception {
        Host.prepare(true);
        Host.launch();
        PageActivity page = open(1, "دوم", false).get();
        assertEquals(2, paragraphs(page).getCount());
        // The tag occurs once in the first paragraph and twice in the second, and each occurrence
        // gets its own span; with filtering off, both paragraphs stay.
        assertEquals(1, highlights(paragraph(page, 0)));
        assertEquals(2, highlights(paragraph(page, 1)));

        page = open(0, "کیلیک", true).get();
        // With onlySearch, only the one paragraph of row 0 that holds the tag remains.
        assertEquals(1, paragraphs(page).getCount());
        assertEquals(1, highlights(paragraph(page, 0)));
    }

    @Test
    public void recreatedPageKeepsTagAndParagraphFilter() throws Exception {
        Host.prepare(true);
        Host.launch();
        // The tag and the filter travel in the intent extras, so the recreated page shows the same
        // single highlighted paragraph.
        PageActivity page = open(0, "کیلیک", true).recreate().get();
        assertEquals(1, paragraphs(page).getCount());
        assertEquals(1, highlights(paragraph(page, 0)));
    }

    @Test
    public void bookmarkStarIsSavedAcrossOpens() throws Exception {
        Host.prepare(true);
        Host.launch();
        // A null tag highlights nothing and filters nothing; the star starts unchecked because row
        // 0's Text is not yet a stored key.
        CheckBox star = (CheckBox) open(0, null, false).get().findViewById(R.id.bookmark);
        assertFalse(star.isChecked());
        // The click goes through setBookmark with PageActivity.M, so the next open of row 0 starts
        // checked, while row 1, with its own Text key, does not.
        star.performClick();
        star = (CheckBox) open(0, null, false).get().findViewById(R.id.bookmark);
        assertTrue(star.isChecked());
        assertFalse(((CheckBox) open(1, null, false).get().findViewById(R.id.bookmark)).isChecked());
        star = (CheckBox) open(0, null, false).get().findViewById(R.id.bookmark);
        // The second click removes the key, so the star is unchecked again on the next open.
        star.performClick();
        assertFalse(((CheckBox) open(0, null, false).get().findViewById(R.id.bookmark)).isChecked());
    }
}

/*
 * Robolectric tests of the main screen's launch, recreation and exit, along with Parser's handling
 * of bad rows. Each test first calls Host.prepare to clear the static tables, then Host.launch,
 * which idles until listView1 has an adapter. The counts pin the sample asset table: three visible
 * list rows, two menu rows and three header cells.
 */
package ordu.ltms.kilik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.SDTCOStyle.Layers.Parser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Captured when the test instance is created, so restoreLocale can undo the setDefault calls;
     * otherwise later tests in the same JVM would run under the last locale set.
     */
    final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Reads the count from the list's adapter, which must already be set; Host.launch waits for
     * that on listView1.
     */
    static int rows(MainActivity main, int id) {
        return ((ListView) main.findViewById(id)).getAdapter().getCount();
    }

    static String header(MainActivity main, int cell) {
        return ((TextView) ((LinearLayout) main.findViewById(R.id.header)).getChildAt(cell)).getText().toString();
    }

    /**
     * Covers the splash dialog, the three tables, music playback and the push start log on a
     * single launch.
     */
    @Test
    public void launchShowsSplashTablesAndMusicAndStartsPush() throws Exception {
        Host.prepare(true);
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer that is created, so the test can check that only the newest
        // one is still live.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity main = Host.launch().get();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertEquals(3, rows(main, R.id.listView1));
        assertEquals(2, rows(main, R.id.menu));
        assertEquals(3, ((LinearLayout) main.findViewById(R.id.header)).getChildCount());
        assertTrue(MainActivity.IsPlayingPlayer());
        MediaPlayer first = MainActivity.player;
        // Advancing the clock two seconds runs the splash dismissal posted by startSplash; the
        // test also expects the current player to be replaced at that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(splash.isShowing());
        assertNotSame(first, MainActivity.player);
        assertTrue(MainActivity.IsPlayingPlayer());
        assertSame(MainActivity.player, players.remove(players.size() - 1));
        // Every player other than the newest must have reached END, which means it was released.
        for (MediaPlayer player : players)
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(ShadowLog.getLogsForTag("Pushe").get(0).msg.startsWith("push started"));
    }

    @Test
    public void withoutPlayServicesOneToastAndNoPush() throws Exception {
        Host.prepare(false);
        ActivityController<MainActivity> controller = Host.launch();
        // Running stop, restart and start replays the return to the screen; the count must still
        // be one, so the missing Play services toast appears only once.
        controller.stop().restart().start();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("گوگل پلی سرویس نصب نیست.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("Pushe").isEmpty());
    }

    @Test
    public void headerFollowsFileOrderOnlyRightToLeft() throws Exception {
        // A "fa" locale is right-to-left, and the expected text is in cell 0; under US English the
        // same text is in cell 2, so the three cells are reversed.
        Locale.setDefault(new Locale("fa"));
        Host.prepare(true);
        MainActivity main = Host.launch().get();
        assertEquals("کیلیک", header(main, 0));
        main.finishOK();

        Locale.setDefault(Locale.US);
        Host.prepare(true);
        main = Host.launch().get();
        assertEquals("کیلیک", header(main, 2));
    }

    @Test
    public void recreatedScreenReusesTablesWithoutSplashAndHidesHiddenRows() throws Exception {
        Host.prepare(true);
        ActivityController<MainActivity> controller = Host.launch();
        Parser parser = MainActivity.parser;
        // Counts the dialogs shown so far; an unchanged count after recreate shows that no second
        // splash appeared.
        int dialogs = ShadowDialog.getShownDialogs().size();
        MainActivity main = controller.recreate().get();
        // The same Parser instance shows that the tables were not read again on recreate.
        assertSame(parser, MainActivity.parser);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(3, rows(main, R.id.listView1));
        assertEquals(2, rows(main, R.id.menu));
        assertEquals(3, ((LinearLayout) main.findViewById(R.id.header)).getChildCount());
    }

    /**
     * Finds the button with this text in the question's view, which showQuest builds as a row of
     * buttons, clicks it, then idles so that posted work runs.
     */
    static void answer(String button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup buttons = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (((TextView) buttons.getChildAt(i)).getText().toString().equals(button))
                buttons.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exitAsksFirstAndYesTearsDown() throws Exception {
        Host.prepare(true);
        MainActivity main = Host.launch().get();
        // finish is expected to ask first; answering no leaves the screen running with the music
        // still playing.
        main.finish();
        answer("خیر");
        assertFalse(main.isFinishing());
        assertTrue(MainActivity.IsPlayingPlayer());

        main.finish();
        answer("بله");
        assertTrue(main.isFinishing());
        assertFalse(MainActivity.IsPlayingPlayer());
        // Answering yes must also empty the static tables and reset the splash flag, so the next
        // launch starts afresh.
        assertTrue(MainActivity.listModel.isEmpty() && MainActivity.listMenu.isEmpty() && MainActivity.listHeader.isEmpty());
        assertFalse(MainActivity.showedSplash);
    }

    static String rowError(String json) {
        // The missing file only supplies an object with no rows; getRow is given its own array.
        Parser parser = new Parser(RuntimeEnvironment.getApplication(), "none.json");
        try {
            parser.getRow(0, new JSONArray(json));
            return null;
        } catch (JSONException e) {
            return e.getMessage();
        }
    }

    @Test
    public void parserRefusesBadRowsAndReadsMissingFileAsEmpty() throws Exception {
        assertEquals(0, new Parser(RuntimeEnvironment.getApplication(), "none.json").getCountRows());
        // A row without Text fails; an unknown Type fails because getRow turns valueOf's
        // IllegalArgumentException into a JSONException; a pay row with no Page passes.
        assertTrue(rowError("[{\"Type\":\"page\"}]") != null);
        assertTrue(rowError("[{\"Text\":\"a\",\"Type\":\"video\"}]") != null);
        assertEquals(null, rowError("[{\"Text\":\"a\",\"Type\":\"pay\"}]"));
    }
}

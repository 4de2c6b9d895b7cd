package ordu.ltms.kilik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the start and the tests: media info for the player, Play services on the
 * device, a launch as Android's launcher does it, and waiting for AsyncTask results.
 */
class Host {

    /** Also empties the app's static state, which outlives a test in Robolectric's sandbox. */
    static void prepare(boolean playServices) {
        MainActivity.listModel.clear();
        SDTCOActivity.listMenu.clear();
        SDTCOActivity.listHeader.clear();
        MainActivity.showedSplash = false;
        PageActivity.context = null;
        // Robolectric's MediaPlayer needs info for every data source; here each lasts 1000 ms with
        // no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // Without this package the app finds no Play services.
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        }
    }

    static ActivityController<MainActivity> launch() throws Exception {
        // MAIN with LAUNCHER is the intent the launcher sends.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup runs the activity through create, start, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The tables arrive from an AsyncTask, so wait until the list has its adapter.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) controller.get().findViewById(R.id.listView1)).getAdapter() != null;
            }
        });
        return controller;
    }

    /** Runs the main looper until done holds, for 10 seconds at most. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        // 1000 rounds of 10 ms make the 10 seconds; the sleep gives background threads time to
        // post their results.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so a condition that became true in the last round still passes.
        if (!done.call())
            throw new AssertionError("the main looper never got there");
    }
}

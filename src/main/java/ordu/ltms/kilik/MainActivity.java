/*
 * Loads the app's content from bundled JSON assets into static lists once, then shows it in a list
 * view with a menu and header and plays background music from the assets. Because listModel and
 * showedSplash are static, they outlive a single activity instance. On recreation, onCreate reuses
 * the rows already loaded and shows the splash only on the first create. On a fresh load, the
 * background DownloadTask must finish before the list, menu, header and music appear. Finishing
 * goes through an exit confirmation; its yes branch stops audio and clears the shared state so
 * that the next launch reloads everything.
 */
package ordu.ltms.kilik;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import co.ronash.pushe.Pushe;

import com.SDTCOStyle.Layers.Model;
import com.SDTCOStyle.Layers.Parser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MainActivity extends SDTCOActivity {

    /**
     * Set to the newest instance in onCreate and read by checkPlayServices, which onStart calls
     * only after onCreate has run.
     */
    public static Context context = null;
    /**
     * Filled by DownloadTask. While it holds rows, onCreate binds them directly instead of parsing
     * again, and only the confirmed exit empties it.
     */
    public static List<Model> listModel = new ArrayList<>();
    /**
     * Reassigned for each of the three assets in doInBackground, so after the task it holds the
     * title parser.
     */
    public static Parser parser;//برای جدول داده ها
    public static boolean showedSplash = false;
    /**
     * Single shared player: Play replaces it, while StopPlayer only stops it without releasing it.
     */
    static MediaPlayer player = null;

    public static void StopPlayer() {
        if (player != null && player.isPlaying())
            player.stop();
    }

    public static boolean IsPlayingPlayer() {
        return player != null && player.isPlaying();
    }

    /**
     * Limits the missing-services toast to once per activity instance.
     */
    public boolean showErrorGooglePlay = false;

    /**
     * Returns false only when the services package is not installed. An installed package whose
     * status is not SUCCESS still returns true; a user-recoverable status is only logged.
     */
    private boolean checkPlayServices() {
        boolean isGooglePlayOk = true;
        if (!isAppInstalled(context, "com.google.android.gms")) {
            if (!showErrorGooglePlay) {
                Config.showToastDefault(context, "گوگل پلی سرویس نصب نیست.");
                showErrorGooglePlay = true;
            }
            isGooglePlayOk = false;
        } else {
            int status = GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(this);
            if (status != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                    Log.e("JoApp Err:", GooglePlayServicesUtil.getErrorString(status));
                }
            }
        }

        return isGooglePlayOk;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed;
        try {
            // getApplicationInfo throws NameNotFoundException for an absent package, which is
            // turned into false.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    @Override
    protected void onStart() {
        // Push is initialized only when the check passes and Extensions enables it. Any exception
        // is printed, so start still reaches super.onStart.
        if (checkPlayServices()) {
            try {
                if (Extensions.UsingPushNotification())
                    Pushe.initialize(this, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SetLayout(R.layout.activity_main);
        super.onCreate(savedInstanceState, true);
        context = this;
        // The static flag survives rotation, so the splash shows once per run until a confirmed
        // exit resets it.
        if (!showedSplash) {
            showedSplash = true;
            Config.Splash(context);
        }
        setTitle(getTitleSDTCO());
        // An empty list means nothing is loaded yet, so parsing runs off the main thread.
        // Otherwise rows already loaded, for example after a rotation, are bound at once. This
        // branch does not call Play, so music starts only after a fresh load.
        if (listModel.size() == 0) {
            DownloadTask downloadTask = new DownloadTask();
            // executeParallel runs the task on the thread-pool executor rather than the serial
            // one.
            AsyncTaskCompat.executeParallel(downloadTask);
        } else {
            RowAdapter rowAddAdapter = new RowAdapter(this, Config.getUnHides(listModel), "");
            ListView listView = findViewById(R.id.listView1);
            listView.setAdapter(rowAddAdapter);
            SetMenu();
            SetHeader();
            Config.startSplash(this);
        }
    }

    /**
     * A completion listener restarts playback through a new player when repeat is on, so each loop
     * creates a new MediaPlayer and releases the one it replaces. If the asset cannot be opened,
     * player ends up null.
     */
    void Play() {
        if (player != null)
            player.release();
        player = new MediaPlayer();
        player.setLooping(Extensions.MusicRepeat());
        try {
            // The file name comes from Extensions.Music under the medias folder. openFd throws
            // IOException if the file is absent, which the catch below handles.
            AssetFileDescriptor afd = getAssets().openFd("medias/" + Extensions.Music());
            // The player created above is released here, and the new one gets no setLooping call;
            // repeat is handled by the completion listener instead.
            player.release();
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (Extensions.MusicRepeat())
                        Play();
                    else
                        StopPlayer();
                }
            });
            // The offset and length limit playback to this asset's slice of the package file. Once
            // the source is set, the descriptor is closed.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.prepare();
            player.start();
        } catch (IOException e) {
            // player is whichever instance exists when the exception is thrown. It is released and
            // nulled, so IsPlayingPlayer reports false.
            player.release();
            player = null;
        }
    }

    /**
     * Parses three asset files in order: data rows into listModel, menu rows into the inherited
     * listMenu, and title rows into the inherited listHeader.
     */
    private class DownloadTask extends AsyncTask<String, Void, Object> {
        @Override
        protected Object doInBackground(String... arg0) {
            // Only listModel is cleared here; listMenu and listHeader are emptied by the confirmed
            // exit.
            listModel.clear();
            parser = new Parser(MainActivity.this, "datas/data.json");
            for (int i = 0; i < parser.getCountRows(); i++)
                try {
                    // A row that fails to parse is skipped, so listModel can hold fewer rows than
                    // the file.
                    listModel.add(parser.getRow(i, null));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            parser = new Parser(MainActivity.this, "menu/menu.json");
            for (int i = 0; i < parser.getCountRows(); i++) {
                try {
                    listMenu.add(parser.getRow(i, null));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            parser = new Parser(MainActivity.this, "title/title.json");
            // Right-to-left layouts add rows from index 0 upward; otherwise rows are added from
            // the last index down, reversing the header. With three rows, RTL adds 0, 1, 2 and LTR
            // adds 2, 1, 0.
            for (int i = (Config.DirRTL() ? 0 : (parser.getCountRows() - 1)); Config.DirRTL() ? (i < parser.getCountRows()) : i >= 0; i = i + (Config.DirRTL() ? 1 : -1)) {
                try {
                    listHeader.add(parser.getRow(i, null));
                } catch (JSONException e) {
                    // A failed header row becomes an empty html Model, so listHeader keeps one
                    // entry per row, unlike listModel.
                    Model m = new Model("", false, "", Model.eventType.html, null);
                    listHeader.add(m);
                }
            }

            return null;
        }

        /**
         * Runs on the main thread after parsing. Only rows that Config.getUnHides keeps are shown,
         * as in the else branch of onCreate.
         */
        protected void onPostExecute(Object res) {
            RowAdapter rowAddAdapter = new RowAdapter(MainActivity.this, Config.getUnHides(listModel), "");
            ListView listView = findViewById(R.id.listView1);
            listView.setAdapter(rowAddAdapter);
            // Music is started from here only, once the first load has completed.
            Play();
            SetMenu();
            SetHeader();
            Config.startSplash(MainActivity.this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void finish() {
        // Any finish call only shows the confirmation; the real finish happens in onYes through
        // finishOK.
        View.OnClickListener onYes = new View.OnClickListener() {
            @Override
            public void onClick(View arg) {
                StopPlayer();
                // Clearing the static lists and resetting showedSplash makes the next onCreate
                // parse the assets again and show the splash.
                listModel.clear();
                listMenu.clear();
                listHeader.clear();
                // mediaPlayer is an inherited player, separate from the static one stopped above.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                showedSplash = false;
                finishOK();
            }
        };
        Extensions.ConfirmExit(this, this, onYes);

    }

    /**
     * Calls the framework finish directly, skipping the confirmation added by the override.
     */
    public void finishOK() {
        super.finish();
    }
}

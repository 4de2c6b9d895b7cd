/*
 * Static helpers shared by the screens; the class is never instantiated. Splash and startSplash
 * share the static splash field and must run in that order: Splash stores and shows the dialog,
 * and startSplash only schedules the dismissal of whatever dialog is stored and still showing.
 * Bookmarks live in the "bookmarks" preferences, keyed by a row's Text, and the purchase flag
 * lives in "pay" under "payOK".
 */
package ordu.ltms.kilik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.SDTCOStyle.Layers.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers of the app's screens: toasts, the splash, questions, permissions and the values
 * kept in SharedPreferences (bookmarks and the purchase).
 */
public class Config {

    /**
     * Holds the dialog from the latest Splash call. It is null until Splash first runs, and each
     * later call replaces it.
     */
    static Dialog splash;

    public static void showToastDefault(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a full-screen dialog with the app name until startSplash closes it.
     */
    public static void Splash(Context context) {
        TextView name = new TextView(context);
        name.setText(R.string.app_name);
        name.setTextSize(32);
        name.setGravity(Gravity.CENTER);
        splash = new Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        splash.setContentView(name);
        // The dialog is not cancelable, so the back key cannot close it; only the delayed
        // dismissal from startSplash does.
        splash.setCancelable(false);
        splash.show();
    }

    /**
     * Closes a showing splash two seconds later.
     */
    public static void startSplash(Activity activity) {
        // Copied into a final local so that the posted runnable closes this dialog, even if
        // another Splash call replaces the field within the two seconds.
        final Dialog showing = splash;
        // Nothing is posted when Splash never ran or when its dialog is already gone.
        if (showing == null || !showing.isShowing())
            return;
        // Posted to the main looper so the dismissal runs on the UI thread; the tests reach it by
        // idling that looper for two seconds.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                showing.dismiss();
            }
        }, 2000);
    }

    /**
     * With a Persian ("fa") default locale this gives true, and with US English it gives false;
     * the order of the main screen's header follows it.
     */
    public static boolean DirRTL() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Builds a new list of the rows whose Hide is false, keeping their order and leaving the input
     * list as it is.
     */
    public static List<Model> getUnHides(List<Model> list) {
        List<Model> unHides = new ArrayList<>();
        for (Model m : list)
            if (!m.Hide)
                unHides.add(m);
        return unHides;
    }

    static SharedPreferences bookmarks(Context context) {
        return context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
    }

    /**
     * Only the presence of the Text key counts, so rows that share the same Text also share one
     * bookmark.
     */
    public static boolean CheckExistBookmark(Context context, Model m) {
        return bookmarks(context).contains(m.Text);
    }

    public static void setBookmark(Context context, Model m, boolean bookmarked) {
        // Unchecking removes the key instead of storing false, which keeps the presence test in
        // CheckExistBookmark correct.
        if (bookmarked)
            bookmarks(context).edit().putBoolean(m.Text, true).apply();
        else
            bookmarks(context).edit().remove(m.Text).apply();
    }

    public static boolean isPermission(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void RequestPermission(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static void startAddGoogleAccountIntent(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
        activity.startActivity(intent);
    }

    /**
     * Asks a question with one button per pair, in order. A button closes the dialog, then runs its
     * listener when there is one.
     */
    public static void showQuest(String title, String message, Activity activity, List<Pair<String, View.OnClickListener>> buttons) {
        LinearLayout row = new LinearLayout(activity);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(row)
                .create();
        for (final Pair<String, View.OnClickListener> pair : buttons) {
            Button button = new Button(activity);
            button.setText(pair.first);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first means that a listener which finishes the activity or opens
                    // another dialog runs after this one has closed.
                    dialog.dismiss();
                    if (pair.second != null)
                        pair.second.onClick(v);
                }
            });
            // Zero width with weight 1 splits the row equally, so two buttons each get half.
            row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        dialog.show();
    }

    public static void setPayOK(Context context) {
        // Nothing here clears this flag once it is set.
        context.getSharedPreferences("pay", Context.MODE_PRIVATE).edit().putBoolean("payOK", true).apply();
    }
}

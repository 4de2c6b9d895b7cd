// Stand-in for the Pushe push notification service, which cannot be had here: it only logs that push
// started.
package co.ronash.pushe;

import android.content.Context;
import android.util.Log;

public final class Pushe {

    /**
     * Only logs and ignores showDialog, unlike Pushe, which registers for push.
     */
    public static void initialize(Context context, boolean showDialog) {
        Log.i("Pushe", "push started for " + context.getPackageName());
    }
}

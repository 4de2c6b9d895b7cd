package ordu.ltms.kilik;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings.
 */
public class Extensions {

    /** The SKU of the app at HamrahPay. */
    public static String PayName = "ordu.ltms.kilik";
    public static String PayMessage = "با خرید برنامه همه درس‌ها برای شما باز می‌شود.";
    /** "device_verification" or "email_verification". */
    static String Verification = "device_verification";

    public static String getVerification() {
        return Verification;
    }

    public static boolean UsingPushNotification() {
        return true;
    }

    public static String Music() {
        return "music.mp3";
    }

    public static boolean MusicRepeat() {
        return true;
    }

    /**
     * Asks whether to leave the app: yes runs onYes, no only closes the question.
     */
    public static void ConfirmExit(Context context, Activity activity, View.OnClickListener onYes) {
        // List order is button order, so yes comes before no.
        List<Pair<String, View.OnClickListener>> Btns = new ArrayList<>();
        // The yes button runs onYes after Config.showQuest has closed the dialog.
        Btns.add(new Pair<String, View.OnClickListener>("بله", onYes));
        Btns.add(new Pair<String, View.OnClickListener>("خیر", null));
        Config.showQuest("خروج", "آیا از برنامه خارج می‌شوید؟", activity, Btns);
    }
}

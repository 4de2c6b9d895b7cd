/*
 * Opens the payment page in a WebView and, on finish, passes the same PayCode back for
 * verification.
 */
package ordu.ltms.kilik;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.GalbeLix.HamrahPay;

/**
 * Shows HamrahPay's payment page for the PayCode extra. Leaving it has payActivity verify that code.
 */
public class PayActivityHamrahPay extends Activity {

    /**
     * Must be set before this activity finishes, since finish calls it.
     */
    static PayActivity payActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The address is built from HamrahPay.ROOT, so tests can point it at a local server.
        webView.loadUrl(HamrahPay.ROOT + "cart/app/pay_v2/" + getIntent().getStringExtra("PayCode"));
    }

    @Override
    public void finish() {
        super.finish();
        payActivity.verify(getIntent().getStringExtra("PayCode"), false);
    }
}

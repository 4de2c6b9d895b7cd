/*
 * Runs an in-app purchase through the HamrahPay library in a title-less activity. The pay button
 * calls pay, which checks the network and two permissions and then picks the email or device flow;
 * both flows build the hamrahPay field and call start. A StartPay result of 0 hands the code to
 * PayActivityHamrahPay, and a result of 1 marks an earlier purchase and goes to verify. A
 * successful verify reaches updateUi, which records the purchase through Config.setPayOK. The
 * hamrahPay field is shared by start, retry_pay and verify, and waiting shows or hides the shared
 * progress dialog around each request.
 */
package ordu.ltms.kilik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.GalbeLix.HamrahPay;
import com.GalbeLix.HamrahPayEvent;

import java.util.ArrayList;
import java.util.List;

public class PayActivity extends Activity {

    static final int RC_REQUEST = 10001;

    boolean mIsPremium = false;
    HamrahPay hamrahPay;
    ProgressDialog progressDialog;
    Button btn_start;
    View.OnClickListener payEvent = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            pay();
        }
    };
    View.OnClickListener close = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));

        //Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pay);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Without a network the activity closes right away, and the pay button is never wired.
        if (!HamrahPay.isNetworkAvailable(this)) {
            Config.showToastDefault(this, "اینترنت متصل نیست");
            finish();
        } else {
            btn_start = findViewById(R.id.pay_loading);
            TextView txt = findViewById(R.id.PayMessage);
            txt.setText(Extensions.PayMessage);

            btn_start.setOnClickListener(payEvent);
        }
    }

    /**
     * true creates a new non-cancelable dialog with a bare spinner as its content and keeps it in
     * progressDialog; false dismisses whichever dialog that field holds.
     */
    protected void waiting(boolean b) {
        if (b) {
            progressDialog = ProgressDialog.show(this, null, null, false, true);
            ProgressBar progressBar = new ProgressBar(this);
            progressDialog.setContentView(progressBar);
            progressDialog.setCancelable(false);
        } else {
            if (progressDialog != null)
                progressDialog.dismiss();

        }

    }

    /**
     * Checks run in order: network, then both permissions, then the verification mode. A missing
     * permission only requests them with code 123, and onRequestPermissionsResult calls pay again
     * once they are granted.
     */
    protected void pay() {
        if (!HamrahPay.isNetworkAvailable(getBaseContext())) {
            showToast("دستگاه شما به اینترنت متصل نمیباشد . لطفا از صحت اتصال به اینترنت اطمینان حاصل فرمایید.");
        } else if (!Config.isPermission(this, android.Manifest.permission.GET_ACCOUNTS) ||
                !Config.isPermission(this, android.Manifest.permission.READ_PHONE_STATE)) {
            Config.RequestPermission(this, new String[]{android.Manifest.permission.GET_ACCOUNTS, android.Manifest.permission.READ_PHONE_STATE}, 123);
        } else if (Extensions.getVerification().equals("email_verification"))
            email_pay();
        else
            device_pay();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 123: {
                try {
                    // Only the first grant result is read, so both permissions are also checked
                    // directly before paying again.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && Config.isPermission(this, android.Manifest.permission.GET_ACCOUNTS)
                            && Config.isPermission(this, android.Manifest.permission.READ_PHONE_STATE)) {
                        pay();
                    } else {
                        showToast("دسترسی های لازم برای پرداخت در تنظیمات فعال نشد.");
                    }
                } catch (Exception ex) {

                }
                return;
            }
        }
    }

    private void device_pay() {
        List<String> Emails = HamrahPay.getPrimaryEmailAddress(this);
        // With no account on the device, the device flow pays with a null email.
        String email = (Emails.size() == 0) ? null : Emails.get(0);
        hamrahPay = new HamrahPay(this, Extensions.PayName, email);
        start();

    }

    private void email_pay() {
        List<String> Emails = HamrahPay.getPrimaryEmailAddress(this);
        // With no email the question leads to adding an account. Otherwise the add-account entry is
        // appended as the last choice.
        if (Emails.size() == 0) {
            List<Pair<String, View.OnClickListener>> Btns = new ArrayList<>();
            Btns.add(new Pair<String, View.OnClickListener>("ورود", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Config.startAddGoogleAccountIntent(PayActivity.this);
                }
            }));
            Config.showQuest("ورود", "هیچ ایمیلی در اندروید شما ثبت نشده است\nابتدا با یک ایمیل معتبر در اندروید وارد شوید.", this, Btns);
        } else {
            // The extra entry is last, so index size - 1 means add an account. With two emails the
            // list has three items: 0 or 1 pays with that email, and 2 opens the add-account
            // screen.
            Emails.add("+ ایمیل جدید");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("انتخاب ایمیل");
            String[] name = Emails.toArray(new String[0]);
            builder.setItems(name, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == Emails.size() - 1) {
                        Config.startAddGoogleAccountIntent(PayActivity.this);
                        dialog.dismiss();
                    } else {
                        // Each choice builds a new HamrahPay for the chosen email before starting,
                        // replacing any earlier one.
                        hamrahPay = new HamrahPay(PayActivity.this, Extensions.PayName, Emails.get(which));
                        start();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * oldPay is checked first: an earlier purchase is recorded, announced in a toast, and the
     * activity closes. A new success is recorded and swaps the pay button for a close button.
     * Otherwise res is shown in the label.
     */
    public void updateUi(boolean isOK, boolean oldPay, String res) {
        TextView txt = findViewById(R.id.pay_lable);
        String message = "خرید موفق";
        if (oldPay) {
            Config.setPayOK(this);
            message += "\nبرنامه فعال گردید\n(خرید قبلی بدون دریافت وجه)";
            showToast(message);
            finish();
        } else if (isOK) {
            Config.setPayOK(this);
            txt.setText(message);
            Button btn_start = findViewById(R.id.pay_loading);
            Button btn_close = findViewById(R.id.pay_close);
            btn_start.setVisibility(View.GONE);
            btn_close.setVisibility(View.VISIBLE);
            btn_close.setOnClickListener(close);

        } else {
            txt.setText(res);
        }
    }

    void showToast(String message) {
        Config.showToastDefault(this, message);
    }

    /**
     * Results from StartPay: a negative code goes to onError, 0 opens the confirmation activity
     * with the returned code, and 1 verifies it as an earlier purchase; other codes do nothing.
     */
    protected void start() {
        hamrahPay.StartPay(new HamrahPayEvent() {

            @Override
            public void onStart() {
                waiting(true);
            }

            @Override
            public void onFinish(Pair<Integer, String> res) {
                waiting(false);
                // For a negative code, onError runs directly and the chain below then matches
                // neither 0 nor 1.
                if (res.first < 0)
                    onError(res);
                if (res.first == 0)
                    runPayActivity(res.second, false);
                else
                    // پرداخت ها قبلی تائید شده
                    if (res.first == 1)
                        verify(res.second, true);
            }

            @Override
            public void onError(Pair<Integer, String> Err) {
                // Code -3 triggers a single retry with an empty email. The progress dialog is closed
                // first because the retry shows its own.
                waiting(false);
                if (Err.first == -3) {
                    retry_pay();

                } else {
                    showToast(Err.first + " : " + Err.second);
                }
            }
        });
    }

    /**
     * Retries the payment once, through hamrahPay so that verify uses the retry. Its errors are only
     * shown and do not retry again.
     */
    private void retry_pay() {
        hamrahPay = new HamrahPay(this, Extensions.PayName, "");
        hamrahPay.StartPay(new HamrahPayEvent() {

            @Override
            public void onStart() {
                waiting(true);
            }

            @Override
            public void onFinish(Pair<Integer, String> res) {
                waiting(false);
                if (res.first < 0)
                    onError(res);
                if (res.first == 0)
                    runPayActivity(res.second, false);
                else
                    // پرداخت ها قبلی تائید شده
                    if (res.first == 1)
                        verify(res.second, true);
            }

            @Override
            public void onError(Pair<Integer, String> Err) {
                waiting(false);
                showToast(Err.first + " : " + Err.second);
            }
        });
    }

    /**
     * اگر این متد کامل اجرا شود پرداخت تائيد مي شود و كاربران ميتواند از منابع پرداختی استفاده نمایند
     *
     * @param payCode
     * @param isOld        اگر کاربر پرداخت قبلی کرده باشد این کد مربوط به حساب می شود و تنها قابلیت استفاده برنامه برای او صادر می شود
     */
    public void verify(final String payCode, final boolean isOld) {
        // Uses the last hamrahPay: the one from start(), or the one from retry_pay.
        hamrahPay.VerifyRequest(payCode, new HamrahPayEvent() {

            @Override
            public void onStart() {
                waiting(true);
            }

            @Override
            public void onFinish(Pair<Integer, String> res) {
                waiting(false);
                // A negative result goes to onError, and 0 ends in updateUi with isOK true, so
                // isOld alone picks between the two success paths. Other codes leave the screen
                // unchanged.
                if (res.first < 0)
                    onError(res);
                else if (res.first == 0)
                    updateUi(true, isOld, "");
            }

            @Override
            public void onError(Pair<Integer, String> Err) {
                waiting(false);
                showToast(Err.first + " : " + Err.second);
                // Code -5 under email verification restarts pay, which reopens the email choice.
                if (Err.first == -5 && Extensions.getVerification().equals("email_verification"))
                    pay();
            }
        });
    }

    /**
     * All shown callers pass false. That path stores this activity in
     * PayActivityHamrahPay.payActivity and hands that activity the code and sku. true instead asks
     * whether to retry, and the retry calls start with the current hamrahPay.
     */
    protected void runPayActivity(String code, boolean ShowConfirm) {
        if (!ShowConfirm) {
            PayActivityHamrahPay.payActivity = PayActivity.this;
            Intent i = new Intent(PayActivity.this, PayActivityHamrahPay.class);
            i.putExtra("PayCode", code);
            i.putExtra("Sku", Extensions.PayName);
            startActivity(i);
        } else {
            List<Pair<String, View.OnClickListener>> Btns = new ArrayList<>();
            View.OnClickListener btn1 = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    start();
                }
            };
            Btns.add(new Pair<String, View.OnClickListener>("تلاش مجدد", btn1));
            Btns.add(new Pair<String, View.OnClickListener>("لغو", null));

            Config.showQuest("پرداخت", "پرداخت با خطا مواجه است آیا مجددا تلاش میکنید؟", this, Btns);
        }
    }
}

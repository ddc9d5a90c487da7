/*
 * Sells one activation product through the IranApps in-app billing service and then registers the
 * purchase with the app's server to get an activation code. onCreate checks that the store is
 * installed and binds to its billing service. The pay button runs gotoPay, then buy, which opens
 * the store's purchase screen. onActivityResult reads the result and passes the purchase to
 * setBuy, which consumes it, records progress in Settings and sends it to the server. Settings
 * flags persist between launches, so an unfinished registration is detected and reported the next
 * time onCreate runs.
 */
package ir.norbevik.tamasgoo2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import ir.norbevik.tamasgoo2.R;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.RequestCenter;
import ir.norbevik.tamasgoo2.tools.Settings;
import ir.tgbs.iranapps.billing.IranAppsIabService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IranAppsPayActivity extends Activity implements View.OnClickListener {


    private Button pay_btn;
    private ImageView close_btn;
    private ProgressDialog dialog;

    boolean mIsPremium = false;

    /**
     * Product id passed to getBuyIntent.
     */
    static final String SKU_PREMIUM = "tamasgoo2";
    static final int RC_REQUEST = 1;
    static final String TAG = "test";
    private TextView info;
    private boolean startSetupIsSuccess;
    /**
     * Store name used in the title, button and messages; the package name decides whether the
     * store is installed, and the site is opened when it is not.
     */
    private String market_name = "ایران اپس";
    private String market_packagename = "ir.tgbs.android.iranapp";
    private String market_site = "http://iranapps.ir";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_pay);
        close_btn = (ImageView) findViewById(R.id.close_btn);
        pay_btn = (Button) findViewById(R.id.pay_btn);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("خرید کد فعال سازی از " + market_name);
        pay_btn.setText("خرید از فروشگاه " + market_name);

        // When the store is missing, only the download dialog runs: no click listeners are set and
        // the service is never bound, so mService stays null.
        if (!DataHolder.isPackageInstalled(market_packagename)) {
            new AlertDialog.Builder(this)
                    .setTitle("خطا")
                    .setMessage("برای پرداخت لازم است آخرین نسخه فروشگاه " + market_name + " را نصب نمایید.")
                    .setPositiveButton("دریافت فروشگاه "+market_name, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse(market_site));
                            finish();
                            // finish only marks the activity to close, so the browser still
                            // starts.
                            startActivity(intent);
                        }
                    })

                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {


            info = (TextView) findViewById(R.id.info);
            Intent myIntent = getIntent();
            Bundle bundle = myIntent.getExtras();
            // Launching with an "active_code" extra shows that code at once and hides the pay
            // button.
            if (bundle != null) {
                if (bundle.containsKey("active_code")) {
                    String active_code = bundle.getString("active_code");
                    show_info(active_code);

                }
            }

            // setBuy writes buy_from_market before consuming and sets buy_consumed only after
            // consumePurchase returns 0, so this pair means the purchase was paid but never
            // consumed or sent to the server; pressing pay again repeats the flow.
            if (Settings.getString("buy_from_market","").equals("ok")&&!Settings.getBoolean("buy_consumed",false)) {
                info.setText("شما یک پرداخت موفق برای خرید کدفعال سازی در فروشگاه " + market_name + " داشته اید اما این پرداخت به طور کامل  ثبت نشده است. برای ادامه روی دکمه زیر کلیک کنید. نگران نباشید هزینه ای از شما کسر نخواهد شد!");
            }

            close_btn.setOnClickListener(this);
            pay_btn.setOnClickListener(this);

            // The binding is asynchronous: mService stays null until onServiceConnected runs, and
            // it is cleared again on disconnect.
            mServiceConn = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    mService = IranAppsIabService.Stub.asInterface(service);
                }
            };

            // The action is the interface's full class name, and setPackage limits the binding to
            // the store app; BIND_AUTO_CREATE starts the service if needed.
            Intent serviceIntent =
                    new Intent(IranAppsIabService.class.getName());
            serviceIntent.setPackage("ir.tgbs.android.iranapp");
            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    protected void gotoPay() {
        // Checked first because the purchase must later reach the server to produce a code.
        if (!DataHolder.isConnected(this)) {
            show_alert("خطا در اینترنت", "اینترنت قطع است. برای پرداخت و فعال سازی به اینترنت نیاز است.",false);
            return;
        }

        try {
            // Billing API version 3 for "inapp" items; any result other than 0 shows a dialog that
            // closes the screen on OK.
            int response = mService.isBillingSupported(3, "ir.norbevik.tamasgoo2", "inapp");
            if (response!=0){
                new AlertDialog.Builder(this)
                        .setTitle("خطا")
                        .setMessage("نسخه پرداخت ایران اپس پشتیبانی نمی شود. لطفاً جدیدترین نسخه تماسگو را از فروشگاه ایران اپس دریافت و نصب نمایید.")
                        .setPositiveButton("خب", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }



            buy();

        }



    /**
     * Each call creates a new indeterminate dialog and replaces the field, so hide_loading affects
     * only the most recent one.
     */
    public void show_loading() {
        dialog = ProgressDialog.show(this,
                "",
                "لطفاً صبر کنید.", true);

    }


    public void hide_loading() {


        dialog.hide();

    }

    protected void buy() {


        show_loading();
        Bundle buyIntentBundle = null;
        try {
            // The Android id is passed as the developer payload. The returned BUY_INTENT is
            // launched with request code 1001, which onActivityResult matches; the three zeros are
            // the flag mask, flag values and extra flags. The loading dialog stays up until
            // onActivityResult or a catch block hides it.
            buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                     SKU_PREMIUM, "inapp", DataHolder.getAndroidId());

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1001, new Intent(),Integer.valueOf(0),
                    Integer.valueOf(0), Integer.valueOf(0));
        } catch (IntentSender.SendIntentException e) {
            hide_loading();
            e.printStackTrace();
        } catch (RemoteException e) {
            hide_loading();
            e.printStackTrace();
        }
    }

    /**
     * Stores the "show_info" flag, hides the pay button and shows the code in bold red as HTML.
     */
    private void show_info(String active_code) {
        Settings.setBoolean("show_info", true);
        pay_btn.setVisibility(View.GONE);
        info.setVisibility(View.VISIBLE);
        info.setText(Html.fromHtml("<b>خرید شما با موفقیت پایان یافت</b><br><br>" +


                "<b>کد فعال سازی شما:<font color='red'>" + active_code + "</font></b><br><br>"
                + "لطفاً کدفعال سازی را یادداشت نمایید. درصورتی که قصد فروش گوشی خود را داشته باشید و یا نسخه اندروید را آپدیت کنید، با استفاده از این کد می توانید مجدداً نرم افزار را فعال کنید و نیاز به خرید دوباره نیست."));

    }


    protected void setConsume() {

    }

    /**
     * The flags are written before consuming, so a failed consume leaves buy_from_market "ok" with
     * buy_consumed false, which onCreate reports. buy_state moves from "pending_server" to
     * "ok_server" only when the server succeeds, while "active" is set to true at once.
     */
    protected void setBuy(String jsondata, String purchaseToken) {

        Settings.setString("buy_from_market","ok");
        Settings.setString("buy_state", "pending_server");
        Settings.setBoolean("active",true);
        Settings.setLong("buy_pending_server_time", System.currentTimeMillis());
        int response = -1;
        try {
            // On a RemoteException the user is alerted and buy_consumed stays false. A nonzero
            // response returns silently, with no loading dialog shown.
            response = mService.consumePurchase(3,"ir.norbevik.tamasgoo2",purchaseToken);
        } catch (RemoteException e) {
            e.printStackTrace();
            show_alert("خطا","خرید ثبت نشد. مجددا امتحان نمایید",false);
            return;
        }
        if (response!=0){
            return;
        }
        show_loading();
        // Set only once the store has confirmed the consume, so the onCreate warning no longer
        // appears.
        Settings.setBoolean("buy_consumed",true);

        Settings.setString("purchase", jsondata);
        final RequestCenter req = new RequestCenter(this);

        // The raw purchase JSON is added to the general request parameters and sent to the
        // "set_buy" endpoint.
        HashMap<String, String> params = DataHolder.getGeneralParams();

        params.put("purchase", jsondata);
        req.send(params, "set_buy", new RequestCenter.onResult() {

            @Override
            public void response(String response, String solver_server) {
                final JSONObject result;
                try {
                    result = new JSONObject(response);

                    // On success the code is saved and shown; success false, or unreadable JSON,
                    // shows an alert whose OK closes the screen. Every path ends by hiding the
                    // loading dialog.
                    if (result.getBoolean("success")) {
                        Settings.setString("buy_state", "ok_server");
                        String active_code = result.getString("active_code");
                        Settings.setString("active_code",active_code);
                        show_info(active_code);


                    } else {
                        show_alert("خطا", "یک خطای نامعلوم رخ داده. لطفاً با پشتیبانی تماس بگیرید: info@support.example", true);
                    }


                } catch (JSONException e) {
                    show_alert("خطا", "یک خطای نا معلوم رخ داده. درصورت برطرف شدن مشکل کد فعال سازی برای شما ارسال می گردد.", true);
                }

                hide_loading();
            }

            @Override
            public void error(VolleyError error, int error_code) {

                // Error code 0 selects the connection-lost message and any other code selects the
                // server-unreachable message; both close the screen on OK.
                if (error_code == 0) {
                    show_alert("خطا", "متأسفانه در حین عملیات اینترنت قطع شد. لطفاً اتصال اینترنت خود را حفظ نمایید تا در دقایقی دیگر به طور خودکار نرم افزار  فعال و کد فعال سازی به شما ارسال گردد.", true);
                } else {
                    show_alert("خطا", "متأسفانه در حین عملیات فعال سازی ارتباط با سرور تماسگو قطع شد. به محض برقراری ارتباط کدفعال سازی برای شما ارسال می گردد.", true);
                }
                hide_loading();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 matches the code used in buy. A missing RESPONSE_CODE counts as 0, that is,
        // success.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            hide_loading();
            if (responseCode == 0) {
                JSONObject jo;
                try {
                    // If the purchase data fails to parse, the exception is swallowed and nothing
                    // is registered.
                    jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String purchaseToken = jo.getString("purchaseToken");
                    setBuy(purchaseData, purchaseToken);

                } catch (JSONException e) {
                }
            } else if (responseCode == 7) {
                // item already owned: register the existing purchase
                try {
                    // A null continuation token asks for the first page of owned items. Its first
                    // entry is treated as this purchase and goes through setBuy, so a response of
                    // 7 followed by getPurchases and list[0] yields a purchaseToken that is
                    // consumed and registered.
                    Bundle ownedItems = mService.getPurchases(3,
                            "ir.norbevik.tamasgoo2",  "inapp", null);
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    String myDataString = purchaseDataList.get(0);
                    JSONObject myData= new JSONObject(myDataString);
                    String purchaseToken = myData.getString("purchaseToken");
                    setBuy(myDataString, purchaseToken);

                } catch (RemoteException e) {
                    Log.d("test","error:"+e.toString());
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }



            } else if (responseCode == 9) {
                show_alert("خطا", "شما در فروشگاه ایران اپس لاگین نیستید. لطفا وارد فروشگاه شده و لاگین شوید و مجددا روی دکمه خرید کلیک کنید.",false);
            } else if (responseCode == 1) {
                toast("لغو عملیات توسط کاربر.");
            } else {
                show_alert("خطا", "کد خطا:" + responseCode + "\n" +
                        "لطفا مجددا تلاش نمایید و یا در صورت حل نشدن مشکل با info@support.example تماس بگیرید",false);
            }

        }
    }

    /**
     * The finish flag decides whether pressing OK also closes the activity.
     */
    public void show_alert(String title, String desc, final boolean finish) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(desc)
                .setPositiveButton("خُب", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (finish)
                            finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();


    }


    /**
     * Opens HelpActivity on the conditions page with its own caption.
     */
    public void launch_conditions() {


        Intent myIntent = new Intent(this, HelpActivity.class);
        myIntent.putExtra("file", "conditions.html");
        myIntent.putExtra("title", "شرایط استفاده از تماسگو");
        startActivity(myIntent);
    }


    public void toast(String text) {
        Toast.makeText(this, text,
                Toast.LENGTH_LONG).show();

    }

    @Override
    public void onClick(View v) {
        // The close button ends the activity; the pay button starts the purchase checks.
        switch (v.getId()) {
            case R.id.close_btn:
                finish();
                break;
            case R.id.pay_btn:
                gotoPay();
                break;
        }

    }

    /**
     * Set only while the billing service is connected. gotoPay, buy, setBuy and onActivityResult
     * call it directly.
     */
    IranAppsIabService mService;
    private ServiceConnection mServiceConn ;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only if a service was actually delivered through onServiceConnected.
        if (mService != null) {
            unbindService(mServiceConn);
        }
        // Cleared on every destroy, including after a registration that has not finished.
        Settings.setLong("buy_pending_server_time",0);

        if(dialog!=null)
        dialog.dismiss();
    }









}

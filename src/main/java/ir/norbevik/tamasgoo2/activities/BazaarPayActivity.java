/*
 * Sells one in-app product through the IabHelper billing helper and exchanges the finished
 * purchase for an activation code from the app server. onCreate binds the views and shows any code
 * passed in the extras, or a notice about an earlier unfinished purchase. It then starts the
 * helper's setup asynchronously. The pay button checks connectivity and calls buy(), which
 * launches the purchase flow, records progress in Settings, consumes the purchase and posts its
 * JSON to the server with RequestCenter under "set_buy". The purchase callback only fires because
 * onActivityResult forwards results to the helper, and onDestroy disposes the helper only after a
 * successful setup.
 */
package ir.norbevik.tamasgoo2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import util.IabHelper;
import util.IabResult;
import util.Purchase;

public class BazaarPayActivity extends Activity implements View.OnClickListener {

    private ImageView close_btn;
    private Button bazaar_btn;
    private TextView info;
    boolean mIsPremium = false;

    /**
     * Product id passed to launchPurchaseFlow and compared with the returned purchase's SKU; a
     * purchase whose SKU differs falls through buy's callback with no action.
     */
    static final String SKU_PREMIUM = "tamasgoo2";
    static final int RC_REQUEST = 1; // (arbitrary) request code for the purchase flow
    IabHelper mHelper;
    static final String TAG = "test";
    /**
     * Becomes true only inside the setup callback on success; onDestroy reads it to decide whether
     * dispose is called.
     */
    private boolean startSetupIsSuccess;
    /**
     * Single shared progress dialog; each show_loading call replaces this reference with a new
     * dialog.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, so this line stays
        // ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_pay);

        close_btn = (ImageView) findViewById(R.id.close_btn);
        bazaar_btn = (Button) findViewById(R.id.pay_btn);
        info = (TextView) findViewById(R.id.info);

        Intent myIntent = getIntent(); // gets the previously created intent
        Bundle bundle = myIntent.getExtras();
        // An "active_code" extra means a code already exists, so show_info replaces the pay button
        // with that code.
        if (bundle != null)
        {
            if(bundle.containsKey("active_code")){
                show_info(bundle.getString("active_code"));
            }
        }


        String t = Settings.getString("buy_from_market", "");
        // "buy_from_market" is set to "ok" as soon as a purchase succeeds, and "buy_consumed" only
        // after consumption succeeds, so this pair marks a paid but unconsumed purchase and the
        // text asks the user to tap the button again.
        if (t.equals("ok") && !Settings.getBoolean("buy_consumed", false)) {
            info.setText("شما یک پرداخت موفق برای خرید کدفعال سازی در بازار داشته اید اما این پرداخت به طور کامل  ثبت نشده است. برای ادامه روی دکمه زیر کلیک کنید. نگران نباشید هزینه ای از شما کسر نخواهد شد!");
        }

        close_btn.setOnClickListener(this);
        bazaar_btn.setOnClickListener(this);

        String base64EncodedPublicKey = "YOUR_BAZAAR_PUBLIC_KEY";

        if("kjknnbnmmmbnm".equals("sdfsdf"
                + " dfdfsdf")){

        }
        base64EncodedPublicKey=base64EncodedPublicKey+"";

        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // Reset before setup so that dispose in onDestroy is skipped unless the callback later
        // reports success.
        startSetupIsSuccess = false;
        try{
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        show_alert("خطا در اتصال به بازار","اشکال در اتصال به بازار رخ داده. لطفا در صورتی که بازار روی گوشی شما نصب نیست آن را نصب نمایید و یا اینکه نسخه بازار خود را ارتقاء دهید.",true);
                    }else {
                        startSetupIsSuccess = true;
                        Log.d(TAG, "اتصال به بازار با موفقیت انجام شد.");
                    }
                }
            });
        }catch (Exception e){
            // If startSetup throws, the helper is dropped to null and the alert closes the
            // activity when dismissed.
            show_alert("خطا در اتصال به بازار","اشکال در اتصال به بازار رخ داده. لطفا در صورتی که بازار روی گوشی شما نصب نیست آن را نصب نمایید و یا اینکه نسخه بازار خود را ارتقاء دهید. درصورتی که مشکل حل نشد یکبار دستگاه خود را ریست کنید.",true);
            mHelper = null;
            Log.e(TAG,"error:" + e.toString());
        }


    }

    protected void onResume(){
        super.onResume();
    }

    protected void gotoPay(){
        // Connectivity is checked before any billing call, because the server request after
        // consumption needs the network.
        if(!DataHolder.isConnected(this)){
            show_alert("خطا در اینترنت","اینترنت قطع است. برای پرداخت و فعال سازی به اینترنت نیاز است.",false);
        }else {
            buy();
        }
    }



    public void show_loading() {
        // Indeterminate dialog with no title; it is stored so that the callbacks and onDestroy can
        // close it.
        dialog = ProgressDialog.show(BazaarPayActivity.this, "", "لطفاً صبر کنید.", true);
    }

    public void hide_loading(){
        dialog.hide();
    }

    /**
     * Runs in three chained asynchronous steps: purchase flow, then consumption, then the server
     * request, each opening the loading dialog and closing it in its callback.
     */
    protected void buy(){

        show_loading();
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase){
                hide_loading();
                // Any failed result, whatever its cause, is reported to the user as a
                // cancellation, and no Settings are changed.
                if (result.isFailure()) {
                    // Handle error


                    toast("فرایند خرید توسط شما لغو شد");


                    return;
                }
                else if (purchase.getSku().equals(SKU_PREMIUM)) {
                    // Purchase state is saved before consumption, so a crash or failed consume
                    // later still leaves "buy_from_market" as "ok" for the notice in onCreate.
                    Settings.setString("buy_from_market","ok");
                    Settings.setString("buy_state","pending_server");

                    Settings.setBoolean("active", true);

                    // Timestamp of when the server step became pending; onDestroy resets it to 0.
                    Settings.setLong("buy_pending_server_time",System.currentTimeMillis());

                    show_loading();
                    mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            hide_loading();
                            // On a failed consume the callback returns silently, leaving
                            // "buy_consumed" false so the unfinished-purchase notice shows on the
                            // next launch.
                            if (!result.isSuccess()) {
                                return;
                            }
                            else  {

                                show_loading();


                                Settings.setBoolean("buy_consumed",true);
                                // The purchase JSON is stored before the server call so it remains
                                // available if the request fails.
                                Settings.setString("purchase",purchase.getOriginalJson() );

                                RequestCenter req = new RequestCenter(BazaarPayActivity.this);
                                HashMap<String, String > params = DataHolder.getGeneralParams();
                                // Request body is the general parameters from DataHolder plus the
                                // raw purchase JSON.
                                params.put("purchase", purchase.getOriginalJson());

                                req.send(params, "set_buy", new RequestCenter.onResult() {
                                    @Override
                                    public void response(String response,String solver_server) {

                                        try{
                                            JSONObject result = new JSONObject(response);
                                            // Only a true "success" moves the state to "ok_server"
                                            // and saves and shows the returned code; false shows
                                            // an alert that closes the activity.
                                            if(result.getBoolean("success")){
                                                Settings.setString("buy_state","ok_server");

                                                String active_code = result.getString("active_code");
                                                Settings.setString("active_code",active_code);

                                                show_info(active_code);

                                            }else{
                                                show_alert("خطا","یک خطای نامعلوم رخ داده. لطفاً با پشتیبانی تماس بگیرید: support@app.example",true);

                                            }
                                        }catch (JSONException e){
                                            // Also reached when "success" or "active_code" is
                                            // missing, since getBoolean and getString throw
                                            // JSONException for absent keys.
                                            show_alert("خطا","یک خطای نا معلوم رخ داده. درصورت برطرف شدن مشکل کد فعال سازی برای شما ارسال می گردد.",true);
                                        }
                                        hide_loading();

                                    }

                                    @Override
                                    public void error(VolleyError error,int error_code) {

                                        // Error code 0 is treated as a lost internet connection
                                        // and any other code as a server failure; both alerts
                                        // close the activity.
                                        if(error_code == 0) {
                                            show_alert("خطا","متأسفانه در حین عملیات اینترنت قطع شد. لطفاً اتصال اینترنت خود را حفظ نمایید تا در دقایقی دیگر به طور خودکار نرم افزار  فعال و کد فعال سازی به شما ارسال گردد.",true);

                                        }else{
                                            show_alert("خطا","متأسفانه در حین عملیات فعال سازی ارتباط با سرور تماسگو قطع شد. به محض برقراری ارتباط کدفعال سازی برای شما ارسال می گردد.",true);

                                        }
                                        hide_loading();
                                    }
                                });

                            }
                        }
                    });


                }


            }
        };

        // The purchase result comes back through onActivityResult under RC_REQUEST, and the helper
        // then calls mPurchaseFinishedListener; "payload-string" is sent as a fixed developer
        // payload.
        mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST,
                mPurchaseFinishedListener, "payload-string");
    }

    private void show_info(String active_code){
        // Also records that the code was shown, then swaps the pay button for the info text with
        // the code in bold red.
        Settings.setBoolean("show_info", true);

        bazaar_btn.setVisibility(View.GONE);
        info.setVisibility(View.VISIBLE);
        info.setText(Html.fromHtml("<b>خرید شما با موفقیت پایان یافت</b><br><br><b>کد فعال سازی شما:<font color='red'>"+active_code+"</font></b><br><br>لطفاً کدفعال سازی را یادداشت نمایید. درصورتی که قصد فروش گوشی خود را داشته باشید و یا نسخه اندروید را آپدیت کنید، با استفاده از این کد می توانید مجدداً نرم افزار را فعال کنید و نیاز به خرید دوباره نیست."));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * When finish is true, tapping the dialog's single button also closes the activity; otherwise
     * only the dialog closes.
     */
    public void show_alert(String title, String desc, final boolean finish){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(desc)
                .setPositiveButton("خُب", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(finish) {
                            finish();
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Opens HelpActivity with the page file name and title passed as extras.
     */
    public void launch_conditions(){
        Intent myIntent = new Intent(this, HelpActivity.class);
        myIntent.putExtra("file", "conditions.html");
        myIntent.putExtra("title", "شرایط استفاده از تماسگو");
        startActivity(myIntent);
    }

    public void toast(String text) {

        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
    @Override
    public void onClick(View v) {

        int id = v.getId();
        // The two id checks are independent; a view matches at most one id.
        if (id == R.id.close_btn) {
            finish();
        }
        if (id == R.id.pay_btn) {
            gotoPay();
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // very important:
        if (mHelper != null && startSetupIsSuccess){
            mHelper.dispose();
        }


        mHelper = null;

        // The pending-server timestamp is cleared every time the activity is destroyed, whether or
        // not a purchase took place.
        Settings.setLong("buy_pending_server_time",0);
        if(dialog != null){
            // Dismissing here keeps a dialog that is still showing from outliving the destroyed
            // activity's window.
            dialog.dismiss();
        }

    }
}

/*
 * Runs the registration form: it fills name, last name, mobile and email from Settings, checks
 * them when submit is pressed, asks for confirmation, then saves them locally and posts them under
 * "reg_user" through RequestCenter. The JSON reply decides the outcome. On success with an active
 * account it stores the activation state and closes after an alert. On success with an inactive
 * account it moves to PayActivity, first asking when the screen was opened as free. The dialog
 * field is shared by show_loading, hide_loading and onDestroy, and is_free is fixed from the
 * launching intent.
 */
package ir.norbevik.tamasgoo2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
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

public class RegisterActivity extends Activity implements View.OnClickListener {

    private ImageView close_btn;
    private Button cancel;
    private Button submit;

    private TextView name;
    private TextView lastname;
    private TextView mobile;
    private TextView email;

    private CheckBox tick_accept;
    private TextView conditions_text;

    /**
     * Set by show_loading and dismissed by hide_loading or onDestroy; hide_loading expects
     * show_loading to have run first, since it dismisses without a null check.
     */
    private ProgressDialog dialog;

    /**
     * Becomes true when the launching intent carries a "free" extra, whatever its value. It is
     * sent to the server and changes the inactive-account branch of the reply handling.
     */
    private boolean is_free=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        if(getIntent().hasExtra("free"))is_free=true;

        close_btn = (ImageView) findViewById(R.id.close_btn);
        cancel = (Button) findViewById(R.id.cancel);
        submit = (Button) findViewById(R.id.submit);


        close_btn.setOnClickListener(this);
        cancel.setOnClickListener(this);
        submit.setOnClickListener(this);


        TextView mobile_label=(TextView)findViewById(R.id.mobile_label);
        mobile_label.setText(Html.fromHtml("موبایل<font color='#666666'><small><small>(مانند: 09121345678)</small></small></font>"));

        conditions_text=(TextView)findViewById(R.id.conditions_text);
        conditions_text.setOnClickListener(this);

        name =(TextView)findViewById(R.id.name);
        lastname =(TextView)findViewById(R.id.lastname);
        mobile =(TextView)findViewById(R.id.mobile);
        email =(TextView)findViewById(R.id.email);

        tick_accept=(CheckBox)findViewById(R.id.tick_accept);


        // Empty string is the fallback, so a first visit shows blank fields, and values saved by
        // an earlier confirmed submit reappear.
        name.setText(Settings.getString("name", ""));
        lastname.setText(Settings.getString("lastname", ""));
        mobile.setText(Settings.getString("mobile", ""));
        email.setText(Settings.getString("email", ""));

    }

    /**
     * Only the first failing check is reported and focused. For example, a filled name with an
     * empty last name flags the last name, and the mobile and email are not looked at.
     */
    public void submit()
    {
        final String name_txt =name.getText().toString();
        final String lastname_txt =lastname.getText().toString();
        final String mobile_txt =mobile.getText().toString();
        final String email_txt =email.getText().toString();


        // Only an exactly empty string fails here; text made only of spaces passes as filled.
        if(name_txt.equals(""))
        {
            name.setError(Html.fromHtml("<font color='#999999'>نام خود را وارد نمایید.</font>"));
            name.requestFocus();
        }
        else if(lastname_txt.equals(""))
        {
            lastname.setError(Html.fromHtml("<font color='#999999'>نام  خانوادگی خود را وارد نمایید.</font>"));
            lastname.requestFocus();
        }
        else if(mobile_txt.equals(""))
        {
            mobile.setError(Html.fromHtml("<font color='#999999'>شماره موبایل خود را وارد نمایید.</font>"));
            mobile.requestFocus();
        }
        else if(!DataHolder.isValidMobile(mobile_txt))
        {
            mobile.setError(Html.fromHtml("<font color='#999999'>موبایل نامعتبر است. مانند 09121345678 وارد نمایید.</font>"));
            mobile.requestFocus();
        }
        else if(!email_txt.equals("")&&!DataHolder.isValidEmail(email_txt))
        {
            email.setError(Html.fromHtml("<font color='#999999'>ایمیل نامعتبر است.</font>"));
            email.requestFocus();
        }
        else if(!tick_accept.isChecked())
        {
            // Neither dialog button resubmits; ticking the box or reading the conditions still
            // leaves the user to press submit again.
            tick_accept.requestFocus();
            new AlertDialog.Builder(this)
                    .setTitle("خطا")
                    .setMessage("شما باید شرایط استفاده از تماسگو را مطالعه نمایید و آن را بپذیرید.")
                    .setPositiveButton("می پذیرم!", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
                        tick_accept.setChecked(true);
                    }})
                    .setNegativeButton("مشاهده شرایط", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
                        launch_conditions();
                    }})
                    .setIcon(android.R.drawable.ic_dialog_alert).show();

        }
        else
        {


            // Only the positive button starts the request; the negative one just closes the
            // dialog, so the form stays as typed for editing.
            new AlertDialog.Builder(this)
                    .setTitle("تأیید")
                    .setMessage("مشخصات زیر ثبت خواهند شد:\nنام:"+name_txt+"\nنام خانوادگی:"+lastname_txt+"\nموبایل:"+mobile_txt+"\nایمیل:"+email_txt+"\nآیا تأیید می کنید؟")
                    .setPositiveButton("تأیید می کنم", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
                         // The loading dialog is dismissed on both the response path and the
                         // error path.
                         show_loading();

                        // The fields are saved before the request goes out, so they are kept and
                        // prefilled next time even when the server call fails.
                        Settings.setString("name", name_txt);
                        Settings.setString("lastname", lastname_txt);
                        Settings.setString("mobile", mobile_txt);
                        Settings.setString("email", email_txt);

                        hideSoftKeyboard();
                        RequestCenter req=new RequestCenter(RegisterActivity.this);

                        // The general parameters are the base map; the form fields are put after
                        // them, so they replace any entries with the same keys.
                        HashMap<String,String> params=DataHolder.getGeneralParams();
                        params.put("name",name_txt);
                        params.put("lastname",lastname_txt);
                        params.put("mobile",mobile_txt);
                        params.put("email",email_txt);
                        params.put("is_free", is_free?"yes":"no");

                        // RequestCenter calls back exactly one of response or error; the loading
                        // dialog opened above is closed in both.
                        req.send(params, "reg_user", new RequestCenter.onResult() {
                            @Override
                            public void response(String response, String solver_server) {

                                // Dismiss the loading dialog first, so the result alert or the move
                                // to the payment screen is not covered by it.
                                hide_loading();

                                try {

                                    // A reply that is not JSON, or that lacks "success" or
                                    // "isActive", throws into the catch below. The catch shows the
                                    // generic failure alert and skips the configs step.
                                    JSONObject result=new JSONObject(response);

                                    if(result.getBoolean("success")==true)
                                    {

                                        // Registration is marked on any successful reply, even
                                        // when the account still needs payment.
                                        Settings.setBoolean("registered",true);

                                        if(result.getBoolean("isActive")==true)
                                        {
                                            // The activation code is optional in the reply; when
                                            // absent, any previously stored code is left as is.
                                            if(result.has("active_code")) {
                                                String active_code= result.getString("active_code");
                                                Settings.setString("active_code", active_code);
                                            }

                                            Settings.setString("buy_state", "ok_server");
                                            // Passing true makes the alert's button finish this
                                            // screen.
                                            show_alert("پیام", "ثبت مشخصات انجام شد و تماسگو برای شما فعال گردید.", true);
                                        }
                                        else
                                        {
                                            // A free request for an account that is already
                                            // inactive lets the user choose between the payment
                                            // screen and closing. A paid request goes straight to
                                            // payment.
                                            if(is_free)
                                            {
                                                new AlertDialog.Builder(RegisterActivity.this)
                                                        .setTitle("پیام")
                                                        .setMessage("شما قبلاً از امکان فعال سازی رایگان استفاده کرده اید.")
                                                        .setPositiveButton("ورود به صفحه خرید", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
                                                            gotoPay();
                                                        }})
                                                        .setNegativeButton("انصراف", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
                                                             finish();
                                                        }})
                                                        .setIcon(android.R.drawable.ic_dialog_alert).show();
                                            }
                                            else {
                                                gotoPay();
                                            }
                                        }


                                    }
                                    else
                                    {
                                        String msg="خطایی رخ داده. مشخصات ثبت نشد. لطفا مجدداً امتحان کنید.";
                                        show_alert("خطا", msg,false);
                                    }

                                    // Server configs are applied whether success was true or
                                    // false, as long as parsing got this far.
                                    if(result.has("configs")){
                                        DataHolder.setServerConfigs(result.getJSONObject("configs"));
                                    }


                                }
                                catch (JSONException e)
                                {
                                    String msg="خطایی رخ داده. مشخصات ثبت نشد. لطفا مجدداً امتحان کنید.";
                                    show_alert("خطا", msg,false);
                                }

                            }

                            @Override
                            public void error(VolleyError error,int error_code) {

                                // code 0: no connection could be made at all
                                if(error_code==0)
                                    show_alert("خطا", "ارتباط با سرور برقرار نمی شود. ظاهراً اینترنت قطع است. لطفاً اتصال اینترنت خود را چک کنید.",false);
                                else
                                    show_alert("خطا","متأسفانه ارتباط با سرور تماسگو برقرار نشد. لطفاً دقایقی دیگر مجدداً امتحان نمایید.",false);

                                hide_loading();

                            }
                        });

                    }})
                    .setNegativeButton("میخوام اصلاح کنم!", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
                    }})
                    .setIcon(android.R.drawable.ic_dialog_alert).show();


        }

    }

    public void show_loading()
    {
        // Shows an indeterminate progress dialog and keeps its reference in dialog, replacing any
        // earlier one.
        dialog=ProgressDialog.show(this,"","لطفاً صبر کنید.", true);

    }

    public void hide_loading()
    {
        dialog.dismiss();

    }


    /**
     * This screen is finished before PayActivity starts, so back from the payment screen does not
     * return to the form.
     */
    public void gotoPay()
    {

        Intent intent=new Intent(this,PayActivity.class);
        finish();
        startActivity(intent);

    }

    public void toast(String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * When finish is true, pressing the single button closes this activity as well as the alert.
     */
    public void show_alert(String title,String desc, final boolean finish)
    {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(desc)
                .setPositiveButton("خُب", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
                    if(finish)finish();
                }})
                .setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    /**
     * HelpActivity receives the page to show through the "file" extra and its heading through the
     * "title" extra.
     */
    public void launch_conditions()
    {
        Intent myIntent = new Intent(this, HelpActivity.class);
        myIntent.putExtra("file","conditions.html");
        myIntent.putExtra("title","شرایط استفاده از تماسگو");
        startActivity(myIntent);
    }

    public void hideSoftKeyboard() {
        // Hiding needs a window token from the focused view, so nothing is done when no view has
        // focus.
        if(getCurrentFocus()!=null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {

        int id=v.getId();

        // Cancel and the close icon both simply finish the screen without saving anything.
        if(id==R.id.cancel || id==R.id.close_btn){finish();}

        if(id==R.id.submit){submit();}

        if(id==R.id.conditions_text){launch_conditions();}


    }

    @Override
    protected void onDestroy(){
        // Dismissing here keeps a still-visible progress dialog from outliving the window it
        // belongs to when the activity is destroyed mid-request.
        if(dialog!=null)dialog.dismiss();
        super.onDestroy();
    }



}

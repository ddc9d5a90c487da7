/*
 * Payment and activation screen that offers several routes: buying through the app store named by
 * DataHolder.market_name, registering, entering an activation code, or recovering an earlier
 * purchase from the server. recover() sends the general parameters to the "recover" endpoint
 * through RequestCenter and, on success, stores "buy_state", "active_code" and "active" in
 * Settings. onResume reads "buy_state" so the screen shows a waiting notice or closes itself once
 * the server has confirmed the purchase. The dialog field is shared by show_loading, hide_loading
 * and onDestroy.
 */
package ir.norbevik.tamasgoo2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.VolleyError;

import ir.norbevik.tamasgoo2.R;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.RequestCenter;
import ir.norbevik.tamasgoo2.tools.Settings;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity implements View.OnClickListener{
	private ImageView close_btn;
	private Button cancel;
	private Button register_btn;
	private Button bazaar_btn;
	private Button active_code_btn;
	private Button recover_btn;
	private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		close_btn=(ImageView) findViewById(R.id.close_btn);
		cancel=(Button) findViewById(R.id.cancel);
		register_btn=(Button) findViewById(R.id.register_btn);
		bazaar_btn=(Button) findViewById(R.id.bazaar_btn);
		// Only the Cando, Myket and IranApps names change the label; any other name, including
		// "Bazaar", keeps the layout's text.
		if(DataHolder.market_name.equals("Cando"))bazaar_btn.setText("خرید از فروشگاه کندو");
		if(DataHolder.market_name.equals("Myket"))bazaar_btn.setText("خرید از فروشگاه مایکت");
		if(DataHolder.market_name.equals("IranApps"))bazaar_btn.setText("خرید از فروشگاه ایران اپس");
		active_code_btn=(Button) findViewById(R.id.active_code_btn);
		recover_btn=(Button) findViewById(R.id.recover_btn);
		// A market purchase recorded as "ok" hides the code entry and recovery buttons, so those
		// routes cannot be tapped while the views are GONE.
		if(Settings.getString("buy_from_market", "").equals("ok")){
			active_code_btn.setVisibility(View.GONE);
			recover_btn.setVisibility(View.GONE);
		}
		
		//listeners
		close_btn.setOnClickListener(this);
		cancel.setOnClickListener(this);
		register_btn.setOnClickListener(this);
		bazaar_btn.setOnClickListener(this);
		active_code_btn.setOnClickListener(this);
		recover_btn.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		// An empty default matches neither branch, so the screen stays open. "pending_server"
		// shows a notice whose button closes the screen, and "ok_server" closes it at once, for
		// example after a successful recover() followed by a resume.
		String buy_state = Settings.getString("buy_state", "");
		if(buy_state.equals("pending_server")){
			show_alert("پیام", "خرید شما از بازار با موفقیت انجام شده اما کد فعال سازی از سرور تماسگو دریافت نشده است. لطفاً حداقل تا پنج دقیقه دیگر منتظر بمانید تا صفحه نمایش کد برای شما ظاهر گردد. در این مدت اتصال اینترنت خود را قطع نکنید.", true);
		}else if(buy_state.equals("ok_server")){
			finish();
		}
		super.onResume();
	}
	
	
	public void show_loading()
	{
		// The fourth argument makes the progress indicator indeterminate. Each call replaces the
		// dialog held in the field.
		dialog= ProgressDialog.show(this, "","لطفاً صبر کنید.", true);
	}
	
	public void hide_loading()
	{
		// hide() keeps the dialog attached to the window. onDestroy later dismisses whichever
		// dialog the field holds.
		dialog.hide();
	}
	
	public void recover()
	{
		show_loading();
		RequestCenter req=new RequestCenter(this);
		HashMap<String, String> params=DataHolder.getGeneralParams();
		req.send(params, "recover", new RequestCenter.onResult() {
			
			@Override
			public void response(String response, String solver_server) {
				try {
					JSONObject result=new JSONObject(response);
					// On success, three settings are written: "ok_server", the returned code and
					// the active flag. A later onResume then finishes this screen.
					if(result.getBoolean("success")){
						Settings.setString("buy_state", "ok_server");
						String active_code = result.getString("active_code");
						Settings.setString("active_code", active_code);
						Settings.setBoolean("active", true);
						show_alert("پیام", "تبریک!\n تماسگو برای شما فعال شد.\n لطفاً کد " + active_code +  " را یادداشت نمایید و برای فعال سازی های بعدی استفاده کنید.", true);
					}else{
						show_alert("خطا", "متأسفانه اطلاعات خرید شما یافت نشد. احتمالاً شما گوشی خود را عوض کرده اید و یا نسخه اندروید خود را به روز کرده اید و ما قادر به یافتن اطلاعات خرید شما نیستیم. درصورتی که کد فعال سازی در اختیار دارید می توانید از قسمت ورود کد فعال سازی اقدام نمایید.", false);
					}
				} catch (JSONException e) {
					show_alert("خطا", "یک خطای نا معلوم رخ داده.", false);			
				}
				// Runs after every outcome of parsing, so the spinner is hidden whether or not an
				// alert was shown.
				hide_loading();
			}
			
			@Override
			public void error(VolleyError error, int error_code) {
				// An error_code of 0 is treated as having no connection. Any other code is
				// reported as the server being unreachable.
				if(error_code == 0)
					show_alert("خطا", "اینترنت قطع است، لطفاً وصلش کنید!", false);
				else
					show_alert("خطا", "متأسفانه ارتباط با سرور تماسگو برقرار نشد. لطفاً دقایقی دیگر مجدداً امتحان نمایید.", false);
				hide_loading();
			}
		});
	}
	
	
	/**
	 * The finish flag decides whether pressing the positive button closes this activity.
	 * Dismissing the alert any other way leaves the activity open.
	 */
	public void show_alert(String title, String desc,final boolean finish)
	{
		new AlertDialog.Builder(this).setTitle(title)
	    .setMessage(desc)
	    .setPositiveButton("خُب",
	    		new DialogInterface.OnClickListener() {
	    			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(finish)finish();		
					}
				})
	    .setIcon(android.R.drawable.ic_dialog_alert).show();
	}
	
	public void hideSoftKeyboard() {
	    // The window token comes from the focused view, so nothing is hidden when no view has
	    // focus.
	    if(getCurrentFocus()!=null){
	    InputMethodManager inputMethodManager = 
	        (InputMethodManager) getSystemService(
	            Activity.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(
	        getCurrentFocus().getWindowToken(), 0);}
	}
	
	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.cancel||id==R.id.close_btn)finish();
		if(id==R.id.bazaar_btn)
		{
			// The Bazaar screen is the default. A later matching name replaces it, so an
			// unrecognised market name falls back to Bazaar.
			Intent intent=new Intent(this, BazaarPayActivity.class);
			if(DataHolder.market_name.equals("Bazaar"))intent=new Intent(this, BazaarPayActivity.class);
			if(DataHolder.market_name.equals("Cando"))intent=new Intent(this, CandoPayActivity.class);
			if(DataHolder.market_name.equals("Myket"))intent=new Intent(this, MyketPayActivity.class);
			if(DataHolder.market_name.equals("IranApps"))intent=new Intent(this, IranAppsPayActivity.class);
			startActivity(intent);
		}
		if(id==R.id.register_btn){
			Intent intent=new Intent(this, RegisterActivity.class);
			startActivity(intent);
		}
		if(id==R.id.active_code_btn)
		{
			Intent intent=new Intent(this, ActivationWithCodeActivity.class);
			startActivity(intent);
		}
		if(id==R.id.recover_btn)
		{
			recover();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here keeps the progress dialog from outliving the activity's window.
		if(dialog!=null)dialog.dismiss();
		super.onDestroy();
	}

}

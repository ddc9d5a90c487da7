/*
 * Activation screen: the user types a code, and submit() sends it with the general request
 * parameters through RequestCenter under the "active_code" action. On a successful reply it stores
 * the purchase state, the code and an active flag in Settings, then replaces the form with a
 * success message. Failures and network errors show an alert dialog instead. The progress dialog
 * is shown before each request, hidden in both callbacks, and dismissed in onDestroy.
 */
package ir.norbevik.tamasgoo2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import ir.norbevik.tamasgoo2.R;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.RequestCenter;
import ir.norbevik.tamasgoo2.tools.Settings;
import ir.norbevik.tamasgoo2.widget.FarsiButton;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationWithCodeActivity extends Activity implements View.OnClickListener{

	private EditText code;
	private ImageView close_btn;
	/**
	 * Stays null until the first submit with a non-empty code, so onDestroy must null-check it.
	 */
	private ProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activation_with_code);
		
		
		close_btn = (ImageView) findViewById(R.id.close_btn);
		
		FarsiButton submit_btn = (FarsiButton) findViewById(R.id.submit_btn);
		submit_btn.setOnClickListener(this);
		
		code = (EditText) findViewById(R.id.code);
				
		
		close_btn.setOnClickListener(this);
		

	}
	
	public void show_loading(){
		dialog = ProgressDialog.show(this, "", "لطفاً صبر کنید.", true);
	}
	
	public void hide_loading(){
		// Assumes show_loading ran first; hide() keeps the dialog alive, so it is still dismissed
		// in onDestroy.
		dialog.hide();
			
	}
	
	public void submit(){
		final String active_code = code.getText().toString();
		// Empty input only marks the field with an error and sends no request.
		if(active_code.equals("")){
			
			code.setError(Html.fromHtml("<font color='#999999'>کد وارد نشده است</font>"));
			code.requestFocus();
		}else{
			show_loading();
			RequestCenter req = new RequestCenter(this);
			HashMap<String, String> params = DataHolder.getGeneralParams();
			params.put("active_code", active_code);
					    
			req.send(params, "active_code", new RequestCenter.onResult() {
				
				@Override
				public void response(String response, String solver_server) {
					try {
						JSONObject result = new JSONObject(response);
						// Only a true "success" leads to reading "type". A malformed reply or a
						// missing key throws JSONException and falls to the generic error alert.
						if(result.getBoolean("success")){
							Settings.setString("buy_state", "ok_server");
							Settings.setString("active_code", active_code);
							Settings.setBoolean("active", true);
							
							show_info(result.getString("type"));
						}else{
							show_alert("خطا", "کد معتبر نیست و یا قبلاً مصرف شده است.");
						}
					} catch (JSONException e) {
						show_alert("خطا", "یک خطای نا معلوم رخ داده.");
					}
					
					// Runs after every branch, including the JSON failure, so the spinner never
					// stays up after a reply.
					hide_loading();

					
				}
				
				@Override
				public void error(VolleyError error,int error_code) {
					// An error_code of 0 gets the no-internet message; any other value gets the
					// server-unreachable one.
					if(error_code == 0){
						show_alert("خطا", "اینترنت قطع است، لطفاً وصلش کنید!");
					}else{
						show_alert("خطا", "متأسفانه ارتباط با سرور تماسگو برقرار نشد. لطفاً دقایقی دیگر مجدداً امتحان نمایید.");
					}
					
					hide_loading();
					
				}
			});
		}
	}
	
	public void show_alert(String title,String desc){
		new AlertDialog.Builder(this)
	    .setTitle(title)
	    .setMessage(desc)
	    .setPositiveButton("خُب", new DialogInterface.OnClickListener() {
	        // Left empty because the default button behaviour already closes the dialog.
	        public void onClick(DialogInterface dialog, int which) { 
	          
	        }
	     })
	     .setIcon(android.R.drawable.ic_dialog_alert)
	     .show();
	}
	
	private void show_info(String type) {
		LinearLayout main_layout = (LinearLayout) findViewById(R.id.main_layout);
		main_layout.setVisibility(View.GONE);
		
		
		TextView info = (TextView) findViewById(R.id.info);
		info.setVisibility(View.VISIBLE);
		
		// Any type other than "exchange" gets the plain success text; "exchange" adds a note that
		// the previous device was deactivated.
		if(! type.equals("exchange")){
			info.setText(Html.fromHtml("<b>تماسگو با موفقیت فعال شد</b>"));
		}else{
			info.setText(Html.fromHtml("<b>تماسگو با موفقیت فعال شد</b><br><br>" +
					"توجه نمایید شما از کدی استفاده نمودید که قبلاً در دستگاه دیگری فعال بوده است " +
					" و درحال حاضر دستگاه قبلی غیرفعال گردیده است."));
		}
		
	
		
		
	}
	
	public void toast(String text){
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	@Override
	public void onClick(View v) {
		 int id = v.getId();
		 
		 // Only the close and submit buttons register this listener.
		 if(id == R.id.close_btn){
			 finish();
		 }
		 
		 if(id == R.id.submit_btn){
			 submit();
		 }

	}
	
	@Override
	protected void onDestroy() {
		// The null check covers screens closed before any submit.
		if(dialog != null){
			dialog.dismiss();
		}
	    super.onDestroy();
	}

	

}

/*
 * Shows a help page, taken from the app's packaged assets, in a WebView under a caption. The
 * caller names the page with the "file" extra and may set the caption with "title"; without it a
 * fixed default caption is used. Both buttons only close the screen.
 */
package ir.norbevik.tamasgoo2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import ir.norbevik.tamasgoo2.R;

public class HelpActivity extends Activity implements View.OnClickListener {

    private ImageView close_btn;
    private View submit_btn;
    private TextView title_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView adds content, or Android
        // refuses it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);


        Intent myIntent = getIntent();
        String help_file = myIntent.getStringExtra("file");
        String title = "راهنما";
        if (myIntent.hasExtra("title")) {
            title = myIntent.getStringExtra("title");
        }
        WebView wv = (WebView) findViewById(R.id.webview1);
        wv.loadUrl("file:///android_asset/help/" + help_file);

        title_view = (TextView) findViewById(R.id.title);
        title_view.setText(title);



        close_btn = (ImageView) findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);

        submit_btn = findViewById(R.id.submit);
        submit_btn.setOnClickListener(this);

    }






    @Override
    public void onClick(View v) {
        // Shared by the close and submit buttons, so either one just ends the activity.
        finish();
    }


}

/*
 * Shows a help screen with a WebView that loads the FAQ page from the app's private files
 * directory. A title, the app version and a close button are shown in the app's typeface. Tapping
 * close finishes the activity, and onDestroy detaches and destroys the WebView.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.R;

public class HelpModal extends Activity implements OnClickListener {
	private Button closeButton;
	private WebView faqView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.help_modal);
	    
	    // Only non-large layouts are locked to portrait.
	    if(!MainActivity.isLargeLayout) {
	    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	    
	    faqView = (WebView) findViewById(R.id.FAQView);
	    // With both settings on, the file URL page can load, and its scripts can reach other local
	    // file URLs.
	    faqView.getSettings().setAllowFileAccess(true);
	    faqView.getSettings().setAllowFileAccessFromFileURLs(true);
	    // Load FAQ file from local fileSystem
	    faqView.loadUrl("file:///" + QApplication.context.getFilesDir().getAbsolutePath() + "/www/docs/faq.html");
	     
	    TextView helpTitle = (TextView) findViewById(R.id.helpTitle);
		helpTitle.setTypeface(QApplication.HVN);
		
		TextView helpVersionLabel = (TextView) findViewById(R.id.helpVersionLabel);
		helpVersionLabel.setText(MainActivity.getVersion());
		helpVersionLabel.setTypeface(QApplication.HVN);
		
		closeButton = (Button) findViewById(R.id.helpClose);
		closeButton.setOnClickListener(this);
		closeButton.setTypeface(QApplication.HVN);
  }
	
  @Override
  protected void onDestroy() {
	  try {
		// Detach and destroy the WebView
		FrameLayout frame = (FrameLayout) findViewById(R.id.layoutForHelpWebview);
		frame.removeAllViews();
		if(faqView != null) {
		    faqView.removeAllViews();
		    faqView.destroy();
		}
	  } catch(Exception ex) {
		  
	  }
	  // Teardown errors are swallowed above so that super.onDestroy() always runs.
	  super.onDestroy();
  }
  
  @Override
  public void onClick(View v) {
	    // Only the close button registers this listener, so any click here closes the screen.
	    finish();
	  }
		
}

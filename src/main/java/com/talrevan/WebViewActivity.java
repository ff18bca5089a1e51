/*
 * In-app browser for the URL passed in the "url" intent extra, with JavaScript and zoom enabled.
 * The Close button stops loading and finishes. The Back button and the hardware back key step
 * through the page history. A progress bar follows page loading, and the WebView history is saved
 * and restored with the activity state.
 */
package com.talrevan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

public class WebViewActivity extends Activity
{
	private WebView mWebView;
	private ProgressBar mProgressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		 		
		super.onCreate(savedInstanceState);
		
		boolean isTitleDefined = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.webview_activity);
		if (isTitleDefined)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.talrevan_titlebar);		

		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mWebView = (WebView) findViewById(R.id.webview);
	    mWebView.getSettings().setJavaScriptEnabled(true);
	    Button close = (Button)findViewById(R.id.action);
	    close.setText("Close");
	    close.setVisibility(View.VISIBLE);
	    close.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v) 
	    	{    	
	    		mWebView.stopLoading();
	    		WebViewActivity.this.finish();
	    	}
	    });
	    
	    Button back = (Button)findViewById(R.id.back);
	    back.setVisibility(View.VISIBLE);
	    // Back starts disabled; onPageFinished enables it once the page history has somewhere to
	    // go back to.
	    back.setEnabled(false);
	    back.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v) 
	    	{    		
	    		if (mWebView.canGoBack())  // take us back in our history, assuming there is anywhere to go back to
	    			mWebView.goBack();
	    	}
	    });
	    
	    mWebView.getSettings().setSupportZoom(true);
	    mWebView.getSettings().setBuiltInZoomControls(true);

	    mWebView.setWebChromeClient(new WebChromeClient() 
	    {
	    	public void onProgressChanged(WebView view, int progress) 
	    	{
	    		// Progress comes as 0 to 100 and is passed straight to the bar.
	    		mProgressBar.setProgress(progress);
	    	}
	    	
	    	public void onReceivedTitle(WebView view, String title)
	    	{
	    	}
	    });
	    
	    final Activity activity = this;
	    mWebView.setWebViewClient(new WebViewClient() {
	    	public void onPageStarted(WebView view, String url, Bitmap favicon)
	    	{
				mProgressBar.setVisibility(View.VISIBLE);
			}
			
			public void onPageFinished(WebView view, String url)
			{
				mProgressBar.setVisibility(View.GONE);
	    		Button back = (Button)findViewById(R.id.back);
	    		// After each finished page, the button state is taken from canGoBack.
	    		back.setEnabled(view.canGoBack());
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
			{
				mProgressBar.setVisibility(View.GONE);
				
			    // Load errors hide the bar and show the description in a short toast; the page is
			    // not retried.
			    Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
			}
		});
	
	    // The URL is loaded only on first creation. After recreation the history comes back
	    // through onRestoreInstanceState instead. The launching intent must carry extras
	    // containing "url".
	    if (savedInstanceState == null)
	    {
	    	final String url = getIntent().getExtras().getString("url");
	    	mWebView.loadUrl(url);
	    }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back first steps through the page history and only leaves the activity through the
		// default handling when there is nothing left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) 
		{
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
	    // The WebView's history is written into the same bundle that onRestoreInstanceState later
	    // reads.
	    mWebView.saveState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	    super.onRestoreInstanceState(savedInstanceState);
	    mWebView.restoreState(savedInstanceState);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}

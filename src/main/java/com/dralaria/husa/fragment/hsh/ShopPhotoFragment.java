/*
 * Renders shop content, passed in the arguments under "data", in a WebView by splicing it into the
 * shop.html asset template. initWebContent reads the template, substitutes the placeholder,
 * configures the WebView and loads the result as an in-memory HTML page.
 */
package com.dralaria.husa.fragment.hsh;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralaria.husa.R;
import com.dralaria.husa.fragment.BaseFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class ShopPhotoFragment extends BaseFragment {


	@BindView(id=R.id.wv_shop_detail_web)
	private WebView shopWebWV;
	
	private String TAG = "com.dralaria.husa.fragment.hsh.ShopPhotoFragment";
	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		View view = inflater.inflate(R.layout.fragment_shop_photo, container, false);
		return view;
	}
	
	@Override
	protected void initData() {
		super.initData();
		
		String dataStr = getArguments().getString("data");
		
		initWebContent(dataStr);
		
	}

	
	@SuppressWarnings("deprecation")
	private void initWebContent(String content){
		
		try {
			InputStream in = getResources().getAssets().open("shop.html");
			InputStreamReader inputStreamReader = new InputStreamReader(in, "utf8");  
	        BufferedReader bufReader = new BufferedReader(inputStreamReader);  
	        StringBuffer sb = new StringBuffer();  
	        while (bufReader.ready()) {  
	            String line = bufReader.readLine();  
	            // Empty lines are dropped and the remaining lines are joined with no separator, so
	            // the whole template becomes one line.
	            if (!TextUtils.isEmpty(line)) {  
	                sb.append(line);  
	            }  
	        }  
	        bufReader.close();  
	        inputStreamReader.close();  
	        KJLoger.log(TAG, "=====" + sb.toString());  
	        
	        // String.replace substitutes every occurrence of the placeholder, not only the first.
	        String newStr = sb.toString().replace("&content&", content);
	        
	        KJLoger.log(TAG, "=====" + newStr.toString());  
	        // A plain WebViewClient keeps link navigation inside this WebView instead of handing
	        // it to another app.
	        shopWebWV.setWebViewClient(new WebViewClient());

			shopWebWV.setWebChromeClient(new WebChromeClient());

			shopWebWV.getSettings().setJavaScriptEnabled(true);
			shopWebWV.getSettings().setBuiltInZoomControls(true);
			// Lets audio or video in the content start without a tap.
			shopWebWV.getSettings().setMediaPlaybackRequiresUserGesture(false);
				
			// With a null base URL the page is treated as about:blank, so relative resource paths
			// in the content have nothing to resolve against.
			shopWebWV.loadDataWithBaseURL(null, newStr, "text/html",
					Xml.Encoding.UTF_8.name(), null);
	        
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}

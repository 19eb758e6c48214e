/*
 * Shows a payment page in a WebView and reports the outcome back to the activity that started it.
 * onCreate parses the order JSON from the "responseOrder" extra, sets up the WebView, and uses
 * paymentWay to choose what to load: a PayPal link, an openPayURL, a netpayURL or the inline
 * "body" HTML. The WebViewClient watches navigation. When a URL containing "resumen/" appears, it
 * returns a JSON result with success and order under "responseOrder", with RESULT_OK or
 * RESULT_CANCELED, and finishes. The back and home buttons finish with RESULT_CANCELED and an
 * empty Intent.
 */
package com.caldatra.Activities.ConfirmShopping

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.caldatra.Network.PaypalResponse
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_bank_confirm.*
import org.json.JSONObject

class BankConfirmActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; as a lateinit, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mContext : Context;
    /**
     * Order JSON from the "responseOrder" extra; the keys read below are body, paymentWay, paypal,
     * openPayURL, netpay and netpayURL.
     */
    private var params: JSONObject = JSONObject();
    private val session = Session();

    /**
     * Registered for page JavaScript under the name "Android"; onUrlChange only logs the URL it is
     * given.
     */
    class WebAppInterface(private val mContext: Context) {

        @JavascriptInterface
        public fun onUrlChange(url:String) {
            Log.d("hydrated", "onUrlChange" + url);
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bank_confirm)
        // The !! throws NullPointerException if the activity starts without extras; a missing
        // title just leaves the toolbar's default title.
        setToolbar(intent.extras!!.getString("title"));
        session.init(this);
        mContext = this@BankConfirmActivity;

        params = JSONObject(intent.extras!!.getString("responseOrder").toString());

        // Read for every payment way, so a missing "body" key throws JSONException even when a URL
        // is loaded instead.
        var data = params.getString("body");

        webView.apply {
            this.settings.javaScriptEnabled = true;
            settings.domStorageEnabled = true;
            settings.useWideViewPort = true;

            webView.apply {
                this.addJavascriptInterface(WebAppInterface(this@BankConfirmActivity), "Android");
                this.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        view.loadUrl("javascript:window.INTERFACE.processContent(document.getElementsByTagName('body')[0].innerHTML);");
                    }
                    // Returning true stops the WebView from loading url; only "resumen/" URLs
                    // return true, and every other URL loads normally.
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

                        var close = false;
                        var success = false;
                        var response = JSONObject();

                        try {
                            response = JSONObject();

                            // A "resumen/" page ends the payment; "/exito" marks success and carries the order token
                            if(!url.isNullOrEmpty() && url.contains("resumen/")){
                                close = true;

                                if(url.contains("/exito")){
                                    // Example: ".../resumen/exito?id=1&token=ABC" splits into
                                    // [".../resumen/exito?id=1", "ABC"], so the order is "ABC".
                                    val arr = url.split("&token=");
                                    response.put("success", true);
                                    response.put("order", arr[1]);
                                    success = true;
                                }
                                else{
                                    response.put("success", false);
                                    response.put("order", "");
                                    success = false;
                                }
                            }

                            if(close){
                                val intent = Intent();
                                // The caller reads the result under the same "responseOrder" key
                                // that carried the order in.
                                intent.putExtra("responseOrder", response.toString());

                                if(success)
                                    this@BankConfirmActivity.setResult(RESULT_OK, intent);
                                else
                                    this@BankConfirmActivity.setResult(RESULT_CANCELED, intent);

                                finish();
                            }
                        }
                        catch (e: Exception){
                            e.printStackTrace();
                        }

                        // If an exception is caught, the value of close at that point is still
                        // returned.
                        return close;
                    }
                };
            };

            // paymentWay 4 parses the "paypal" JSON with Gson and loads the href of its second
            // link, at index 1.
            if(params.getInt("paymentWay") == 4){
                var paypalResponse : PaypalResponse = Gson().fromJson(params.getString("paypal"), object : TypeToken<PaypalResponse>() {}.type);

                webView.loadUrl(paypalResponse.links[1].href);
            }
            else if(params.getInt("paymentWay") == 9){
                var custom_url = params.getString("openPayURL");
                webView.loadUrl(custom_url);
            }
            else{
                // A non-empty "netpay" switches to netpayURL; a missing or empty one falls back to
                // the inline body HTML.
                if(params.has("netpay")){
                    var netpay = params.getString("netpay");

                    if(netpay.isNullOrEmpty())
                        webView.loadData(data, "text/html; charset=utf-8", "UTF-8");
                    else{
                        var url = params.getString("netpayURL");
                        webView.loadUrl(url);
                    }
                }else
                    webView.loadData(data, "text/html; charset=utf-8", "UTF-8");
            }
        };
    }

    private fun setToolbar(title: String?){
        setSupportActionBar(findViewById<View>(R.id.main_toolbar) as Toolbar);
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back);

        if(title != null)
            supportActionBar?.setTitle(title);
    }

    override fun onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED, Intent());
        finish();
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The home arrow behaves like back: canceled with an empty Intent, so the caller gets
            // no responseOrder extra.
            setResult(RESULT_CANCELED, Intent());
            finish();
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}

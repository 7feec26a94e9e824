/*
 * Sends app installs whose referrer carries a guid to the AirPush tracking endpoint.
 * trackerInstall parses the referrer from the broadcast intent, and sendData checks connectivity
 * and then posts the guid and a fixed SDK version on a background thread. getSingleton stores the
 * Context statically, and it must be set before trackerInstall runs.
 */
package com.solvemex.gamesdk.thirdPartySDK;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class AirPushSDKPluginImpl implements IAirPushAdvertisementTracker {

    private static AirPushSDKPluginImpl _airPushSDKPluginImplSingleton;
    /**
     * Overwritten on every getSingleton call, so the context of the most recent caller is the one
     * used.
     */
    private static Context _context;

    public static AirPushSDKPluginImpl getSingleton(Context context) {

        if (_airPushSDKPluginImplSingleton == null) {
            _airPushSDKPluginImplSingleton = new AirPushSDKPluginImpl();
        }

        _context = context;

        return _airPushSDKPluginImplSingleton;
    }

    @Override
    public void trackerInstall(Intent intent)
    {
        Context context = _context;
        try
        {
            // An intent without extras throws here, and the catch below swallows the exception.
            String referrer = intent.getExtras().getString("referrer");
            // Only referrers containing the text guid are parsed; any other referrer is logged
            // with the null message even when it is not null.
            if ((referrer != null) && (!referrer.equals("")) && (referrer.contains("guid")))
            {
                Map<String, String> referralParams = new HashMap();
                // The whole referrer is URL-decoded before it is split, so an encoded & or = also
                // acts as a separator; for example guid%3Dabc%26x%3D1 decodes to guid=abc&x=1,
                // which gives guid=abc and x=1.
                for ( String values: URLDecoder.decode(referrer, "UTF-8").split("&"))
                {
                    String[] contents = values.split("=");
                    // A pair with no value gets an empty one; a repeated key keeps its last value,
                    // and text after a second = in a pair is dropped.
                    referralParams.put(contents[0], contents.length > 1 ? contents[1] : "");
                }
                String guid = referralParams.get("guid");
                if ((guid != null) && (!guid.equals(""))) {
                    sendData(context, guid);
                }
            }
            else
            {
                Log.i("TrackingReceiver", "Referrer is null.");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when there is no active network, because getActiveNetworkInfo then returns
     * null, the call on it throws, and the catch reports no connection.
     */
    private static boolean isConnected(Context context)
    {
        boolean netstate = false;
        try
        {
            ConnectivityManager netstat = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if ((netstat != null) && (netstat.getActiveNetworkInfo().isConnected())) {
                netstate = true;
            }
        }
        catch (Exception e)
        {
            Log.e("TrackingReceiver", "Internet connection not available");
            netstate = false;
        }
        return netstate;
    }

    private static void sendData(Context context, String guid)
    {
        // Filled before the thread starts and only read inside it, which lets the Runnable capture
        // it as final.
        final List<NameValuePair> list = new ArrayList();
        list.add(new BasicNameValuePair("guid", guid));
        list.add(new BasicNameValuePair("sdkVersion", "1.1"));
        Log.i("TrackingReceiver", "Values: " + list);
        // When offline, the guid is dropped and never retried.
        if (isConnected(context))
        {
            Thread background = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost("https://api.airpush.com/track/");
                        httppost.setEntity(new UrlEncodedFormEntity(list));
                        HttpParams httpParameters = new BasicHttpParams();
                        httppost.setParams(httpParameters);
                        // Allows 15 seconds to connect and 10 seconds for each read; these params
                        // are attached to the request, not to the client.
                        HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
                        HttpConnectionParams.setSoTimeout(httpParameters, 10000);
                        HttpResponse response = httpclient.execute(httppost);
                        int statusCode;
                        // A null response is logged as status 0; only status 200 reads the body,
                        // and only to log it.
                        if (response == null) statusCode = 0;
                        else statusCode = response.getStatusLine().getStatusCode();
                        Log.i("TrackingReceiver", "Status code: " + statusCode);
                        if (statusCode == 200)
                        {
                            String responseString = EntityUtils.toString(response.getEntity());
                            Log.i("TrackingReceiver", "Response: " + responseString);
                        }
                        httpclient.getConnectionManager().shutdown();
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        Log.e("TrackingReceiver", "UnsupportedEncodingException: " + e.getMessage());
                    }
                    catch (Exception e)
                    {
                        Log.e("TrackingReceiver", "Exception: " + e.getMessage());
                    }

                }

            }) ;
            background.start();
        }
    }



}

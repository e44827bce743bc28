/*
 * Builds the plain JSON body for the hello request from a key the user entered. The stored message
 * token is read once, and the entered key is hashed with generateSha256 to give api_key. hmac
 * comes from generateHmac256 over the message token followed by that hash, with the entered key as
 * the second argument. Device id, latitude and longitude are added, and app_info holds version
 * "1.0.1", "2" and the Android SDK level. A JSONException is rethrown unchecked. Callers such as
 * ApiKeyFragment encrypt the returned string before sending it.
 */
package com.synotra.synotra.Utils;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.synotra.synotra.objects.AppInfo;
import com.synotra.synotra.objects.Hello;
import com.synotra.synotra.objects.OS;
import com.synotra.synotra.objects._4tix;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    public static String getHelloJson(String enteredKey, Context context){
        // The token is read once, so the hmac input and the msgtoken field carry the same value.
        String msgtoken=APIUtils.getFirstMsgToken();
        byte[] data = new byte[0];
        try {
            data = enteredKey.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Base64.encodeToString(data, Base64.DEFAULT);
        String apiKey=EncryptUtils.generateSha256(enteredKey);

        String hmac=EncryptUtils.generateHmac256(msgtoken + apiKey, enteredKey);
        OS os=new OS("Android", String.valueOf(Build.VERSION.SDK_INT));
        _4tix _4tix=new _4tix("1.0.1", "2", os);
        AppInfo appInfo=new AppInfo(_4tix);
        Hello hello=new Hello(appInfo,apiKey,hmac, APIUtils.getDeviceIMEI(context), APICache.getGpsLatitude(context), APICache.getGpsLongitude(context), msgtoken);

        JSONObject jsonObject = new JSONObject();
        try {
            // Gson turns AppInfo into text, and that text is parsed back into a JSONObject so
            // app_info nests as an object rather than as a quoted string.
            jsonObject.put("app_info", new JSONObject(new Gson().toJson(appInfo)));
            jsonObject.put("api_key", apiKey);
            jsonObject.put("hmac", hmac);
            jsonObject.put("device_id", APIUtils.getDeviceIMEI(context));
            jsonObject.put("latitude", APICache.getGpsLatitude(context));
            jsonObject.put("longitude", APICache.getGpsLongitude(context));
            jsonObject.put("msgtoken", msgtoken);

            new Gson().toJson(hello);
            Log.d("helloObject", "jsonObject created");
            return jsonObject.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}

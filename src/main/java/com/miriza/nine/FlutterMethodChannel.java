/*
 * Receives calls from the Flutter side on one named method channel and answers each by name. It
 * routes audio, billing, sharing, encryption, camera and analytics requests to helper singletons
 * and to the activity. Most handlers check that the arguments are a non-empty map and answer false
 * or null, rather than an error, when a required value is missing. Sharing is the one asynchronous
 * path held in fields: methodShare stores the pending result, and onActivityResult later answers
 * it with the sharedOpened flag, which onStop and onResume keep up to date. Product queries answer
 * from a billing callback, and camera requests hand their result to the picker.
 */
package com.miriza.nine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FlutterMethodChannel implements MethodChannel.MethodCallHandler {
    static final String TAG = "FlutterMethodChannel";

    /**
     * Result of the share call that is still waiting for an answer. It is set just before the
     * chooser starts and read in onActivityResult.
     */
    private MethodChannel.Result shareResult;
    /**
     * Request code passed to startActivityForResult. onActivityResult answers the stored share
     * result only when this code comes back.
     */
    private static final int SHARE_CODE = 10000;
    /**
     * True once the activity has stopped after the chooser was launched, which is reported as a
     * completed share. It is cleared on resume and at the start of each share.
     */
    private boolean sharedOpened = false;

    private final MainActivity activity;
    private ImagePicker picker;

    private FlutterMethodChannel(MainActivity activity, ImagePicker picker) {
        this.activity = activity;
        this.picker = picker;
    }

    /**
     * Creates the handler and attaches it to a channel on the activity's Flutter view. No call
     * arrives here unless the Dart side uses the same channel name. The returned instance is the
     * object whose onResume, onStop and onActivityResult must be called for share results to be
     * answered.
     */
    public static FlutterMethodChannel registerWith(MainActivity activity, ImagePicker picker) {
        final MethodChannel channel = new MethodChannel(activity.getFlutterView(), "com.miriza.nine/flutter/method");

        FlutterMethodChannel fmc = new FlutterMethodChannel(activity, picker);
        channel.setMethodCallHandler(fmc);

        return fmc;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("init_native")) {
            methodInitNative(call, result);
        } else if (call.method.equals("audio_pause_all")) {
            methodPauseAll(result);
        } else if (call.method.equals("audio_resume_all")) {
            methodResumeAll(result);
        } else if (call.method.equals("audio_play_background")) {
            methodPlayBackground(call, result);
        } else if (call.method.equals("audio_volume_background")) {
            methodVolumeBackground(call, result);
        } else if (call.method.equals("audio_play")) {
            methodPlayEffect(call, result);
        } else if (call.method.equals("audio_stop")) {
            methodStopEffect(call, result);
        } else if (call.method.equals("purchase_products")) {
            methodProducts(call, result);
        } else if (call.method.equals("purchase")) {
            methodPurchase(call, result);
        } else if (call.method.equals("purchase_restore")) {
            Log.w(TAG, "TODO:: purchase_restore...");
            result.success(true);
        }else if (call.method.equals("share")) {
            methodShare(call, result);
        } else if (call.method.equals("share-rank")) {
            result.success(null);
        } else if (call.method.equals("encrypt")) {
            methodEncrypt(call, result);
        } else if (call.method.equals("decrypt")) {
            methodDecrypt(call, result);
        } else if (call.method.equals("camera")) {
            methodCamera(call, result);
        } else if ( call.method.equals("analytics_event") ) {
            methodAnalyticsEvent(call, result);
        } else {
            result.notImplemented();
        }
    }


    @SuppressWarnings("unchecked")
    private boolean methodInitNative(MethodCall call, MethodChannel.Result result){
        if ( activity == null ){
            result.success(null);
            return false;
        }

        Map<String, Object> retVals = new HashMap<>();
        retVals.put("platform", "android");

        int version = 1;
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        }catch (PackageManager.NameNotFoundException nex){
        }
        retVals.put("version", version);

        // ANDROID_ID can be null or empty. In that case the key is left out of the map, so the
        // Dart side sees it as absent.
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if( deviceId != null && !deviceId.isEmpty() )
            retVals.put("device_id", deviceId);

        Locale def = Locale.getDefault();
        if(def != null) retVals.put("country", def.getCountry());

        result.success(retVals);
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean methodDecrypt(MethodCall call, MethodChannel.Result result){
        if ( activity == null ){
            result.success(null);
            return false;
        }
        if( !(call.arguments instanceof Map) ) {
            result.success(null);
            return false;
        }

        Map<String, Object> arguments = call.arguments();
        if( arguments == null || arguments.size() <= 0 ){
            result.success(null);
            return false;
        }

        String key = (String) arguments.get("key");
        if( key == null || key.isEmpty() ) {
            result.success(null);
            return false;
        }

        byte[] encPayload = (byte[]) arguments.get("data");
        if( encPayload == null ) {
            result.success(null);
            return false;
        }
        Crypto crypto = new Crypto(key);
        result.success(crypto.decrypt(encPayload));
        return true;
    }

    /**
     * Needs a non-empty "key" and a "data" string. It replies with the Base64 text returned by
     * Crypto.encrypt.
     */
    @SuppressWarnings("unchecked")
    private boolean methodEncrypt(MethodCall call, MethodChannel.Result result){
        if ( activity == null ){
            result.success(null);
            return false;
        }
        if( !(call.arguments instanceof Map) ) {
            result.success(null);
            return false;
        }

        Map<String, Object> arguments = call.arguments();
        if( arguments == null || arguments.size() <= 0 ){
            result.success(null);
            return false;
        }

        String key = (String) arguments.get("key");
        if( key == null || key.isEmpty() ) {
            result.success(null);
            return false;
        }

        String payload = (String) arguments.get("data");
        if( payload == null ) {
            result.success(null);
            return false;
        }
        Crypto crypto = new Crypto(key);
        // getBytes uses the platform default charset, so the bytes encrypted are the string in
        // that encoding.
        result.success(crypto.encrypt(payload.getBytes()));
        return true;
    }

    /**
     * Only acknowledges with true; no AudioHelper call is made here, and the same holds for
     * methodResumeAll.
     */
    private void methodPauseAll(MethodChannel.Result result){
        result.success(true);
    }

    private void methodResumeAll(MethodChannel.Result result){
        result.success(true);
    }

    @SuppressWarnings("unchecked")
    private void methodPlayBackground(MethodCall call, MethodChannel.Result result){
        if( !(call.arguments instanceof Map) ) {
            result.success(false);
            return;
        }

        Map<String, Object> arguments = call.arguments();
        if( arguments == null || arguments.size() <= 0 ){
            result.success(false);
            return;
        }

        String soundKey = (String) arguments.get("key");
        if( soundKey == null || soundKey.isEmpty() ) {
            result.success(false);
            return;
        }

        Double volume = (Double) arguments.get("volume");
        if(volume == null) volume =1.0;
        Log.d(TAG, String.format("-- methodPlayBackground....%s, %f", soundKey, volume));
        AudioHelper.getInstance().playBackground(soundKey, volume.floatValue());
        result.success(true);
    }

    @SuppressWarnings("unchecked")
    private void methodVolumeBackground(MethodCall call, MethodChannel.Result result){
        if( !(call.arguments instanceof Map) ) {
            result.success(false);
            return;
        }

        Map<String, Object> arguments = call.arguments();
        if( arguments == null || arguments.size() <= 0 ){
            result.success(false);
            return;
        }

        Double volume = (Double) arguments.get("volume");
        if(volume == null) volume =1.0;
        Log.d(TAG, String.format("-- methodVolumeBackground..., %f", volume));
        AudioHelper.getInstance().updateBgVolume(volume.floatValue());
        result.success(true);
    }

    @SuppressWarnings("unchecked")
    private void methodPlayEffect(MethodCall call, MethodChannel.Result result){
        if( !(call.arguments instanceof Map) ) {
            result.success(false);
            return;
        }

        Map<String, Object> arguments = call.arguments();
        if( arguments == null || arguments.size() <= 0 ){
            result.success(false);
            return;
        }

        String soundKey = (String) arguments.get("key");
        if( soundKey == null || soundKey.isEmpty() ) {
            result.success(false);
            return;
        }

        Double volume = (Double) arguments.get("volume");
        if(volume == null) volume =1.0;

        Integer loopCount = (Integer) arguments.get("loop");
        if( loopCount == null ) loopCount = 0;
        Log.d(TAG, String.format("-- methodPlayEffect....%s, %f - %d", soundKey, volume, loopCount));
        AudioHelper.getInstance().playEffect(soundKey, volume.floatValue(), loopCount);
        result.success(true);
    }

    @SuppressWarnings("unchecked")
    private void methodStopEffect(MethodCall call, MethodChannel.Result result){
        if( !(call.arguments instanceof Map) ) {
            result.success(false);
            return;
        }

        Map<String, Object> arguments = call.arguments();
        if( arguments == null || arguments.size() <= 0 ){
            result.success(false);
            return;
        }

        String soundKey = (String) arguments.get("key");
        if( soundKey == null || soundKey.isEmpty() ) {
            result.success(false);
            return;
        }

        Log.d(TAG, String.format("-- methodStopEffect....%s", soundKey));
        AudioHelper.getInstance().stopEffect(soundKey);
        result.success(true);
    }

    @SuppressWarnings("unchecked")
    private boolean methodShare(MethodCall call, MethodChannel.Result shareResult) {
        if ( !(call.arguments instanceof Map) || activity == null ) {
            shareResult.success(false);
            return false;
        }

        final Map<String, Object> arguments = call.arguments();
        if( arguments == null || arguments.size() <= 0 ){
            shareResult.success(false);
            return false;
        }

        final String message = (String)arguments.get("message");
        final String image = (String)arguments.get("image");

        String shareLink = (String)arguments.get("path");

        if ( message == null || message.isEmpty() ) {
            shareResult.success(false);
            return false;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        if ( message != null && !message.isEmpty() )
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        if ( shareLink != null && !shareLink.isEmpty() )
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(shareLink));

        sendIntent.setType("text/plain");

        Intent shareIntent = createChooserPackage(activity, sendIntent);
        if ( shareIntent == null ) {
            shareResult.success(false);
            return false;
        }

        // The parameter hides the field of the same name, so this line is what stores it for
        // onActivityResult. A new share replaces any result stored earlier.
        this.shareResult = shareResult;
        sharedOpened = false;
        activity.startActivityForResult(shareIntent, SHARE_CODE);
        return true;
    }

    // Builds a chooser limited to messaging and social apps that handle plain-text sharing. Each
    // target carries the extras of sendIntent: the text and, when given, the stream.
    private static Intent createChooserPackage(Context context, Intent sendIntent) {
        final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> resolved = packageManager.queryIntentActivities(intent, 0);

        // When no app handles plain-text sends there is nothing to offer, and methodShare answers
        // false.
        final int N = resolved.size();
        if ( N == 0 )
            return null;

        final List<Intent> intents = new ArrayList<>(N);
        for (int i = 0; i < N; i++) {
            final ResolveInfo info = resolved.get(i);
            String packageName = info.activityInfo.packageName;
            Log.d(TAG, packageName);
            // Matching is by substring of the package name, so any package whose name contains one
            // of these words qualifies.
            if (packageName.contains("sms") || packageName.contains("twitter") || packageName.contains("facebook") ||
                    packageName.contains("messaging") || packageName.contains("kakao") || packageName.contains("messenger") ) {
                // LabeledIntent keeps each app's own label and icon in the chooser. The explicit
                // component points each entry at the exact activity that resolved.
                LabeledIntent labeledIntent = new LabeledIntent(packageName, info.loadLabel(packageManager), info.getIconResource());
                labeledIntent.setAction(Intent.ACTION_SEND)
                        .setPackage(packageName)
                        .setComponent(new ComponentName(packageName, info.activityInfo.name))
                        .setType("text/plain").putExtras(sendIntent);
                intents.add(labeledIntent);
            }
        }

        // Apps were found, but none of them passed the package filter.
        if ( intents.isEmpty() )
            return null;

        // createChooser takes a single target intent. The first matched app becomes that target
        // and the rest go into EXTRA_INITIAL_INTENTS; for example, three matches give one target
        // plus two initial intents.
        final Intent chooser = Intent.createChooser(intents.remove(0), "Choose app to share.");
        final int extraN = intents.size();
        if ( extraN > 0 )
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[extraN]));
        return chooser;
    }


    @SuppressWarnings("unchecked")
    private boolean methodCamera(MethodCall call, MethodChannel.Result result){
        if ( activity == null ){
            result.success(null);
            return false;
        }

        Map<String, Object> arguments = call.arguments();
        if( arguments == null || arguments.size() <= 0 ){
            result.success(null);
            return false;
        }

        String type = (String) arguments.get("type");
        if( type == null || type.isEmpty() ) {
            result.success(null);
            return false;
        }

        picker.open(type, result);
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean methodProducts(MethodCall call, MethodChannel.Result result){
        Map<String, Object> arguments = call.arguments();
        if( arguments == null || arguments.size() <= 0 ){
            result.success(null);
            return false;
        }

        List<String> skuList = (List<String>) arguments.get("sku");
        if( skuList == null || skuList.isEmpty() || skuList.size() <= 0 ) {
            result.success(null);
            return false;
        }

        final String name = (String) arguments.get("name");
        if( !IAB.getInstance().fetchProducts(new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                Log.d(TAG, String.valueOf(skuDetailsList));
                result.success(productsIAB(skuDetailsList));
            }
        }, skuList, name) ) {
            result.success(new ArrayList<Map<String, Object>>());
            return true;
        }

        return true;
    }

    // Converts SKU details to maps sorted by price, highest first.
    private List<Map<String, Object>> productsIAB(List<SkuDetails> details){
        List<Map<String, Object>> products = new ArrayList<>();
        if(details == null) return products;

        for(SkuDetails sku : details){
            Map<String, Object> metaMap = new HashMap<>();
            metaMap.put("id", sku.getSku());
            // Converts price micros to a decimal amount; for example, 1990000 micros gives 1.99.
            // This Double is also the sort key below.
            metaMap.put("price", sku.getPriceAmountMicros() / 1000000.0d);
            metaMap.put("price_str", sku.getPrice());
            // Drops the first parenthesised span from the title and trims the rest; for example,
            // "Gems (Game)" becomes "Gems".
            metaMap.put("title", removeBetween(sku.getTitle(), "(", ")").trim());
            metaMap.put("desc", sku.getDescription());
            products.add(metaMap);
        }

        Collections.sort(products, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> p1, Map<String, Object> p2) {
                // The arguments are swapped (p2 against p1), so higher prices come first.
                return ((Double)p2.get("price")).compareTo((Double)p1.get("price"));
            }
        });

        return products;
    }

    @SuppressWarnings("unchecked")
    private boolean methodPurchase(MethodCall call, MethodChannel.Result result){
        if( !(call.arguments instanceof Map) || activity == null ){
            result.success(false);
            return false;
        }

        Map<String, Object> arguments = call.arguments();
        if( arguments == null || arguments.size() <= 0 ){
            result.success(false);
            return false;
        }

        String idKey = (String) arguments.get("id");
        if( idKey == null || idKey.isEmpty() ) {
            result.success(false);
            return false;
        }

        result.success(IAB.getInstance().purchase(idKey));

        return true;
    }

    /**
     * Finds the first span that starts with openTag and ends at the next closedTag after it.
     * String.replace then removes every copy of that exact text, not only the first one. Null
     * inputs give an empty string.
     */
    public String removeBetween(String string, String openTag, String closedTag) {
        if (string == null || openTag == null || closedTag == null)
            return "";

        int i = string.indexOf(openTag);
        if (i != -1) {
            int j = string.indexOf(closedTag, i + openTag.length());
            if (j != -1) {
                return string.replace(string.substring(i, j + closedTag.length()), "");
            }
        }
        return "";
    }

    /*
        [0] STR - KEY                 => "view" or custom event
        [1] STR - CONTENT ID          => content id or event name
        [2] MAP - custom attribute values
         */
    @SuppressWarnings("unchecked")
    private boolean methodAnalyticsEvent(MethodCall call, MethodChannel.Result result){
        ArrayList<Object> arguments = call.arguments();
        if( arguments == null || arguments.size() <= 2 ){
            result.success(false);
            return false;
        }

        String type = (String)arguments.get(0);
        String contentId = (String)arguments.get(1);

        if( type == null || type.isEmpty() || contentId == null || contentId.isEmpty() ) {
            result.success(false);
            return false;
        }

        Log.d("methodAnalyticsEvent", String.format("%s, %s", type, contentId));
        if( type.equals("view") ){
            ContentViewEvent contentView = new ContentViewEvent();
            contentView.putContentId(contentId);
            contentView.putCustomAttribute("language", getLanguage());
            contentView.putCustomAttribute("region", getCountry());
            Answers.getInstance().logContentView(contentView);
        }else{
            CustomEvent customEvent = new CustomEvent(contentId);
            if( arguments.size() > 2 && arguments.get(2) instanceof Map ) {
                Map<String, Object> values = (Map<String, Object>)arguments.get(2);
                for( Map.Entry<String, Object> entry : values.entrySet() ) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if( value instanceof String )
                        customEvent.putCustomAttribute(key, (String)value);
                    else if ( value instanceof Number )
                        customEvent.putCustomAttribute(key, (Number)value);
                }
            }
            customEvent.putCustomAttribute("language", getLanguage());
            customEvent.putCustomAttribute("region", getCountry());
            Answers.getInstance().logCustom(customEvent);
        }

        result.success(true);
        return true;
    }

    /**
     * Falls back to "Unknown" when the default locale has no country, as with a language-only
     * locale.
     */
    private String getCountry(){
        String def = Locale.getDefault().getCountry();
        return def == null || def.isEmpty() ? "Unknown" : def;
    }

    private String getLanguage(){
        String def = Locale.getDefault().getLanguage();
        return def == null || def.isEmpty() ? "Unknown" : def;
    }

    /**
     * Clears the flag. Android delivers onActivityResult before onResume, so the share result
     * still reads the value that was set while the app was away.
     */
    protected void onResume() {
        sharedOpened = false;
    }

    /**
     * Marks that the activity left the foreground after the chooser opened. onActivityResult
     * reports this as a completed share.
     */
    protected void onStop() {
        sharedOpened = true;
    }

    /**
     * Answers the stored share result with sharedOpened when the chooser returns. Other request
     * codes are ignored here.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == SHARE_CODE ) {
            Log.d(TAG, String.format("SHARED....%s", String.valueOf(sharedOpened)));
            if ( shareResult != null )
                shareResult.success(sharedOpened);
        }
    }
}

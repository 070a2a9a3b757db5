/*
 * Answers Flutter method calls for the host app. The activity registers itself as the handler on
 * two method channels, "com.jaltalin.shopkeeper/native" and "AppConfig". It dispatches on the
 * method name alone, so either channel accepts every command. Third-party SDK setup (crash
 * reporting, analytics, the map SDK and the face-login bridge) happens only when Dart sends
 * "config", not in onCreate. The face-login manager is built once and kept in mFaceLoginManager,
 * so repeat "config" calls skip it.
 */
package com.jaltalin.shopkeeper

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.baidu.mapapi.SDKInitializer
import com.jaltalin.shopkeeper.tencent_face.TencentFaceLoginManager
import com.jaltalin.shopkeeper.tencent_face.TencentFaceLoginPigeon
import com.umeng.commonsdk.UMConfigure
import com.umeng.umcrash.UMCrash
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : FlutterActivity(), MethodChannel.MethodCallHandler {
    private var mMethodChannel: MethodChannel? = null //flutter和android交互通道

    /**
     * Shares onMethodCall with mMethodChannel; nothing in the handler checks which channel a call
     * came from.
     */
    private var mConfigChannel: MethodChannel? = null

    /**
     * Set on the first "config" call; the null check there stops later calls from building a
     * second manager or registering the host API again.
     */
    private var mFaceLoginManager: TencentFaceLoginManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)   //初始化flutter


    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The null checks keep an existing channel and handler if configureFlutterEngine runs
        // again on this activity instance.
        if(mMethodChannel == null){
            mMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger,"com.jaltalin.shopkeeper/native")
            mMethodChannel!!.setMethodCallHandler(this)
        }

        if(mConfigChannel == null){
            mConfigChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger,"AppConfig")

            mConfigChannel!!.setMethodCallHandler(this)
        }
    }

    /**
     * Unknown names get notImplemented; every known name is answered with success, getCompileDate
     * with a string and the rest with null.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "moveTaskToBack") {
            this.moveTaskToBack(true)
            result.success(null)
        } else if (call.method == "getCompileDate") {
            result.success(getCompileDate())
        } else if (call.method == "config") {
            configThirdPartySdk()
            result.success(null)
        }else if(call.method == "navigateToSysWebView"){
            // Only a map argument holding a non-null "webUrl" opens a browser; otherwise nothing
            // happens, yet success is still sent below.
            if(null != call.arguments && call.arguments is Map<*,*>){
                val map : Map<*,*> = call.arguments as Map<*,*>
                map["webUrl"]?.let {
                    openSystemBrowser(it as String)
                }
            }
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    private fun openSystemBrowser(url:String){
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW,uri)
        startActivity(intent)

    }

    private fun configThirdPartySdk() {
        // Turns on every log category listed here for UMCrash; initConfig takes them before the
        // analytics preInit call.
        val bundle = Bundle().apply {
            putBoolean("enableJavaLog", true)
            putBoolean("enableNativeLog", true)
            putBoolean("enableUnexpLog", true)
            putBoolean("enableANRLog", true)
            putBoolean("enablePaLog", true)
            putBoolean("enableLaunchLog", true)
            putBoolean("enableNetLog", true)
            putBoolean("enableMemLog", true)
        }
        UMCrash.initConfig(bundle)

        val appName = "Umeng"
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", appName)
        UMConfigure.setLogEnabled(true)

        UmengCommonSdkPlugin.setContext(this)

        Log.i("UMLog", "onCreate@MainActivity")
        // 在使用百度定位之前必须申请同意隐私授权并且同意使用后，
        // 只需要设置 true（同意） 参数即可.
        // 请于SDKInitializer.initialize 方法之前调用.
        SDKInitializer.setAgreePrivacy(applicationContext, true)
        SDKInitializer.initialize(applicationContext)

        //人脸登录

            if (mFaceLoginManager == null) {
                // The Flutter API object carries native-to-Dart calls, while setup registers the
                // same manager to receive Dart-to-native calls on the same messenger.
                val api =
                    TencentFaceLoginPigeon.TencentFaceLoginFlutterApi(flutterEngine?.dartExecutor?.binaryMessenger)
                val manager =
                    TencentFaceLoginManager(this, api)
                mFaceLoginManager = manager
                TencentFaceLoginPigeon.TencentFaceLoginHostApi.setup(
                    flutterEngine?.dartExecutor?.binaryMessenger,
                    manager
                )
            }


    }

    /**
     * Formats a fixed epoch-millisecond constant, so the text never changes between calls, though
     * the time shown follows the device's default time zone.
     */
    private fun getCompileDate(): String {
        val timestamp = 1729477582683
        val date = Date(timestamp)
        val sdf = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.getDefault()
        )
        return sdf.format(date)
    }
}

/*
 * Sets up AppLovin MAX mediation, and Amazon ad registration when an Amazon app ID is configured,
 * from the "additionalConfig" section of TTPConfiguration. initializeMediation runs the SDK setup
 * once, on a background thread, and reports success to the caller's listener from the SDK's init
 * callback. An app lifecycle listener registered in init also manages an optional on-screen "Max
 * Debug" button. It is scheduled on resume, added only after mediationInitialized is set, and
 * removed on pause. maxDebuggerButton is the shared state linking these paths.
 */
package com.privotec.adsmanager

import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPMediationProvider
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import com.privotec.ttplugins.ttpcore.stopwatch.Stopwatch
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class TTPMediationProviderImpl(serviceMap : TTPServiceManager.ServiceMap) : TTPMediationProvider {

    private val mAppLifeCycleMgr: TTPAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr::class.java)
    private val mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    /**
     * Written only by the SDK init callback and read by the resume timer task, so a resume before
     * init completes schedules no button.
     */
    private var mediationInitialized = false
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)
    private var mShouldShowDebugger : Boolean = false
    /**
     * Non-null exactly while a debug button is attached. It is assigned on the UI thread in
     * addDebugButton and cleared in onPaused.
     */
    private var maxDebuggerButton: Button? = null
    private var debugButtonTimer: Timer? = null
    private var mAmazonAppId : String = ""
    private var mAmazonDebug : Boolean = false
    private val applovinKeyFromAdditionalConfig: String
    private var maxUserTestMode: Boolean = false

    /**
     * Picks the SDK key in this order: a non-empty customApplovinSdkKey from config, then the key
     * for the one special package, then the debug key for the listed test packages, then the
     * default key.
     */
    private fun getApplovinKeyForBundle() : String {

        val packageName = mAppInfo.activity.packageName

        // True only for the four listed package names. Any other package falls through to the
        // default key unless it matches the special case above.
        var debugMode = (packageName == "com.tabtaleint.ttplugins"
                || packageName == "com.sunstorm.ttplugins"
                || packageName == "com.tabtaleint.ttpluginsclik"
                || packageName == "com.tabtaleint.ttplugins.amazon")


        val key = when {
            packageName == "com.multicastgames.venomSurvive" -> {
                "YOUR_APPLOVIN_SDK_KEY_CUSTOM"
            }
            debugMode == true -> {
                "YOUR_APPLOVIN_SDK_KEY_DEBUG"
            }
            else -> {
                "YOUR_APPLOVIN_SDK_KEY_DEFAULT"
            }
        }

        // An empty configured key counts as absent. For example, customApplovinSdkKey "" becomes
        // null, so the when-based key is returned.
        var configKey: String? = applovinKeyFromAdditionalConfig
        if (configKey.isNullOrEmpty())
            configKey = null

        Log.v(TAG, "applovinKeyForBundle: ${configKey ?: key}")
        return configKey ?: key
    }

    /**
     * Reads every config field before registering the lifecycle listener, so the callbacks always
     * see the configured values.
     */
    init {
        val config = serviceMap.getService(TTPConfiguration::class.java)
        val additionalConfig = config.getConfiguration("additionalConfig")
        mShouldShowDebugger = additionalConfig.optBoolean("maxDebugger")
        mAmazonAppId = additionalConfig.optString("amazonAppId")
        mAmazonDebug = additionalConfig.optBoolean("amazonDebug", false)
        applovinKeyFromAdditionalConfig = additionalConfig.optString("customApplovinSdkKey")
        maxUserTestMode = additionalConfig.optBoolean("maxUserTestMode", false)

        mAppLifeCycleMgr.register(
            object :AppLifeCycleOptionalListener() {
                override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                    if (mShouldShowDebugger) {
                        // Cancelling the previous timer means repeated resumes leave only one
                        // pending task, which runs 3000 ms after the latest resume.
                        debugButtonTimer?.cancel()

                        debugButtonTimer = Timer()
                        debugButtonTimer?.schedule(object : TimerTask() {
                            override fun run() {
                                // Runs on the Timer's own thread. addDebugButton moves the view
                                // work onto the UI thread.
                                if (mediationInitialized) {
                                    addDebugButton()
                                }
                            }
                        }, 3000)
                    }
                }

                override fun onPaused() {
                    // Cancelling here stops a pending resume task from adding a button while
                    // paused.
                    debugButtonTimer?.cancel()
                    debugButtonTimer = null
                    if (maxDebuggerButton != null) {
                        // The button goes with the full-screen layout that holds it.
                        val container = maxDebuggerButton?.parent as ViewGroup
                        (container.parent as ViewGroup).removeView(container)
                        maxDebuggerButton = null
                    }
                }
            }
        )
    }
    override fun initializeMediation(listener: TTPMediationProvider.TTPMediationProviderListener) {
        TTPBreadCrumbs.writeBreadCrumb("mediationInit: Max")
        Stopwatch.getStopwatchInstance().start("MediationInit")
        // Only the first call continues. Later calls return without starting another SDK setup.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }
        // One-off executor so Amazon and AppLovin setup run off the caller's thread in that order.
        // shutdown at the end of the task lets its thread finish.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            initAmazon()
            Log.d(TAG, "initializeMediation: applovinKeyForBundle: ${getApplovinKeyForBundle()}")
            val initConfigBuilder = AppLovinSdkInitializationConfiguration.builder(
                getApplovinKeyForBundle(),
                mAppInfo.activity
            ).setMediationProvider(AppLovinMediationProvider.MAX)

            // Registers this device's advertising ID as a test device when maxUserTestMode is on.
            if (maxUserTestMode) {
                initConfigBuilder.setTestDeviceAdvertisingIds(listOf(TTPUtils.getAdvertisingId()))
            }

            val sdk = AppLovinSdk.getInstance(mAppInfo.activity)
            sdk.settings.setVerboseLogging(true)
            sdk.initialize(initConfigBuilder.build(),
                AppLovinSdk.SdkInitializationListener { configuration ->
                    mediationInitialized = true
                    if (mShouldShowDebugger) { addDebugButton() }
                    listener.onInit(true)
                })

            executor.shutdown()
        }

        // These run as soon as the task is queued, not when the SDK reports that init is done.
        Stopwatch.getStopwatchInstance().stop("MediationInit")
        TTPBreadCrumbs.writeBreadCrumb("mediationInitFinished: Max")
    }

    override fun appOpenShouldWaitForMedInit() : Boolean {
        return true
    }

    override fun setMobileAsConfig(
        tagForChildDirectedTreatment: Boolean,
        isUA: Boolean,
        testDevices: MutableList<String>?
    ) {
    }

    private fun initAmazon() {
        Log.d(TAG, "initAmazon: amazonAppId-$mAmazonAppId")
        // Amazon registration is skipped entirely when amazonAppId is empty.
        if (mAmazonAppId.isNullOrEmpty() == false) {
            AdRegistration.getInstance(mAmazonAppId, mAppInfo.activity)
            AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
            AdRegistration.enableLogging(true)
            AdRegistration.enableTesting(mAmazonDebug)
        }
    }

    internal fun addDebugButton() {
        val activity = mAppInfo.activity

        activity.runOnUiThread {
            // Checked on the UI thread, where maxDebuggerButton is assigned, so two close calls
            // add one button.
            if (maxDebuggerButton != null)
                return@runOnUiThread

            // On a 1080x1920 display the button is 540x240, placed 540 px from the left and 120 px
            // from the top. That puts it in the upper right half.
            val displayMetrics = DisplayMetrics()
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels
            val width = displayMetrics.widthPixels
            val content = activity.getWindow().getDecorView().findViewById<View>(android.R.id.content) as ViewGroup
            val rl: RelativeLayout = RelativeLayout(activity)
            val rlParam: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            rl.setLayoutParams(rlParam)
            val rlParam2: RelativeLayout.LayoutParams =
                RelativeLayout.LayoutParams(width/2, height/8)
            rlParam2.setMargins(width/2, height/16, 0, 0)
            val button: Button = Button(activity)
            button.setText("Max Debug")
            button.setLayoutParams(rlParam2)
            button.setAlpha(.2F)
            button.setOnClickListener(View.OnClickListener {
                Log.v(TAG, "We thank you for your clik :)")
                AppLovinSdk.getInstance(activity).showMediationDebugger()
            })
            // Assigned before the views are attached, so the null check above blocks a second add
            // from a queued call.
            maxDebuggerButton = button
            // The full-screen layout is added to the activity's content view. onPaused removes
            // this layout, not just the button.
            content.addView(rl)
            rl.addView(button)
        }
    }

    companion object {
        private val TAG = "TTPMediationProviderImpl"
    }
}

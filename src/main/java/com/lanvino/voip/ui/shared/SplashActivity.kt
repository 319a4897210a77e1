/*
 * Runs the launch screen that waits for start-up work before opening the main screen or a
 * forwarded intent. onCreate stops at once if the application is shutting down. On GD builds it
 * waits for onAuthorized; otherwise it goes straight to afterGDIsAuthorized, which subscribes to
 * the combined init-step count and starts the service. The step count drives the bar and status
 * text, and reaching 5 calls finishSplash. finishSplash starts mNextIntent or MainActivity, first
 * requesting CALL_PHONE for call intents.
 */
package com.lanvino.voip.ui.shared

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.graphics.drawable.DrawableWrapper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.lanvino.common.BriaApplication
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.mdm.gd.GoodLibraryWrapper
import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodStateListenerWrapper
import com.lanvino.common.metrics.PerfLog
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.android.EntryPointTracker
import com.lanvino.common.modules.android.IncomingCallWakeLock
import com.lanvino.common.startup.MainActivityDependencies
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.functions.BiFunction

import kotlin.math.floor

class SplashActivity : Activity(), IGoodStateListenerWrapper {

	/**
	 * Set to false when the GD UI is shown and to true on the first onAuthorized, which makes any
	 * later onAuthorized return early.
	 */
	private var mGoodAlreadyAuthorized = false
	/**
	 * Copy of the ORIGINAL_INTENT extra, filled in startAllServices; null means finishSplash opens
	 * MainActivity instead.
	 */
	private var mNextIntent: Intent? = null
	private var mProgressDisplayText: TextView? = null
	private lateinit var mProgressBar: ProgressBar
	/**
	 * Progress subscription, disposed in onDestroy; it stays null when onCreate exits early.
	 */
	private var mProgressDisposable: Disposable? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		Log.d(TAG, "onCreate() called on ${Integer.toHexString(hashCode())}")
		super.onCreate(savedInstanceState)
		EntryPointTracker.track(TAG)
		// Returning before setContentView leaves the views and the subscription unset, so
		// onDestroy only has a null disposable to skip.
		if (BriaGraph.application.isApplicationShuttingDown) {
			Log.e(TAG, "onCreate: app is shutting down, finishing activity...")
			Toast.makeText(this, R.string.tStillExiting, Toast.LENGTH_LONG).show()
			finish()
			return
		}
		val trace: PerfLog.Trace = PerfLog.startTrace("SplashActivity#onCreate")
		setContentView(R.layout.activity_splash)
		mProgressDisplayText = findViewById<TextView>(R.id.splash_progress_title)
		mProgressBar = findViewById(R.id.splash_progress_bar_controllers)
		// A max of 100 matches the percentage computed from the step count in subscribeInitSteps.
		mProgressBar.max = 100
		if (Utils.Build.isGoodDynamicsBuild(this)) {
			showGoodUi()
		} else {
			updateSplashTitle()
			afterGDIsAuthorized()
		}
		trace.stop()
	}

	private fun subscribeInitSteps() {
		// combineLatest emits the sum of both step counters whenever either changes, but only
		// after each has emitted once. The main-thread scheduler posts every value. Each value is
		// therefore handled after the current main-thread call has finished, including
		// startAllServices, which sets mNextIntent.
		mProgressDisposable = Observable.combineLatest(
			ControllerAndSipStackInitializer.controllerInitStepsObservable,
			MainActivityDependencies.getStepsObservable(),
			BiFunction({ a: Int, b: Int -> a + b })
		)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe ({ progressStep ->
				
					val progress = floor(((progressStep.toFloat() / 5).toDouble() * 100)).toInt()

					// The sum is scaled against 5 steps. A sum of 1 gives 20 and shows the
					// controllers text. A sum of 2 gives 40 and a sum of 3 gives 60, both showing
					// the controllers-ready text. A sum of 4 gives 80 and shows the SDK text, and
					// a sum of 5 gives 100.
					setProgressCompat(progress)

					// Text describing actual step
					when {
						progress < 40 -> mProgressDisplayText!!.setText(R.string.tInitializingControllers)
						progress < 70 -> mProgressDisplayText!!.setText(R.string.tInitializingControllersReady)
						else -> mProgressDisplayText!!.setText(R.string.tInitializingSdk)
					}


					// A sum of 5 or more finishes the splash.
					if (progressStep >= 5) { // Finish splash when ready
						finishSplash()
					}
				}){ throwable -> throw OnErrorNotImplementedException(throwable) }
	}

	/**
	 * The animated setProgress overload exists only from API 24 (N); older versions set the value
	 * without animation.
	 */
	private fun setProgressCompat(progress : Int) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			mProgressBar.setProgress(progress, true)
		else
			mProgressBar.progress = progress
	}

	/**
	 * Displays application name in splash screen.
	 */
	private fun updateSplashTitle() {
		// The integer resource selects where the name appears. A value of 1 shows the top
		// container with the bold name, and 2 shows only the bottom container. A value of 0, or
		// any other value, leaves both containers as laid out.
		val splashNamePosition = baseContext.resources.getInteger(R.integer.splash_app_name_positions)
		val splashNameTopContainer = findViewById<RelativeLayout>(R.id.splash_name_container_top)
		val splashNameBottomContainer = findViewById<RelativeLayout>(R.id.splash_name_container_bottom)
		val splashNameText = findViewById<TextView>(R.id.activity_splash_name_primary)

		when (splashNamePosition) {
			SPLASH_NAME_POSITION_TOP -> {
				splashNameTopContainer.visibility = View.VISIBLE
				val boldSpannable = SpannableStringBuilder(Utils.Build.getApplicationName(this))
				boldSpannable.setSpan(StyleSpan(Typeface.BOLD), 0, Utils.Build.getApplicationName(applicationContext).length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
				splashNameText.text = boldSpannable
			}
			SPLASH_NAME_POSITION_BOTTOM -> splashNameBottomContainer.visibility = View.VISIBLE
		}
	}

	override fun onStart() {
		super.onStart()
		val trace: PerfLog.Trace = PerfLog.startTrace("SplashActivity#onStart")
		// Runs on every start, so the bars and the task entry are recoloured each time the
		// activity comes back to the foreground.
		recolorStatusBar(R.string.app_name, R.drawable.icon_alert_dialog)
		recolorNavigationBar()
		trace.stop()
	}


	private fun showGoodUi() {
		MdmUtils.applyGoodBranding(this, AndroidUtils.getDrawable(this, R.drawable.brand_logo))
		mGoodAlreadyAuthorized = false
		GoodLibraryWrapper.startGdFragment(this)
	}

	private fun startAllServices() {
		Log.d(TAG, "startBriaService: Starting")
		// The service class comes from ModuleClassFinder, and the extra records this activity as
		// the intent source.
		val intent = Intent(this, ModuleClassFinder.getInstance().getServiceClass())
		intent.putExtra("EXTRA_INTENT_SOURCE", "Intent source is: $TAG")
		val originalIntent = this.intent.getParcelableExtra<Intent>("ORIGINAL_INTENT")
		if (originalIntent != null) {
			mNextIntent = Intent(originalIntent)
		}
		IncomingCallWakeLock.releaseWakeLock()
		AndroidUtils.startServiceCompat(this, intent, TAG)
	}

	private fun finishSplash() {
		Log.d(TAG, "Finishing splash: Connected!")
		// Only call intents need CALL_PHONE. When it is missing, the request is made and the flow
		// resumes in onRequestPermissionsResult, which checks the same request code 106.
		if (mNextIntent?.action == Intent.ACTION_CALL) {
			Log.i(TAG, "Finishing splash - action: ACTION_CALL ")
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				Log.i(TAG, "Finishing splash - Don't have permission for ACTION_CALL")
				ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 106)
				
				return
			}
		}
		Log.d(TAG, "Finishing splash: Going to next activity...")
		if (mNextIntent == null) {
			Log.d(TAG, "Starting activity: " + MainActivity::class.java)
			startActivity(Intent(this, MainActivity::class.java))
		} else {
			Log.d(TAG, "Starting activity: $mNextIntent")
			startActivity(mNextIntent)
		}
		finish()
	}


	override fun onDestroy() {
		Log.d(TAG, "onDestroy: Destroying")
		super.onDestroy()
		dispose(mProgressDisposable)

	}

	/**
	 * Skips null or already disposed subscriptions, so onDestroy can call it after an early
	 * finish.
	 */
	private fun dispose(disposable: Disposable?) {
		if (disposable != null && !disposable.isDisposed) {
			disposable.dispose()
		}
	}

	override fun onAuthorized() {
		Log.d(TAG, "GD: SplashActivity.onAuthorized() is called at the beginning")
		if (mGoodAlreadyAuthorized) {
			return
		}
		mGoodAlreadyAuthorized = true
		BriaApplication.getInstance().afterGDIsAuthorized()
		afterGDIsAuthorized()
	}

	private fun afterGDIsAuthorized() {
		subscribeInitSteps()
		Log.d(TAG, "GD: SplashActivity.onAuthorized() is called at the end")
		startAllServices()
	}

	/**
	 * This and the following GD callbacks only log, except onWiped, which erases the app's data
	 * through MdmUtils.
	 */
	override fun onLocked() {
		Log.d(TAG, "GD: SplashActivity.onLocked() called.")
	}

	override fun onUpdateConfig(config: Map<String, Any>) {
		Log.d(TAG, "GD: SplashActivity.onUpdateConfig() called. Parameter: $config")
	}

	override fun onUpdatePolicy(policy: Map<String, Any>) {
		Log.d(TAG, "GD: SplashActivity.onUpdatePolicy() called. Parameter: $policy")
	}

	override fun onUpdateServices() {
		Log.d(TAG, "GD: SplashActivity.onUpdateServices() called.")
	}

	override fun onUpdateEntitlements() {
		Log.d(TAG, "GD: SplashActivity.onUpdateEntitlements() called.")
	}

	override fun onWiped() {
		Log.d(TAG, "GD: SplashActivity.onWiped() called.")
		MdmUtils.wipeAllData(this)
		Log.d(TAG, "GD: SplashActivity.onWiped() finished.")
	}

	/**
	 * On grant, the pending intent is started; on denial or an empty result, MainActivity is
	 * started. In both cases this activity is finished.
	 */
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// Only one permission is requested with code 106, so grantResults[0] is its result. When
		// it is granted and there is no pending intent, the activity just finishes.
		if (requestCode == 106) {
			if (!grantResults.isEmpty()) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (mNextIntent != null) {
						Log.d(TAG, "Starting activity: ${mNextIntent}")
						startActivity(mNextIntent)
					}
					finish()
					return
				}
			}
			Log.d(TAG, "Starting activity: " + MainActivity::class.java)
			startActivity(Intent(this, MainActivity::class.java))
			finish()
		}
	}

	@SuppressLint("NewApi")
	fun recolorStatusBar(@StringRes appName: Int, @DrawableRes appIcon: Int) {

		// The status bar uses a darkened brand color, while the task entry below uses the plain
		// brand color.
		val primaryDark = Coloring.darkenColor(ContextCompat.getColor(this, R.color.DefColorBrandDefault))

		val window = window
		window.statusBarColor = primaryDark

		val title = getString(appName)

		val primaryColor: Int = ContextCompat.getColor(this, R.color.DefColorBrandDefault)
		val tint: Int = Coloring.getContrastColor(primaryColor)

		// Chromebooks get a title-only entry, and from API 28 (P) the icon is passed as a resource
		// id. Earlier versions need a bitmap, so the icon is tinted with the brand color's
		// contrast color and its bitmap is taken.
		val taskDescription: ActivityManager.TaskDescription
		if (Utils.System.isChromebook(applicationContext)) {
			taskDescription = ActivityManager.TaskDescription(title)
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			taskDescription = ActivityManager.TaskDescription(title, appIcon, primaryColor)
		} else {
			val icon = (colorDrawable(getDrawable(appIcon), tint) as BitmapDrawable?)!!.bitmap
			taskDescription = ActivityManager.TaskDescription(title, icon, primaryColor)
		}
		setTaskDescription(taskDescription)
	}

	private fun recolorNavigationBar() {
		// GD builds never recolour the navigation bar; other builds do so only when the
		// FeatureRecolorNavigationBar setting is on.
		if (!Utils.Build.isGoodDynamicsBuild(this)) {
			if (Settings.get(applicationContext).getBool(ESetting.FeatureRecolorNavigationBar)) {
				val primaryDark = Coloring.darkenColor(ContextCompat.getColor(this, R.color.DefColorBrandDefault))
				val window = window
				window.navigationBarColor = primaryDark
			}
		}
	}

	/**
	 * Returns a copy of the drawable tinted with the given color.
	 */
	@Suppress("DEPRECATION")
	fun colorDrawable(drawable: Drawable?, @ColorInt color: Int): Drawable? {
		if (drawable !is BitmapDrawable) {
			return colorUnknownDrawable(drawable, color)
		}

		val bitmap: Bitmap = drawable.bitmap
		// A new bitmap of the same size and config is drawn with an SRC_ATOP color filter. The
		// filter paints the color over every pixel while keeping the source alpha, so the icon
		// shape stays and the original bitmap is untouched.
		val mutableBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
		val mutablePaint = Paint()
		val mutableCanvas = Canvas(mutableBitmap)
		mutablePaint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
		mutableCanvas.drawBitmap(bitmap, 0f, 0f, mutablePaint)
		return BitmapDrawable(resources, mutableBitmap)
	}

	/**
	 * Tries to use whatever means there is to apply color.
	 */
	fun colorUnknownDrawable(drawable: Drawable?, @ColorInt color: Int): Drawable? {
		var colored = drawable

		// DrawableWrapper instances are tinted through DrawableCompat and then unwrapped, so the
		// caller gets the unwrapped drawable back.
		if (drawable is DrawableWrapper) {
			colored = DrawableCompat.wrap(drawable)
			DrawableCompat.setTint(colored, color)
			DrawableCompat.setTintMode(colored, PorterDuff.Mode.SRC_ATOP)
			colored = DrawableCompat.unwrap(colored!!)
		} else {
			try {
				// The new drawable from the constant state is mutated so that its color filter
				// does not change other drawables sharing that state. A null drawable, or one
				// without a constant state, throws here, and the catch returns the input
				// unchanged.
				val constantState = drawable!!.constantState!!
				colored = constantState.newDrawable()
				colored.mutate()

				colored.colorFilter = BlendModeColorFilterCompat
					.createBlendModeColorFilterCompat(
						color,
						BlendModeCompat.SRC_ATOP
					)
			} catch (e: Exception) {
				if (drawable != null)
					Log.d(TAG, "Failed to color unknown drawable: ${drawable.javaClass.simpleName}")
			}
		}
		return colored
	}

	companion object {
		private const val TAG = "SplashActivity"
		/**
		 * Values of the splash_app_name_positions integer resource, read in updateSplashTitle.
		 */
		private const val SPLASH_NAME_POSITION_NONE = 0
		private const val SPLASH_NAME_POSITION_TOP = 1
		private const val SPLASH_NAME_POSITION_BOTTOM = 2
	}
}

/*
 * Robolectric tests that bring MainActivity up and check what it shows: dialogs, snackbars,
 * permission requests and activities it starts. Each test builds the activity with start(), which
 * runs the full lifecycle and then drains the main looper. The test then changes network state,
 * posts NotificationCenter events or feeds results back into the activity. It reads the outcome
 * from the latest dialog, from the snackbar texts found in the window's view tree, or from the
 * shadows' records of started activities.
 */
package com.ixbelor.pro.ui.activities

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.ixbelor.pro.App
import com.ixbelor.pro.R
import com.ixbelor.pro.ext.components
import com.ixbelor.pro.utils.Events
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import team.androider.library.NotificationCenter

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The test Application; its system services and package manager are Robolectric shadows the
     * tests can reconfigure.
     */
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @After
    fun tearDown() {
        // Koin's context is global and outlives each test's Application, so it is stopped after
        // every test to keep one test's definitions out of the next.
        stopKoin()
    }

    /**
     * setup() takes the activity through create, start, resume and visible; idling afterwards runs
     * whatever startup posted to the main looper, so dialogs and snackbars exist before the
     * asserts.
     */
    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    /**
     * Runs every task on the main looper that is due at the current clock time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first walk from the decor view collecting the text of every material snackbar_text
     * view, in walk order; an empty list means no snackbar is attached to this window.
     */
    private fun snackbars(activity: Activity): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (view.id == com.google.android.material.R.id.snackbar_text) texts.add((view as TextView).text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }

    /**
     * Throws if no dialog has been shown yet, since getLatestDialog is then null.
     */
    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun startShowsTheRateDialog() {
        start()
        // A first start with default state is expected to open the rate dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(app.getString(R.string.rate_notification_description), dialogMessage())
    }

    @Test
    fun startWithoutNetworkShowsTheOfflineSnackbar() {
        // Cleared before start so the activity's startup check already sees no network.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = start().get()
        assertEquals(listOf(app.getString(R.string.internet_connection_message)), snackbars(activity))
    }

    @Test
    fun lostNetworkIsAskedAnewAndShowsTheSnackbar() {
        val activity = start().get()
        // Robolectric's default active network is connected, so the app starts online.
        assertTrue(app.components.utils.isNetworkAvailable())
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // Each registered callback is told the network was lost; isNetworkAvailable must then
        // report the new state rather than a value cached at startup.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        idle()
        assertFalse(app.components.utils.isNetworkAvailable())
        assertEquals(listOf(app.getString(R.string.internet_connection_message)), snackbars(activity))
    }

    @Test
    fun pauseStopsListening() {
        val controller = start()
        controller.pause()
        // Pausing is expected to unregister every network callback and stop listening for events,
        // so the timeout post below shows no snackbar.
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        NotificationCenter.post(Events.timeoutError, R.string.timeout_error)
        idle()
        assertTrue(snackbars(controller.get()).isEmpty())
    }

    @Test
    fun errorEventShowsItsString() {
        val activity = start().get()
        // The event carries a string resource id, and the activity is expected to show that
        // string.
        NotificationCenter.post(Events.streamingExtractionError, R.string.extraction_error)
        idle()
        assertEquals(listOf(app.getString(R.string.extraction_error)), snackbars(activity))
    }

    /** Posts checkPermission and answers the storage permission request with [result]. */
    private fun askPermission(activity: MainActivity, result: Int): ShadowActivity.PermissionsRequest {
        // The activity must request exactly the storage write permission; the answer is then
        // delivered by calling onRequestPermissionsResult directly, since Robolectric shows no
        // system dialog.
        NotificationCenter.post(Events.checkPermission)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        idle()
        return request
    }

    @Test
    fun grantedPermissionShowsTheSnackbar() {
        val activity = start().get()
        askPermission(activity, PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf(app.getString(R.string.permission_granted_message)), snackbars(activity))
    }

    @Test
    fun deniedPermissionOffersToAskAgain() {
        val activity = start().get()
        val request = askPermission(activity, PackageManager.PERMISSION_DENIED)
        assertEquals(listOf(app.getString(R.string.permission_try_message)), snackbars(activity))
        // The snackbar's action is expected to ask again, which records a new request object
        // distinct from the first.
        activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertNotSame(request, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun savedInstalledPackageIsLaunched() {
        val component = ComponentName("com.example.next", "com.example.next.Main")
        // Registers an installed package with a MAIN/LAUNCHER activity, so a launch intent for the
        // saved package name can resolve to this component.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = component.packageName })
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        app.components.sharedSaver.saveActivePackageName(component.packageName)
        val activity = start().get()
        assertEquals(component, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun savedMissingPackageAsksForTheUpdate() {
        // No package with this name is installed, so the activity is expected to ask for the
        // update instead of launching it.
        app.components.sharedSaver.saveActivePackageName("com.example.missing")
        start()
        assertEquals(app.getString(R.string.update_message), dialogMessage())
        // button1 is the dialog's positive button; its click should open the store page for the
        // saved package from the application context.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        idle()
        assertEquals(Uri.parse("market://details?id=com.example.missing"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun downloadedUpdateRestartsOnRequest() {
        // The fake reports an available update with version code 2 and is injected before start,
        // so the activity's update check uses it.
        val fake = FakeAppUpdateManager(app)
        fake.setUpdateAvailable(2)
        app.components.inAppUpdate.appUpdateManager = fake
        val activity = start().get()
        assertTrue(fake.isConfirmationDialogVisible)
        // Drives the flow through acceptance and a finished download; a downloaded update shows a
        // snackbar whose action should trigger the install.
        fake.userAcceptsUpdate()
        fake.downloadStarts()
        fake.downloadCompletes()
        idle()
        assertEquals(listOf(app.getString(R.string.in_app_update_downloaded_message)), snackbars(activity))
        activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertTrue(fake.isInstallSplashScreenVisible)
    }

    @Test
    fun failedUpdateFlowShowsTheError() {
        val activity = start().get()
        // A cancelled activity result with this request code is expected to show the update error
        // snackbar.
        shadowOf(activity).callOnActivityResult(1991, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(listOf(app.getString(R.string.in_app_update_error_message)), snackbars(activity))
    }
}

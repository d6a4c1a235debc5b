/*
 * Runs the app's main screen. On creation it inflates its layout, starts ad setup, asks the rate
 * dialog to show, warns by snackbar when no network is reported and checks for in-app updates.
 * While resumed it observes five NotificationCenter events and network changes; onResume registers
 * both and onPause removes them, so every resume must be followed by a pause. Each network gain or
 * loss resets the lazyManager. Events become snackbars or a storage permission request, whose
 * outcome comes back through the EasyPermissions callbacks.
 */
package com.ixbelor.pro.ui.activities

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.BaseTransientBottomBar.LENGTH_INDEFINITE
import com.google.android.material.snackbar.BaseTransientBottomBar.LENGTH_LONG
import com.google.android.material.snackbar.Snackbar
import com.ixbelor.pro.R
import com.ixbelor.pro.adapter.ViewPagerAdapter
import com.ixbelor.pro.databinding.ActivityMainBinding
import com.ixbelor.pro.ext.getComponents
import com.ixbelor.pro.utils.Events
import com.ixbelor.pro.utils.RateDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.android.ext.android.inject
import pub.devrel.easypermissions.EasyPermissions
import team.androider.library.NotificationCenter
import timber.log.Timber
import kotlin.coroutines.CoroutineContext

class MainActivity : AppCompatActivity(), NotificationCenter.Delegate,
    EasyPermissions.PermissionCallbacks, CoroutineScope {
    private lateinit var binding: ActivityMainBinding
    /**
     * Assigned only below API N, in onResume, and unregistered in onPause under the same version
     * test, so on newer devices it is never initialized or read.
     */
    private lateinit var networkChangeReceiver: BroadcastReceiver
    private val adapter: ViewPagerAdapter by lazy { ViewPagerAdapter(this) }
    /**
     * Passed to requestPermissions and compared in onPermissionsDenied, so the retry snackbar
     * appears only for this request.
     */
    private val PERMISSION_REQUEST_CODE = 3
    private val rateDialog: RateDialog by inject()

    /**
     * One instance is both registered and unregistered, because unregisterNetworkCallback must
     * receive the same object that was registered.
     */
    private val mNetworkCallback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                this@MainActivity.getComponents().utils.lazyManager.reset()
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                this@MainActivity.getComponents().utils.lazyManager.reset()
                // On loss the cache reset happens before the user is told the connection dropped.
                Snackbar.make(
                    findViewById(android.R.id.content),
                    R.string.internet_connection_message,
                    LENGTH_LONG
                )
                    .show()
            }
        }

    /**
     * Coroutines launched from this activity run on the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        getComponents().adsLoader.adsInitialize()
        rateDialog.showRateDialog(this)
        // This offline check runs once per creation; later changes are reported by the network
        // callback instead.
        if (!getComponents().utils.isNetworkAvailable()) {
            Snackbar.make(
                findViewById(android.R.id.content),
                R.string.internet_connection_message,
                LENGTH_LONG /* Snackbar.LENGTH_LONG */
            )
                .show()
        }
        getComponents().inAppUpdate.checkInAppUpdates(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * When write access is already held, this only logs. Otherwise EasyPermissions shows the
     * rationale string and asks, and the answer returns through onRequestPermissionsResult.
     */
    private fun checkPermission() {
        if (EasyPermissions.hasPermissions(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            Timber.d("Permission already granted")
        } else {
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.permission_denied_message),
                PERMISSION_REQUEST_CODE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Snackbar.make(
            findViewById(android.R.id.content),
            R.string.permission_granted_message,
            LENGTH_LONG /* Snackbar.LENGTH_LONG */
        )
            .show()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // The denial is logged for every request code, before the code is checked.
        this.getComponents().utils.analyticsLogger(
            "denied_download_permission",
            "user denied download permission"
        )
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // The indefinite snackbar stays until dismissed, and its action calls checkPermission
            // again. A user who keeps refusing therefore loops back here each time.
            Snackbar.make(
                findViewById(android.R.id.content),
                R.string.permission_try_message,
                LENGTH_INDEFINITE
            )
                .setAction(R.string.permission_try_again, object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        checkPermission()
                    }
                }).show()
        }
    }

    override fun onResume() {
        super.onResume()
        NotificationCenter.addObserver(this, Events.checkPermission)
        NotificationCenter.addObserver(this, Events.streamingExtractionError)
        NotificationCenter.addObserver(this, Events.timeoutError)
        NotificationCenter.addObserver(this, Events.packageNameNotFoundException)
        NotificationCenter.addObserver(this, Events.updateSnackBar)
        // API 24 and up uses the default network callback. Older versions use a
        // CONNECTIVITY_ACTION receiver, which is created anew on each resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerConnectivityManager()
        } else {
            networkChangeReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) = this@MainActivity.getComponents().utils.lazyManager.reset()
            }
            registerReceiver(
                networkChangeReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
        }
        // Runs on every resume, so a stored package name can redirect the user each time this
        // screen returns.
        checkUpdates()
        this.getComponents().inAppUpdate.requestForOnResume(this)
    }

    override fun onPause() {
        NotificationCenter.removeObserver(this, Events.checkPermission)
        NotificationCenter.removeObserver(this, Events.streamingExtractionError)
        NotificationCenter.removeObserver(this, Events.timeoutError)
        NotificationCenter.removeObserver(this, Events.packageNameNotFoundException)
        NotificationCenter.removeObserver(this, Events.updateSnackBar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            unRegisterConnectivityManager()
        } else {
            unregisterReceiver(networkChangeReceiver)
        }
        super.onPause()
    }

    /**
     * Does nothing when no package name is stored or when it equals this app's own package. For
     * another name, getApplicationInfo throws NameNotFoundException if that app is not installed,
     * which leads to a non-cancelable-looking alert whose action calls goToNewApp. If it is
     * installed, its launch intent is started; a null intent means nothing happens. Example: a
     * stored name "a.b" that is installed with a launcher entry opens that app whenever this
     * screen resumes.
     */
    private fun checkUpdates() {
        val sharedSaver = this.getComponents().sharedSaver
        val packageName = sharedSaver.activePackageName
        if (packageName != null) {
            Timber.d(packageName)
            if (this.packageName != packageName) {
                try {
                    // The result is discarded; this call is used only for the exception it throws
                    // on a missing package.
                    this.packageManager!!.getApplicationInfo(packageName, 0)
                    val launchIntent =
                        this.packageManager!!.getLaunchIntentForPackage(packageName)
                    if (launchIntent != null) {
                        startActivity(launchIntent)
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    this.getComponents().utils.createAlertDialog(
                        getString(R.string.update_message), getString(R.string.update_title), this,
                        {
                            this.getComponents().utils.goToNewApp(packageName)
                        }, false
                    )
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result of the in-app update flow
        when (requestCode) {
            1991 -> {
                // Any result other than RESULT_OK, including the user cancelling, shows the error
                // snackbar.
                if (resultCode != RESULT_OK) {
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        getString(R.string.in_app_update_error_message),
                        LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    fun registerConnectivityManager() {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerDefaultNetworkCallback(mNetworkCallback)
    }

    fun unRegisterConnectivityManager() {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.unregisterNetworkCallback(mNetworkCallback)
    }

    /**
     * Shown when the updateSnackBar event arrives. It is anchored on drawer_layout rather than the
     * content root, and its RESTART action calls completeUpdate on the shared appUpdateManager.
     */
    private fun popupSnackbarForCompleteUpdate() {
        val snackbar = Snackbar.make(
            findViewById(R.id.drawer_layout),
            getString(R.string.in_app_update_downloaded_message),
            LENGTH_INDEFINITE
        )
        snackbar.setAction("RESTART") {
            this.getComponents().inAppUpdate.appUpdateManager
                .completeUpdate()
        }
        snackbar.setActionTextColor(
            ContextCompat.getColor(
                this,
                R.color.colorAccent
            )
        )
        snackbar.show()
    }

    /**
     * Events are matched against the five ids registered in onResume; any other id is ignored.
     */
    override fun didReceivedNotification(id: Int, vararg args: Any?) {
        if (id == Events.checkPermission) {
            checkPermission()
        } else if (id == Events.streamingExtractionError || id == Events.timeoutError || id == Events.packageNameNotFoundException) {
            // The first argument must be an Int string resource id. An empty args array or a
            // non-Int value makes this line throw.
            val data = args[0] as Int
            Snackbar.make(
                findViewById(android.R.id.content),
                data,
                LENGTH_LONG /* Snackbar.LENGTH_LONG */
            )
                .show()
        } else if (id == Events.updateSnackBar) {
            popupSnackbarForCompleteUpdate()
        }
    }
}

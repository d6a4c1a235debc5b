/*
 * Feeds Firebase messages to ParseFireBaseMessagingService and checks what it does with each
 * action. rate and package_forward post a notification whose tap opens a store page, while pk
 * saves a package name and schedules delayed work that posts that page later. Malformed or unknown
 * messages must do nothing, and a new messaging token must reach a Parse server as an installation
 * record. WorkManager runs synchronously, so the scheduled work can be released through the test
 * driver.
 */
package com.ixbelor.pro.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.ixbelor.pro.App
import com.ixbelor.pro.R
import com.ixbelor.pro.ext.components
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParseFireBaseMessagingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    /**
     * JUnit creates a new test instance for each test, so each test gets a freshly created
     * service.
     */
    private val service = Robolectric.buildService(ParseFireBaseMessagingService::class.java).create().get()
    /**
     * A getter, so each read lists the notifications posted up to that moment.
     */
    private val notifications
        get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Puts the JSON under the key data in the message's data; null leaves the data empty.
     */
    private fun receive(data: String?) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { data?.let { putString("data", it) } }))

    /**
     * The data URI of the intent that tapping the notification would send.
     */
    private fun storePage(notification: Notification) = shadowOf(notification.contentIntent).savedIntent.data

    @Test
    fun newTokenIsSavedWithTheParseInstallation() {
        val parse = MockWebServer()
        // A single queued answer with status 201, shaped like a created installation record.
        parse.enqueue(MockResponse().setResponseCode(201).setBody("""{"objectId": "i1", "createdAt": "2026-12-13T00:00:00.000Z"}"""))
        // A fixed port, where the service's Parse client must send its request for it to arrive
        // here.
        parse.start(1337)
        try {
            service.onNewToken("token-1")
            // Waits up to 20 seconds; if no request arrives, takeRequest gives null and the !!
            // fails the test.
            val request = parse.takeRequest(20, TimeUnit.SECONDS)!!
            assertEquals("/parse/classes/_Installation", request.path)
            // The body carries the token as the deviceToken field.
            assertTrue(request.body.readUtf8().contains("\"deviceToken\":\"token-1\""))
        } finally {
            parse.shutdown()
        }
    }

    @Test
    fun rateShowsANotificationThatOpensTheStorePage() {
        receive("""{"action": "rate"}""")
        val notification = notifications.single()
        assertEquals(app.getString(R.string.rate_notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.rate_notification_description), notification.extras.getString(Notification.EXTRA_TEXT))
        // rate opens the store page of this app's own package.
        assertEquals(Uri.parse("market://details?id=com.ixbelor.pro"), storePage(notification))
    }

    @Test
    fun packageForwardOpensThatPackagesStorePage() {
        receive("""{"action": "package_forward", "args": {"package": "com.example.next"}}""")
        assertEquals(Uri.parse("market://details?id=com.example.next"), storePage(notifications.single()))
    }

    @Test
    fun pkSavesThePackageAndNotifiesLater() {
        receive("""{"action": "pk", "args": {"package_name": "com.example.next"}}""")
        // pk saves the package name and posts nothing at once.
        assertEquals("com.example.next", app.components.sharedSaver.activePackageName)
        assertTrue(notifications.isEmpty())
        val workManager = WorkManager.getInstance(app)
        // Exactly one work item waits on its initial delay; marking the delay as met runs it at
        // once on the synchronous executor, which posts the notification for the saved package.
        val work = workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)
        assertEquals(Uri.parse("market://details?id=com.example.next"), storePage(notifications.single()))
    }

    @Test
    fun messagesWithoutAnActionDoNothing() {
        // An empty package name, an unknown action, no data and cut-off JSON: none of them may
        // throw, save a package or post a notification.
        receive("""{"action": "pk", "args": {"package_name": ""}}""")
        receive("""{"action": "unknown"}""")
        receive(null)
        receive("""{"action": """)
        assertNull(app.components.sharedSaver.activePackageName)
        assertTrue(notifications.isEmpty())
    }
}

/*
 * Receives Firebase push tokens and messages. Each new token is registered through the parseFcm
 * component. For each message, the data payload is decoded into CloudBase, and its action chooses
 * a notification or, for "pk", saving a package name and scheduling NotificationWorker. The raw
 * payload is then passed to Parse's PushRouter. Exceptions in that sequence are logged and
 * reported rather than propagated, with JSON errors under their own tag.
 */
package com.ixbelor.pro.services

import android.app.PendingIntent
import android.content.Context
import android.text.TextUtils
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixbelor.pro.R
import com.ixbelor.pro.ext.components
import com.ixbelor.pro.models.cloud.CloudBase
import com.ixbelor.pro.workers.NotificationWorker
import com.parse.PushRouter
import com.yandex.metrica.YandexMetrica
import java.util.Random
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class ParseFireBaseMessagingService : FirebaseMessagingService() {

	override fun onNewToken(token: String) {
		Timber.d("onNewToken")
		super.onNewToken(token)
		applicationContext.components.parseFcm.register(token)
	}

	override fun onMessageReceived(remoteMessage: RemoteMessage) {
		super.onMessageReceived(remoteMessage)
		Timber.d("ParseFCM -> onMessageReceived")
		try {
			val pushId = remoteMessage.data["push_id"]
			val timeString = remoteMessage.data["time"]
			val dataString = remoteMessage.data["data"]
			val channel = remoteMessage.data["channel"]
			applicationContext.apply {
				// A missing data field is decoded as "{}", so such a message still reaches the
				// action check. A decode failure jumps to the catch and skips the PushRouter step
				// below.
				val data = components.json.decodeFromString<CloudBase>(
					CloudBase.serializer(),
					remoteMessage.data["data"] ?: "{}"
				)
				data.action?.also { action ->
					when (action) {
						"rate" -> {
							// Uses this app's own package name, unlike package_forward, which
							// takes the name from the payload args.
							showNotification(
								applicationContext.packageName,
								context = this,
								title = applicationContext.getString(R.string.rate_notification_title),
								message = applicationContext.getString(R.string.rate_notification_description),
							)
						}
						"update" -> {
							showNotification(
								applicationContext.packageName,
								context = this,
								title = applicationContext.getString(R.string.update_from_api_title),
								message = applicationContext.getString(R.string.update_from_api_message),
							)
						}
						"pk" -> {
							data.args?.also { args ->
								val packageName =
									args[components.sharedSaver.PACKAGE_KEY]
								// Empty or null names are skipped, so in those cases nothing is
								// saved and no worker is scheduled.
								if (!TextUtils.isEmpty(packageName) && packageName != null) {
									components.sharedSaver.saveActivePackageName(
										packageName
									)
									Timber.d(components.sharedSaver.activePackageName)
									// The worker runs no sooner than 30 seconds after the package
									// name has been saved.
									val workRequest =
										OneTimeWorkRequest.Builder(NotificationWorker::class.java)
											.setInitialDelay(30, TimeUnit.SECONDS)
											.build()
									WorkManager.getInstance(applicationContext)
										.enqueue(workRequest)
								}
							}
						}
						"package_forward" -> {
							data.args?.also { args ->
								args["package"]?.also { packageName ->
									showNotification(
										packageName,
										this,
										title = applicationContext.getString(R.string.package_forwarding_title),
										message = applicationContext.getString(R.string.package_forwarding_description),
									)
								}
							}
						}
					}
				}
			}
			// This runs only when the message carries a data field, and only after the action
			// handling has finished.
			if (dataString != null) {
				PushRouter.getInstance()
					.handlePush(pushId, timeString, channel, JSONObject(dataString))
			}
		} catch (exception: Exception) {
			when (exception) {
				is JSONException -> {
					Timber.e(exception)
					YandexMetrica.reportError("onMessageReceived:jsonException", exception)
				}
				else -> {
					Timber.e(exception)
					YandexMetrica.reportError("onMessageReceived:error", exception)
				}
			}
		}
	}

	/**
	 * Shows a default notification that opens the intent built for packageName. The PendingIntent
	 * always uses request code 0 with FLAG_UPDATE_CURRENT, so a matching pending intent is reused
	 * with updated extras. The id is a random value from 0 to 99, so a later notification can
	 * replace an earlier one.
	 */
	private fun showNotification(packageName: String, context: Context, title: String, message: String) {
		val intent = context.components.utils.storeIntent(packageName)
		val pendingIntent = PendingIntent.getActivity(
			context,
			0,
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT
		)
		val builder = context.components.notificationManager
			.getDefaultNotification(pendingIntent)
		builder.setContentTitle(title)
		builder.setContentText(message)
		context.components.notificationManager.show(
			Random().nextInt(100),
			builder.build()
		)
	}
}

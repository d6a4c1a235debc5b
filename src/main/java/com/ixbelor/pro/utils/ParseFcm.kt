package com.ixbelor.pro.utils

import com.parse.ParseInstallation

/** Registers the Firebase token with the current Parse installation. */
class ParseFcm {
    fun register(token: String) {
        val installation = ParseInstallation.getCurrentInstallation()
        installation.deviceToken = token
        installation.pushType = "gcm"
        // Returns without waiting, and the result of the save is not looked at here.
        installation.saveInBackground()
    }
}

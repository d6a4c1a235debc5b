// Stand-in for the ad network, which the code does not name: initialising it shows no ads.
package com.ixbelor.pro.ads

import timber.log.Timber

class AdsLoader {
    fun adsInitialize() = Timber.d("No ad network: nothing to initialise")
}

// Stand-in for the NewPipe extractor, which no registry serves: see stream/StreamInfo.kt.
package org.schabi.newpipe.extractor

object NewPipe {
    fun getService(serviceId: Int) = StreamingService(serviceId)
}

class StreamingService(val serviceId: Int)

class MediaFormat(val mimeType: String)

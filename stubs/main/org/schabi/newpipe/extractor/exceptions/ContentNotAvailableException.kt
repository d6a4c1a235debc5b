// Stand-in for the NewPipe extractor, which no registry serves: the site does not have the content.
package org.schabi.newpipe.extractor.exceptions

class ContentNotAvailableException(message: String) : Exception(message)

// Stand-in for the web platform's MIME type helper: the type a file name's extension gives.
package com.torvaren.platform.util

import io.vertx.core.http.MimeMapping

object MimeTypeUtil {
    fun getMimeTypeFromFileName(fileName: String): String =
        MimeMapping.mimeTypeForFilename(fileName) ?: "application/octet-stream"
}

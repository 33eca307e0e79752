// Stand-in for ML Kit's InputImage (ML Kit is not served by any registry here): only the
// member SmartEntryFragment calls. It holds the photo's bytes, read through the content resolver.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.IOException

class InputImage private constructor(val bytes: ByteArray) {
    companion object {
        /** Reads the image at [uri]; throws IOException when it cannot be opened, as ML Kit does. */
        @JvmStatic
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("Unable to open $uri")
            if (bytes.isEmpty()) throw IOException("Empty image: $uri")
            return InputImage(bytes)
        }
    }
}

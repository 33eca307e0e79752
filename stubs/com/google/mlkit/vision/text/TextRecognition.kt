// Stand-in for ML Kit's TextRecognition (ML Kit is not served here). Recognition is done for
// real by Debian's tesseract (packages tesseract-ocr, tesseract-ocr-chi-sim) for Chinese and
// digits; the task completes with its text or fails with its error.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TesseractRecognizer(options.language)

    private class TesseractRecognizer(private val language: String) : TextRecognizer {
        // close() releases nothing a running task needs, so a task started before it still ends.
        override fun process(image: InputImage): Task<Text> {
            val source = TaskCompletionSource<Text>()
            Thread {
                val input = File.createTempFile("ocr", ".img")
                try {
                    input.writeBytes(image.bytes)
                    val p = ProcessBuilder("tesseract", input.path, "stdout", "-l", language).start()
                    val err = StringBuilder()
                    val errReader = Thread { err.append(p.errorStream.bufferedReader().readText()) }.apply { start() }
                    val out = p.inputStream.bufferedReader().readText()
                    errReader.join()
                    if (p.waitFor() == 0) source.setResult(Text(out.trim()))
                    else source.setException(Exception(err.toString().trim()))
                } catch (e: Exception) {
                    source.setException(e)
                } finally {
                    input.delete()
                }
            }.start()
            return source.task
        }

        override fun close() {}
    }
}

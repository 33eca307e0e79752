// Stand-in for ML Kit's ChineseTextRecognizerOptions (ML Kit is not served here): it names the
// tesseract language used for Chinese text and digits.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor(val language: String) {
    class Builder {
        fun build() = ChineseTextRecognizerOptions("chi_sim")
    }
}

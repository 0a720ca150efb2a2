// Stand-in for androidx.emoji (not served here): init keeps the config; the platform's own emoji
// font draws the text.
package androidx.emoji.text

open class EmojiCompatConfig

object EmojiCompat {
    var config: EmojiCompatConfig? = null
        private set

    /**
     * androidx's EmojiCompat.init starts loading the font; this init loads nothing.
     */
    @JvmStatic fun init(config: EmojiCompatConfig): EmojiCompat {
        this.config = config
        return this
    }
}

// Stand-in for androidx.emoji's bundled-font config (not served here).
package androidx.emoji.bundled

import android.content.Context
import androidx.emoji.text.EmojiCompatConfig

/**
 * The androidx class supplies a loader for its packaged font; this one supplies none.
 */
class BundledEmojiCompatConfig(val context: Context) : EmojiCompatConfig()

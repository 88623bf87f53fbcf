package paradise.util

import java.util.Locale
import java.util.ResourceBundle

/**
 * Loads the "strings" bundles with no fallback to the JVM's default locale, so the English bundle
 * is used for English even on a Russian system and the other way round.
 */
class BundleControl : ResourceBundle.Control() {
    /**
     * Null ends the search at the requested locale's candidates and the base bundle, never the JVM
     * default locale.
     */
    override fun getFallbackLocale(baseName: String, locale: Locale): Locale? = null
}

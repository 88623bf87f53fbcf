/*
 * Checks BundleControl's bundle lookup for the strings bundle. The first test sets the JVM default
 * locale to the other language, which shows that the requested locale wins, and restores the
 * default in finally.
 */
package paradise.util

import java.util.Locale
import java.util.Properties
import java.util.ResourceBundle
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BundleControlTest {
    private fun title(locale: Locale) = ResourceBundle.getBundle("strings", locale, BundleControl()).getString("app_title")

    @Test
    fun picksTheStoredLanguageWhateverTheSystemLocale() {
        val system = Locale.getDefault()
        try {
            Locale.setDefault(Locale("ru", "RU"))
            assertEquals("Paradise pattern toolkit", title(Locale("en", "EN")))
            Locale.setDefault(Locale.ENGLISH)
            assertEquals("Paradise: инструменты для схем", title(Locale("ru", "RU")))
        } finally {
            Locale.setDefault(system)
        }
    }

    @Test
    fun everyBundleFileHasTheSameKeys() {
        // Each properties file is read straight from the classpath, and the !! fails the test if a
        // file is missing.
        fun keys(name: String) = Properties().apply { load(BundleControl::class.java.getResourceAsStream(name)!!.reader()) }.keys
        assertEquals(keys("/strings.properties"), keys("/strings_en.properties"))
        assertEquals(keys("/strings.properties"), keys("/strings_ru.properties"))
    }
}

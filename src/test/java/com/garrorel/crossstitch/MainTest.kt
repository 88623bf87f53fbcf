/*
 * Starts the application's main window on a new stage and checks which tabs it shows and the title
 * it carries. The expected tab ids are built from the ContrastChecker flags and DebugMode, so the
 * check follows whichever gates are on rather than one fixed list. The locale and last update
 * check are written into Main.preferences between the class-wide savePrefs and restorePrefs calls.
 */
package com.garrorel.crossstitch

import javafx.scene.control.TabPane
import javafx.stage.Stage
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import paradise.controller.ShellFx
import paradise.controller.ShellFx.fx
import paradise.security.ContrastChecker

class MainTest {
    companion object {
        @BeforeAll @JvmStatic fun up() { ShellFx.start(); ShellFx.savePrefs() }
        @AfterAll @JvmStatic fun down() = ShellFx.restorePrefs()
    }

    @Test
    fun startShowsMainFxmlWithTheTabsTheLicenceAllows() {
        Main.preferences.put("PREF_LOCALE", "en")
        Main.preferences.putLong("pref_last_update_check", System.currentTimeMillis())
        val stage = fx { Stage().also { Main().start(it) } }
        val tabs = fx { (stage.scene.lookup("#tabPane") as TabPane).tabs.map { it.id } }
        val expected = mutableListOf("fxTabBrowser", "fxTabEncryption", "fxTabPaletteEditor", "fxTabMultipleFiles", "fxTabPDF")
        // The scan flag adds both the scan and image tabs in that order; the image flag alone adds
        // only the image tab; with neither, the five base tabs stay.
        if (ContrastChecker.isScanEnabled()) expected += listOf("fxTabScanProcessor", "fxTabImage")
        else if (ContrastChecker.isImageEnabled()) expected += "fxTabImage"
        if (DebugMode.isDebug) expected += "fxTabPaletteFilesEditor"
        assertEquals(expected, tabs)
        assertEquals("Paradise pattern toolkit - 3.7.2" + if (ContrastChecker.isPro()) " Pro" else "", fx { stage.title })
        fx { stage.close() }
    }
}

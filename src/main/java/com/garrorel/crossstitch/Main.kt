/*
 * Starts the JavaFX window. It chooses the Russian or English string bundle from the stored
 * preferences, loads the main FXML layout with that bundle, gives the stage to the layout's
 * controller and restores the saved window size and position. Size and position changes are then
 * saved through the controller's savePref, under the same keys that readPref reads at startup. A
 * failure during startup is printed and shown in a crash window instead of being rethrown.
 */
package com.garrorel.crossstitch

import com.vinumeris.crashfx.CrashFX
import com.vinumeris.crashfx.CrashWindow
import paradise.controller.BaseController
import paradise.controller.MainWindowController
import paradise.util.BundleControl
import paradise.security.ContrastChecker
import java.awt.Taskbar
import java.util.Locale
import java.util.ResourceBundle
import java.util.prefs.Preferences
import javafx.application.Application
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.image.Image
import javafx.stage.Stage
import javax.swing.ImageIcon
import kotlin.math.max

class Main : Application() {
    override fun start(primaryStage: Stage) {
        // CrashFX is set up before the try block, so it is ready for the CrashWindow.open call in
        // its catch.
        CrashFX.setup("Paradise pattern toolkit 3.7.2", null, null)
        try {
            val stage = primaryStage
            val bg: ResourceBundle
            // A stored locale other than ru, compared ignoring case, selects English. When no
            // locale is stored, the default ru selects Russian.
            if (preferences.get("PREF_LOCALE", "ru").equals("ru", true)) {
                bg = ResourceBundle.getBundle("strings", Locale("ru", "RU"), BundleControl())!!
            } else {
                bg = ResourceBundle.getBundle("strings", Locale("en", "EN"), BundleControl())!!
            }
            // custom taskbar icon on Mac OS X
            val iconUrl = javaClass.getResource("/ic_launcher.png")
            if (System.getProperty("os.name") == "Mac OS X" && iconUrl != null)
                Taskbar.getTaskbar().setIconImage(ImageIcon(iconUrl).image)
            Application.setUserAgentStylesheet(Application.STYLESHEET_MODENA)
            val loader = FXMLLoader()
            loader.location = javaClass.getResource("/fxml/main.fxml")
            loader.setResources(bg)
            val root = loader.load<Parent>()
            // Both casts apply to the same controller object from the loader. One cast gives
            // BaseController for setup and onStageStart, the other gives MainWindowController for
            // the preference calls. The FXML controller must be both types, or a cast throws.
            val mainController = loader.getController<Any>()!! as BaseController
            val controller = loader.getController<Any>() as MainWindowController
            mainController.setup(stage, controller, this)

            stage.title =
                bg.getString("app_title") + " - 3.7.2" + if (ContrastChecker.isPro()) " Pro" else ""
            val iconStream = javaClass.getResourceAsStream("/ic_launcher.png")
            if (iconStream != null) {
                stage.icons.add(Image(iconStream))
                iconStream.close()
            }
            stage.scene = Scene(root)
            stage.show()
            (loader.getController<Any>()!! as BaseController).onStageStart()
            // Saved sizes have a floor of 300, so a stored width of 250 opens at 300. With nothing
            // saved, the window opens at 600 by 600.
            stage.width = max(300, controller.readPref("PREF_WINDOW_WIDTH", 600)).toDouble()
            stage.height = max(300, controller.readPref("PREF_WINDOW_HEIGHT", 600)).toDouble()
            // A position is restored only when the saved value is above zero. The default -1, or a
            // saved 0 or negative coordinate, leaves the window where the platform placed it.
            if (controller.readPref("PREF_WINDOW_POS_X", -1) > 0)
                stage.x = controller.readPref("PREF_WINDOW_POS_X", 0).toDouble()
            if (controller.readPref("PREF_WINDOW_POS_Y", -1) > 0)
                stage.y = controller.readPref("PREF_WINDOW_POS_Y", 0).toDouble()
            // A width under 300 is set back to 300, with resizing switched off briefly around the
            // change. Each new width is also saved.
            stage.widthProperty().addListener { _, _, nWidth ->
                if (nWidth.toInt() < 300) {
                    stage.isResizable = false
                    stage.width = 300.0
                    stage.isResizable = true
                }
                controller.savePref("PREF_WINDOW_WIDTH", nWidth.toInt())
            }
            // Applies the same 300 floor and saving to the height.
            stage.heightProperty().addListener { _, _, nHeight ->
                if (nHeight.toInt() < 300) {
                    stage.isResizable = false
                    stage.height = 300.0
                    stage.isResizable = true
                }
                controller.savePref("PREF_WINDOW_HEIGHT", nHeight.toInt())
            }
            // Position is saved on every move, including negative coordinates that the startup
            // check will not restore.
            stage.xProperty().addListener { _, _, nX -> controller.savePref("PREF_WINDOW_POS_X", nX.toInt()) }
            stage.yProperty().addListener { _, _, nY -> controller.savePref("PREF_WINDOW_POS_Y", nY.toInt()) }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            CrashWindow.open(ex)
        }
    }

    @Throws(Exception::class)
    override fun stop() {
        super.stop()
        // CrossStitchApp.shutdown runs after the Application base class's own stop.
        CrossStitchApp.shutdown()
    }

    companion object {

        /**
         * Settings are kept in a user preferences node named settings under this class's package;
         * start() reads PREF_LOCALE from this node.
         */
        val preferences: Preferences = Preferences.userNodeForPackage(Main::class.java).node("settings")

        @JvmStatic
        fun main(args: Array<String>) {
            // runtime versions are read but their values are not used
            System.getProperty("java.version")
            System.getProperty("java.specification.version")
            System.getProperty("javafx.runtime.version")
            // launch creates a Main instance and calls its start, and it does not return until the
            // JavaFX application exits.
            Application.launch(Main::class.java, *args)
        }
    }
}

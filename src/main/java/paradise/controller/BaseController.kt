/*
 * Base for the app's JavaFX controllers, holding the state each window needs and a thin layer over
 * java.util.prefs. The FXML loader calls initialize first, which keeps the resource bundle. setup
 * must then run before application, mainController or stage are read, because these lateinit
 * properties throw until they are assigned. Every savePref and removePref writes to the
 * Preferences node and flushes at once. readPref returns the stored value or the given default.
 */
package paradise.controller

import com.garrorel.crossstitch.Main
import java.net.URL
import java.util.ResourceBundle
import java.util.prefs.BackingStoreException
import java.util.prefs.Preferences
import javafx.application.Application
import javafx.fxml.Initializable
import javafx.stage.Stage
import javafx.stage.WindowEvent

abstract class BaseController : Initializable {
    /**
     * Read from Main once, at construction; every prefs method below reads and writes this node.
     */
    private val prefs: Preferences = Main.preferences
    protected val scope: ScopeOwner = ScopeOwner()
    protected lateinit var application: Application
        private set
    protected lateinit var resources: ResourceBundle
        private set
    protected lateinit var mainController: MainWindowController
        private set
    /**
     * Unlike the other lateinit properties, stage has a public setter, so a subclass can assign it
     * without going through setup, as FlossDialogController does.
     */
    lateinit var stage: Stage

    override fun initialize(location: URL, resources: ResourceBundle) {
        this.resources = resources
    }

    /**
     * Open so subclasses can extend it. An override should call super; otherwise the three
     * properties stay unset and the window handlers are never registered.
     */
    open fun setup(stage: Stage, mainController: MainWindowController, application: Application) {
        this.stage = stage
        this.mainController = mainController
        this.application = application

        // Both closing and hiding cancel the scope, so work started through it stops
        // whenever the window goes away, including when code hides it without a close request.
        stage.setOnCloseRequest { event -> handleCloseRequest(this, event) }
        stage.setOnHidden { event -> handleHidden(this, event) }
    }

    fun onStageStart() {

    }

    /**
     * Empty by default; subclasses may override it to react to the flag passed in.
     */
    open fun isSelected(selected: Boolean) {}

    fun savePref(key: String, value: String) {
        prefs.put(key, value)
        try {
            // The flush runs right after the write so the value reaches the backing store at once.
            // A BackingStoreException is only printed, so callers are never told that the write
            // was not persisted.
            prefs.flush()
        } catch (e: BackingStoreException) {
            e.printStackTrace()
        }

    }

    fun savePref(key: String, values: Array<String>) {
        // Each value is followed by a newline, so ["a", "b"] is stored as "a\nb\n" and an empty
        // array as an empty string.
        val builder = StringBuilder()
        for (s in values)
            builder.append(s).append('\n')

        prefs.put(key, builder.toString())
        try {
            prefs.flush()
        } catch (e: BackingStoreException) {
            e.printStackTrace()
        }

    }

    fun removePref(key: String) {
        // Removing a key that is not present is not an error, and the flush still runs.
        prefs.remove(key)
        try {
            prefs.flush()
        } catch (e: BackingStoreException) {
            e.printStackTrace()
        }

    }

    fun savePref(key: String, value: Int) {
        prefs.putInt(key, value)
        try {
            prefs.flush()
        } catch (e: BackingStoreException) {
            e.printStackTrace()
        }

    }

    fun savePref(key: String, value: Long) {
        prefs.putLong(key, value)
        try {
            prefs.flush()
        } catch (e: BackingStoreException) {
            e.printStackTrace()
        }

    }

    fun savePref(key: String, value: Boolean) {
        prefs.putBoolean(key, value)
        try {
            prefs.flush()
        } catch (e: BackingStoreException) {
            e.printStackTrace()
        }

    }

    fun savePref(key: String, value: Double) {
        prefs.putDouble(key, value)
        try {
            prefs.flush()
        } catch (e: BackingStoreException) {
            e.printStackTrace()
        }

    }

    fun readPref(key: String, def: String): String {
        return prefs.get(key, def)
    }

    /**
     * Like the other typed readers, this returns def both when the key is absent and when the
     * stored string cannot be parsed as the requested type.
     */
    fun readPref(key: String, def: Boolean): Boolean {
        return prefs.getBoolean(key, def)
    }

    fun readPref(key: String, def: Double): Double {
        return prefs.getDouble(key, def)
    }

    fun readPref(key: String, def: Int): Int {
        return prefs.getInt(key, def)
    }

    fun readPref(key: String, def: Long): Long {
        return prefs.getLong(key, def)
    }

    // Arrays are stored as newline-separated values
    fun readPrefArray(key: String): Array<String> {
        // A missing key gives null here, which the elvis below turns into an empty array.
        val value: String? = prefs.get(key, null)
        return value?.let { Regex("\n").split(it, 0).toTypedArray() }
            ?: arrayOf()
    }

    private fun handleCloseRequest(controller: BaseController, event: WindowEvent) {
        // The event is not consumed, so the window still closes after the scope is cancelled.
        controller.scope.cancelScope()
    }

    private fun handleHidden(controller: BaseController, event: WindowEvent) {
        controller.scope.cancelScope()
    }
}

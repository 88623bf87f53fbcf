/*
 * Keeps an array of ThreadBrand palettes plus a version number and stores them as JSON through
 * Gson configured with GeneratedAdapterFactory. write and read stream the two fields by numeric
 * index through the FieldNameWriter and FieldIndexReader helpers. saveToFile serializes the whole
 * object with pretty printing and overwrites the target as UTF-8. loadFromFile and
 * loadFromResource parse a PaletteFile and return only its palettes, falling back to an empty
 * array when the file is absent or the resource cannot be opened.
 */
package paradise.adapter

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import com.google.gson.GsonBuilder
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import paradise.json.FieldNameWriter
import paradise.json.FieldIndexReader
import paradise.json.GeneratedAdapterFactory
import paradise.model.ThreadBrand
import paradise.resource.ResourceLoader

class PaletteFile(var palettes: Array<ThreadBrand>) {
    var version: Int = 1
        /**
         * Only read can change it, so a value loaded from input is kept, and a new instance starts
         * at 1.
         */
        private set

    constructor() : this(arrayOf())

    /** Body of the generated adapter (adapter/ElementAdapter): fields "palettes" (3) and "version" (6). */
    fun write(gson: Gson, out: JsonWriter, names: FieldNameWriter) {
        out.beginObject()
        names.writeFieldName(out, 3)
        gson.getAdapter(Array<ThreadBrand>::class.java).write(out, palettes)
        names.writeFieldName(out, 6)
        out.value(version)
        out.endObject()
    }

    fun read(gson: Gson, `in`: JsonReader, fields: FieldIndexReader) {
        `in`.beginObject()
        while (`in`.hasNext()) {
            // Any index other than 3 or 6 has its value skipped, so unknown fields do not stop the
            // parse; a field that never appears keeps its current value.
            when (fields.readFieldIndex(`in`)) {
                3 -> palettes = gson.getAdapter(Array<ThreadBrand>::class.java).read(`in`)
                6 -> version = `in`.nextInt()
                else -> `in`.skipValue()
            }
        }
        `in`.endObject()
    }

    fun saveToFile(file: File) {
        val json: String = gson().setPrettyPrinting()
            .create().toJson(this)
        // Refuse directories and read-only files, create missing parent directories.
        if (file.exists()) {
            if (file.isDirectory) {
                throw IOException("File '$file' exists but is a directory")
            }
            if (!file.canWrite()) {
                throw IOException("File '$file' cannot be written to")
            }
        } else {
            val parent = file.parentFile
            // mkdirs also returns false when the directory already exists, so the isDirectory
            // check keeps an existing parent from being reported as a failure.
            if (parent != null && !parent.mkdirs() && !parent.isDirectory) {
                throw IOException("Directory '$parent' could not be created")
            }
        }
        // Opening with append set to false truncates an existing file before the JSON is written.
        FileOutputStream(file, false).use { stream ->
            stream.write(json.toByteArray(charset("UTF-8")))
            stream.flush()
        }
    }

    companion object {
        /**
         * Returns a builder rather than a Gson, so saveToFile can add pretty printing before
         * create; each call builds a new instance.
         */
        private fun gson() = GsonBuilder().registerTypeAdapterFactory(GeneratedAdapterFactory())

        fun loadFromFile(file: File): Array<ThreadBrand> {
            if (file.exists()) {
                return FileInputStream(file).use { stream ->
                    gson().create().fromJson(InputStreamReader(stream), PaletteFile::class.java).palettes
                }
            }
            return arrayOf<ThreadBrand>()
        }

        fun loadFromResource(resourcePath: String): Array<ThreadBrand> {
            val inputStream: InputStream? = ResourceLoader.openResource(resourcePath)
            return inputStream?.buffered().use { stream ->
                if (stream != null) {
                    gson().create().fromJson(InputStreamReader(stream), PaletteFile::class.java).palettes
                } else {
                    arrayOf<ThreadBrand>()
                }
            }
        }
    }
}

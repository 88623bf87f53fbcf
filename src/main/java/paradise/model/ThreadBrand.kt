/*
 * Describes one thread or fabric brand and lazily owns its palette. The first read of colors loads
 * a .pal resource named by colorsFile, stamps each Floss with the brand's flags and identity, and
 * splits space-separated codes into a primary code plus aliases kept in replaceList. findColor and
 * listAllColors read through colors, so either call may trigger that load. Brand metadata is
 * serialized by writeJson and readJson, which address fields by numeric indices that both methods
 * must keep in step; the palette itself is transient and is never serialized.
 */
package paradise.model

import java.io.IOException
import java.io.InputStream
import java.util.Locale
import paradise.adapter.PaletteWriter
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import paradise.json.FieldNameWriter
import paradise.json.FieldIndexReader
import paradise.json.TypeAdapterResolver
import paradise.resource.ResourceLoader

class ThreadBrand {
	var isMetallic = false
	var isBead = false
	var isMultiColor = false
	@JvmField
	var code = 0
	var info = ""
	var shortName = ""
	var xspCodes = emptyArray<String>()
	var isFabric = false
	var brandName = ""
	var colorsFile = ""
	@JvmField
	var name = ""
	@Transient
	private var isLoaded = false
	var isTrusted = false
	@Transient
	var pmThreadName = ""
	@Transient
	private val replaceList: MutableMap<String, Floss>
	var pmCodes = IntArray(0)

	@Transient
	var colors = emptyArray<Floss>()
		set(value) {
			field = value
			this.isLoaded = true
		}
		get() {
			if (this.isLoaded) {
				return field
			}
			// A missing resource leaves an empty palette that is still marked loaded, so the
			// lookup is not retried.
			val path = "colors/" + this.colorsFile + ".pal"
			val stream = ResourceLoader.openResource(path)
			if (stream != null) {
				stream.buffered().use { buffered ->
					loadPalette(path, buffered)
					// Codes after the first space are aliases that findColor also accepts.
					for (item in field) {
						val parts = item.colorCode.split(" ")
						if (parts.size > 1) {
							// For example, a code of "310 310A" keeps 310 as the code and maps
							// "310a" to the same Floss.
							item.colorCode = parts[0]

							for (i in 1 until parts.size) {
								replaceList.put(parts[i].lowercase(Locale.ROOT), item)
							}
						}
					}
				}
			} else {
				this.colors = emptyArray()
				val message = "Palette file " + this.colorsFile + " not found"
			}

			this.isLoaded = true
			return field
		}

	init {
		this.replaceList = LinkedHashMap()
	}

	/**
	 * Matches primary codes case-insensitively first, then falls back to aliases, and returns null
	 * when neither matches. Reading colors here triggers the palette load if it has not happened
	 * yet.
	 */
	fun findColor(code: String): Floss? {
		for (item in this.colors) {
			if (code.equals(item.colorCode.lowercase(Locale.getDefault()), true)) {
				return item
			}
		}
		return this.replaceList.get(code.lowercase(Locale.ROOT))
	}

	override fun toString(): String {
		return this.name
	}

	fun loadPalette(filename: String, stream: InputStream) {
		val palette = ArrayList<Floss>()
		PaletteWriter(palette).writeFromStream(filename, stream)
		for (item in palette) {
			item.isMetallic = this.isMetallic
			item.isBead = this.isBead
			item.isMultiColor = this.isMultiColor
			// A colour stays usable in the converter only if the palette allowed it, the brand is
			// trusted and the brand is not multi-colour.
			item.useInConverter = item.useInConverter && this.isTrusted && !this.isMultiColor
			item.brandCode = this.code
			item.brandName = this.name
		}
		// Goes through the setter, so the palette counts as loaded from here on.
		this.colors = palette.toTypedArray()
	}

	/**
	 * Returns copies: first every primary colour, then one entry per alias, in insertion order,
	 * whose colorCode is the lowercased alias.
	 */
	fun listAllColors(): Array<Floss> {
		val result = ArrayList<Floss>()
		for (item in this.colors) {
			result.add(item.copy())
		}

		val iterator = this.replaceList.entries.iterator()
		while (iterator.hasNext()) {
			val item = iterator.next()
			result.add(item.value.copy(colorCode = item.key))
		}

		return result.toTypedArray()
	}

	/**
	 * Covers the same fields as equals; colors, isLoaded and replaceList take no part, so a brand
	 * compares equal before and after its palette loads.
	 */
	override fun hashCode(): Int {
		var result = this.name.hashCode()
		result = 31 * result + this.code
		result = 31 * result + shortName.hashCode()
		result = 31 * result + this.colorsFile.hashCode()
		result = 31 * result + this.brandName.hashCode()
		result = 31 * result + this.info.hashCode()
		result = 31 * result + (if (this.isMetallic) 1 else 0)
		result = 31 * result + (if (this.isBead) 1 else 0)
		result = 31 * result + (if (this.isMultiColor) 1 else 0)
		result = 31 * result + (if (this.isTrusted) 1 else 0)
		result = 31 * result + (if (this.isFabric) 1 else 0)
		result = 31 * result + this.pmCodes.contentHashCode()
		result = 31 * result + this.xspCodes.contentHashCode()
		return 31 * result + this.pmThreadName.hashCode()
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is ThreadBrand) return false

		if (this.name != other.name) return false
		if (this.code != other.code) return false
		if (shortName != other.shortName) return false
		if (this.colorsFile != other.colorsFile) return false
		if (this.brandName != other.brandName) return false
		if (this.info != other.info) return false
		if (this.isMetallic != other.isMetallic) return false
		if (this.isBead != other.isBead) return false
		if (this.isMultiColor != other.isMultiColor) return false
		if (this.isTrusted != other.isTrusted) return false
		if (this.isFabric != other.isFabric) return false
		if (!this.pmCodes.contentEquals(other.pmCodes)) return false
		if (!this.xspCodes.contentEquals(other.xspCodes)) return false
		if (this.pmThreadName != other.pmThreadName) return false

		return true
	}

	@Throws(IOException::class)
	fun writeJson(gson: Gson, out: JsonWriter, nameWriter: FieldNameWriter) {
		out.beginObject()
		nameWriter.writeFieldName(out, 12)
		out.value(this.name)
		nameWriter.writeFieldName(out, 2)
		out.value(this.code)
		nameWriter.writeFieldName(out, 13)
		out.value(this.shortName)
		nameWriter.writeFieldName(out, 7)
		out.value(this.colorsFile)
		nameWriter.writeFieldName(out, 1)
		out.value(this.brandName)
		nameWriter.writeFieldName(out, 15)
		out.value(this.info)
		nameWriter.writeFieldName(out, 0)
		out.value(this.isMetallic)
		nameWriter.writeFieldName(out, 9)
		out.value(this.isBead)
		nameWriter.writeFieldName(out, 4)
		out.value(this.isMultiColor)
		nameWriter.writeFieldName(out, 14)
		out.value(this.isTrusted)
		nameWriter.writeFieldName(out, 8)
		out.value(this.isFabric)
		nameWriter.writeFieldName(out, 11)
		TypeAdapterResolver.resolveAdapter(gson, IntArray::class.java, this.pmCodes).write(out, this.pmCodes)
		nameWriter.writeFieldName(out, 5)
		TypeAdapterResolver.resolveAdapter(gson, Array<String>::class.java, this.xspCodes).write(out, this.xspCodes)
		out.endObject()
	}

	@Throws(IOException::class)
	fun readJson(gson: Gson, `in`: JsonReader, indexReader: FieldIndexReader) {
		`in`.beginObject()
		while (`in`.hasNext()) {
			val field = indexReader.readFieldIndex(`in`)
			// A JSON null is consumed and leaves the field at its current value.
			val notNull = `in`.peek() !== JsonToken.NULL
			// Indices without a case, including unknown fields, are skipped.
			when (field) {
				12 -> {
					if (notNull) {
						// String fields also accept a boolean token, stored as "true" or "false".
						this.name = if (`in`.peek() != JsonToken.BOOLEAN) `in`.nextString() else `in`.nextBoolean().toString()
					} else {
						`in`.nextNull()
					}
				}
				2 -> if (notNull) {
					try {
						this.code = `in`.nextInt()
					} catch (e: NumberFormatException) {
						throw JsonSyntaxException(e)
					}

				} else {
					`in`.nextNull()
				}
				13 -> if (notNull) {
					this.shortName = if (`in`.peek() != JsonToken.BOOLEAN) `in`.nextString() else `in`.nextBoolean().toString()
				} else {
					`in`.nextNull()
				}
				7 -> if (notNull) {
					this.colorsFile = if (`in`.peek() != JsonToken.BOOLEAN) `in`.nextString() else `in`.nextBoolean().toString()
				} else {
					`in`.nextNull()
				}
				1 -> if (notNull) {
					this.brandName = if (`in`.peek() != JsonToken.BOOLEAN) `in`.nextString() else `in`.nextBoolean().toString()
				} else {
					`in`.nextNull()
				}
				15 -> if (notNull) {
					this.info = if (`in`.peek() != JsonToken.BOOLEAN) `in`.nextString() else `in`.nextBoolean().toString()
				} else {
					`in`.nextNull()
				}
				0 -> if (notNull) {
					this.isMetallic =
						gson.getAdapter(Boolean::class.javaObjectType).read(`in`)
				} else {
					`in`.nextNull()
				}
				9 -> if (notNull) {
					this.isBead = gson.getAdapter(Boolean::class.javaObjectType).read(`in`)
				} else {
					`in`.nextNull()
				}
				4 -> if (notNull) {
					this.isMultiColor =
						gson.getAdapter(Boolean::class.javaObjectType).read(`in`)
				} else {
					`in`.nextNull()
				}
				14 -> if (notNull) {
					this.isTrusted = gson.getAdapter(Boolean::class.javaObjectType).read(`in`)
				} else {
					`in`.nextNull()
				}
				8 -> if (notNull) {
					this.isFabric = gson.getAdapter(Boolean::class.javaObjectType).read(`in`)
				} else {
					`in`.nextNull()
				}
				11 -> if (notNull) {
					this.pmCodes =
						gson.getAdapter(IntArray::class.java).read(`in`)
				} else {
					`in`.nextNull()
				}
				5 -> if (notNull) {
					this.xspCodes =
						gson.getAdapter(Array<String>::class.java).read(`in`)
				} else {
					`in`.nextNull()
				}
				else -> `in`.skipValue()
			}
		}

		`in`.endObject()
	}
}

/*
 * Loads a binary map file into public fields through XorRandomAccessFile. A fixed-layout header
 * comes first, followed by three record arrays sized by header values. Everything is read strictly
 * in sequence, so each field's meaning depends on the reads before it. The arrays must follow in
 * the order cells, triggers, sections, and each record consumes its own bytes from the shared
 * stream in its constructor.
 */
package paradise.map

import java.io.File
import paradise.io2.XorRandomAccessFile

class MapFile {
    companion object {

    }

    @JvmField var tag = ""
    @JvmField var width = 0
    @JvmField var height = 0
    @JvmField var flags = 0
    @JvmField var sectionCount = 0
    @JvmField var tileWidth = 0
    @JvmField var tileHeight = 0
    @JvmField var pitch = 0
    @JvmField var byteLength = 0
    @JvmField var mode = 0
    @JvmField var triggerCount = 0
    @JvmField var stride = 0
    @JvmField var version = 0
    @JvmField var widthPx = 0
    @JvmField var heightPx = 0
    @JvmField var pixelCount = 0
    @JvmField var unitsPerTile = 0
    @JvmField var startOffset = 0
    @JvmField var endOffset = 0
    @JvmField var cells: Array<Cell> = arrayOf()
    @JvmField var triggers: Array<Trigger> = arrayOf()
    @JvmField var sections: Array<Section> = arrayOf()

    /**
     * Fields are assigned as they are read. An exception partway leaves earlier fields updated and
     * later ones with their previous values, and use closes the file either way.
     */
    fun load(file: File) {
        XorRandomAccessFile(file, "r").use { f ->
            f.readFixedString(16)
            tag = f.readFixedString(8)
            f.readBytes(26)
            f.read()
            f.read()
            width = f.readUShortLE()
            height = f.readUShortLE()
            flags = f.readUShortLE()
            f.readUShortLE()
            f.readBytes(20)
            sectionCount = f.readUShortLE()
            f.readBytes(6)
            tileWidth = f.readUShortLE()
            f.readBytes(6)
            tileHeight = f.readUShortLE()
            pitch = f.readUShortLE()
            f.readUShortLE()
            f.readBytes(8)
            // toInt() keeps the low 32 bits, so a value above Int.MAX_VALUE comes out negative;
            // the same holds for the other readUIntLE fields.
            byteLength = f.readUIntLE().toInt()
            f.read()
            f.readBytes(2)
            mode = f.read()
            f.readBytes(16)
            triggerCount = f.readUShortLE()
            stride = f.readUShortLE()
            f.readBytes(30)
            version = f.readRgbPadded()
            widthPx = f.readUIntLE().toInt()
            heightPx = f.readUIntLE().toInt()
            pixelCount = f.readUIntLE().toInt()
            f.readUIntLE()
            unitsPerTile = f.readUIntLE().toInt()
            startOffset = f.readUIntLE().toInt()
            f.readUIntLE()
            f.readUIntLE()
            f.readUIntLE()
            endOffset = f.readUIntLE().toInt()
            f.readUIntLE()
            f.readUIntLE()
            f.readUIntLE()
            f.readUIntLE()
            f.readUIntLE()
            f.readUIntLE()
            f.readUIntLE()
            f.readUIntLE()
            f.readUIntLE()
            f.readBytes(30)
            f.readUIntLE()
            f.readUIntLE()
            f.read()
            f.read()
            f.readFixedString(10)
            f.readUIntLE()
            f.readUIntLE()
            f.readUShortLE()
            f.readUIntLE()
            f.readUIntLE()
            f.readUIntLE()
            f.readUShortLE()
            // There is one Cell per grid position, width*height in all. A zero width or height
            // gives an empty array, so triggers start right after the header.
            cells = Array(width*height) { Cell(f) }
            triggers = Array(triggerCount) { Trigger(f) }
            sections = Array(sectionCount) { Section(f) }
        }
    }

    // seems to be part of the map file's trigger component
    class Trigger (f: XorRandomAccessFile) {
        /**
         * Eight readUShortLE values are read in declaration order, so the field order is the
         * record layout.
         */
        private var id = f.readUShortLE()
        private var kind = f.readUShortLE()
        private var left = f.readUShortLE()
        private var top = f.readUShortLE()
        private var right = f.readUShortLE()
        private var bottom = f.readUShortLE()
        private var param = f.readUShortLE()
        private var param2 = f.readUShortLE()
    }

    // seems to be part of the map file's section component
    class Section(f: XorRandomAccessFile) {
        /**
         * Property initializers and the init block run in declaration order. So sectionKind and
         * level are read first, then name, itemCount, x, y and 16 bytes of data, replacing the
         * empty name and the 10-byte array.
         */
        private var sectionKind = f.read()
        private var level = f.read()
        private var name = ""
        private var itemCount: Int
        private var x: Int
        private var y: Int
        private var data = ByteArray(10)
        init {
            name = f.readFixedString(8)
            itemCount = f.readRgbPadded()
            x = f.read()
            y = f.read()
            data = f.readBytes(16)
        }
    }
    /**
     * Each cell makes two single read() calls, column before row.
     */
    class Cell(f: XorRandomAccessFile) {
        private var column = f.read()
        private var row = f.read()
    }
}

/*
 * Reads and writes a fixed-layout binary colour palette through XorRandomAccessFile. The layout is
 * a 29-byte brand name, a little-endian 16-bit count, one record per colour holding a 28-byte
 * code-and-name field and a colour value, a 29-byte brand short code, an int, a byte, and two byte
 * blocks of count length. readEntries turns each record into a Floss, and writeEntries emits the
 * same sections from an array.
 */
package paradise.entry

import java.io.File
import paradise.io2.XorRandomAccessFile
import paradise.model.Floss

object EntryFile {
    fun readEntries(file: File): Array<Floss> {
        val raf = XorRandomAccessFile(file, "r")

        val brandName = raf.readFixedString(29)
        val colorCount = raf.readUShortLE()

        val colors = Array(colorCount) { i ->
            val name = raf.readFixedString(28)

            var colorNumber = name.trim()
            var colorName = ""

            // The text is split at the first space: "310 Black" gives code "310" and name "Black",
            // and text without a space leaves the name empty.
            if (colorNumber.contains(" ")) {
                colorName = colorNumber.substring(colorNumber.indexOf(" ") + 1).trim()
                colorNumber = colorNumber.substring(0, colorNumber.indexOf(" ")).trim()
            }

            val color = Floss()
            color.colorCode = colorNumber
            // OR with 0xFF000000 forces full alpha, so 0x00123456 becomes 0xFF123456.
            color.color = raf.readIntBE() or -16777216
            color.brandName = brandName
            color.colorName = colorName
            color.brandCode = -1
            color.index = i
            color
        }
        val brandShortCode = raf.readFixedString(29).trim()
        // The short code sits after all records, so it can only be assigned in a second pass.
        for (color in colors) color.brandShortCode = brandShortCode

        // These values are read only to move the file pointer and are discarded.
        raf.readIntLE()
        raf.read()

        raf.read(ByteArray(colorCount))
        raf.read(ByteArray(colorCount))

        // A second colour table may follow; it is read but not returned.
        if (raf.length() - raf.filePointer > colorCount * 32) {
            val rgbColors = Array(colorCount) {
                val name = raf.readFixedString(28)

                var colorNumber = name.trim()
                var colorName = ""

                if (colorNumber.contains(" ")) {
                    colorName = colorNumber.substring(colorNumber.indexOf(" ") + 1).trim()
                    colorNumber = colorNumber.substring(0, colorNumber.indexOf(" ")).trim()
                }

                val color = Floss()
                color.colorCode = colorNumber
                color.color = raf.readIntBE() or -16777216
                color.brandName = brandName
                color.colorName = colorName
                color.brandCode = -1
                color
            }
        }

        raf.close()
        return colors
    }

    @JvmStatic
    fun writeEntries(header: String, footerTemplate: String, colors: Array<Floss>, file: File) {
        val raf = XorRandomAccessFile(file, "rw")

        raf.writeFixedString(header, 29) //Brand Name
        raf.writeShortLE(colors.size) // Color Count

        for (m in colors) {
            // Joined with a space so readEntries can split code and name apart again at the first
            // space.
            val name = m.colorCode + " " + m.colorName
            raf.writeFixedString(name.trim(), 28) //Color Name
            raf.write(0)
            raf.writeRgb(m.color)
        }

        raf.writeFixedString(footerTemplate, 29)
        raf.writeIntLE(1)

        raf.write(1)

        raf.write(ByteArray(colors.size))
        raf.write(ByteArray(colors.size))

        raf.close()
    }
}

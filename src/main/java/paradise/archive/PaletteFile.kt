package paradise.archive

import java.io.File
import java.io.IOException
import paradise.io2.XorRandomAccessFile
import paradise.model.ThreadBrand

/**
 * Reads and writes a palette file of thread colors.
 *
 * File structure:
 * ```
 * entry count
 * a value written as 3 and skipped on read
 *
 * For each entry:
 *   filename      fixed string (260)
 *   threadNumber  fixed string (260)
 *   threadName    fixed string (40)
 *   alias         fixed string (12)
 *   colorIndex
 *
 * After all entries:
 *   one zero int per entry
 * ```
 *
 * On read, every code 0..255 without an entry gets an empty one,
 * and the result is sorted by code.
 */
object PaletteFile {
  @JvmStatic
  @Throws(IOException::class)
  fun readEntries(file: File): Array<ThreadBrand> {
    // The file is opened read-only; an exception before close leaves it open.
    val raf = XorRandomAccessFile(file, "r")

    // Read palette header.
    var count = raf.readUShortLE()
    raf.readUShortLE()

    // Read color-flos entries.
    val colors = ArrayList<ThreadBrand>(count)
    // A count of zero still yields the 256 filler entries below.
    for (i in 0..<count) {
      val filename = raf.readFixedString(260)
      val threadNumber = raf.readFixedString(260)
      val threadName = raf.readFixedString(40)
      val alias = raf.readFixedString(12)
      val colorIndex = raf.readUShortLE()
      val entry = ThreadBrand().apply {
        name = threadName
        code = colorIndex
        shortName = alias
        colorsFile = filename
        pmThreadName = threadNumber
        pmCodes = intArrayOf(colorIndex)
      }
      colors.add(entry)
    }

    // Add an empty entry for every code 0..255 that has none.
    for (i in 0..<256) {
      // Codes already read are not duplicated; a file entry outside 0..255 is kept as read.
      if (colors.any { it.code==i }) continue
      val empty = ThreadBrand().apply { name = ""; code = i }
      colors.add(empty)
    }

    // Sort the color list by code.
    colors.sortWith { a, b -> a.code.compareTo(b.code) }

    raf.close()

    return colors.toTypedArray()
  }

  /**
   * Entries are written in array order, so a read of this file returns them sorted by code
   * instead.
   */
  fun writeEntries(entries: Array<ThreadBrand>, file: File) {
    val raf = XorRandomAccessFile(file, "rw")

    // Write the header.
    raf.writeShortLE(entries.size)
    raf.writeShortLE(3)

    // Write the colour codes.
    for (entry in entries) {
      raf.writeFixedString(entry.colorsFile,260)
      raf.writeFixedString(entry.pmThreadName,260)
      raf.writeFixedString(entry.name,40)
      raf.writeFixedString(entry.shortName,12)
      // Only code is written, and the read side rebuilds pmCodes from it alone.
      raf.writeShortLE(entry.code)
    }

    // Write one zero per entry.
    for (entry in entries) {
      // Adds four bytes per entry after the records.
      raf.writeIntLE(0)
    }

    // Truncates leftovers when overwriting a longer existing file.
    raf.setLength(raf.filePointer)
    raf.close()
  }
}

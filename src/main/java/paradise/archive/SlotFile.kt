package paradise.archive

import java.io.File
import java.io.IOException
import paradise.io2.XorRandomAccessFile
import paradise.model.Floss
import paradise.pattern.XsdPattern

/**
 * Reads and writes a file of [Floss] entries.
 *
 * File structure:
 *
 * ```
 * 4 header bytes (written as 31 54 76 98)
 * entry count
 * a value written as 5 and skipped on read
 * one XsdPattern.Thread record per entry
 * ```
 */
object SlotFile {
  @JvmStatic
  @Throws(IOException::class)
  fun readEntries(file: File): Array<Floss> {
    val raf = XorRandomAccessFile(file, "r")

    // Header.
    raf.readUIntLE()
    // The count decides how many Thread records are read; zero gives an empty array.
    var entryCount = raf.readUShortLE()
    raf.readUShortLE()

    // Entries.
    val entries = Array(entryCount) {
      val stitch = XsdPattern.Thread(raf)
      // The array index becomes the entry's position, and nonzero flags map to true.
      Floss(stitch.number, "", stitch.code, stitch.label, stitch.rgb, stitch.kind.toInt() != 0, it)
    }

    raf.close()

    return entries
  }

  @JvmStatic
  fun writeEntries(entries: Array<Floss>, kind: Int, file: File) {
    val raf = XorRandomAccessFile(file, "rw")

    // Header.
    raf.write(byteArrayOf(0x31, 0x54, 0x76, 0x98.toByte()))
    raf.writeShortLE(entries.size)
    raf.writeShortLE(5)

    // Entries.
    for (entry in entries) {
      val stitch = XsdPattern.Thread(entry)
      // Every record gets the kind passed in, not a value from its entry.
      stitch.number = kind
      stitch.write(raf)
    }

    // Drops trailing bytes of an older, longer file.
    raf.setLength(raf.filePointer)
    raf.close()
  }
}

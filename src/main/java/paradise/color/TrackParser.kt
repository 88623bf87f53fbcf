/*
 * Turns a tab- or space-separated text file of color reads into ColorRead objects. It skips lines
 * that don't look like data and carries the name forward between rows.
 */
package paradise.color

import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Scanner

object TrackParser {
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
    @JvmStatic
    @Throws(FileNotFoundException::class, ParseException::class)
    fun parseFile(file: File): Array<ColorRead> {
        val scanner = Scanner(FileReader(file))
        var name = "0"
        val reads = ArrayList<ColorRead>()
        while (scanner.hasNext()) {
            // Spaces become tabs so that date and time land in separate fields. Commas become dots
            // so that decimal commas parse as doubles.
            val line = scanner.nextLine().replace(" ", "\t").replace(",", ".")
            val s = line.split("\t").dropLastWhile {
                it.isEmpty()
            }.toTypedArray()
            // Rows with eight fields or fewer, or without '#', are ignored.
            if (s.size <= 7 || !line.contains("#")) {
                continue
            }
            // The id is hex once '#' is removed: "#1A" gives 26.
            val id = s[0].replace("#", "").toLong(16).toInt()
            // A name of '-' or one containing 'Standard' keeps the previous row's name, which
            // starts as "0".
            if (!s[1].equals("-", ignoreCase = true) && !s[1].contains("Standard", ignoreCase = true)) {
                name = s[1]
            }
            val readTime = dateFormat.parse(s[2] + " " + s[3])
            val technique = s[4]
            val de00 = s[5].toDouble()
            val dc = s[6].toDouble()
            val de = s[7].toDouble()
            reads.add(ColorRead(id, name, readTime, technique, de00, dc, de))
        }
        scanner.close()
        return reads.toTypedArray()
    }

}

package paradise.color

import java.io.File
import java.text.SimpleDateFormat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TrackParserTest {
    @TempDir
    lateinit var dir: File

    /** A row with a '#' but only seven columns is no data row; the rows after it are still read. */
    @Test
    fun shortRowIsSkipped() {
        val file = File(dir, "track.txt")
        file.writeText(
            "Id Name Date Time Light dE00 dC dE\n" +
                "#FF0000 - 01.02.2024 10:05:00 D50 1,0 0,3\n" +
                "#00FF00 Green 01.02.2024 10:06:00 D50 1,5 0,5 0,2\n"
        )
        val reads = TrackParser.parseFile(file)
        assertEquals(1, reads.size)
        // The expected date is parsed with the same day-first format, so the comparison holds in
        // any default time zone.
        val date = SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse("01.02.2024 10:06:00")
        assertEquals(ColorRead(0x00FF00, "Green", date, "D50", 1.5, 0.5, 0.2), reads[0])
    }
}

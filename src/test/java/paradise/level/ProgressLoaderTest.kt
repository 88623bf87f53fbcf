package paradise.level

import java.nio.file.Path
import java.time.ZonedDateTime
import java.util.TimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paradise.io2.XorRandomAccessFile
import paradise.model2.Meta

class ProgressLoaderTest {
    @TempDir
    lateinit var dir: Path

    /** A session record's times are the time of day on its date, whatever the machine's time zone. */
    @Test
    fun sessionTimesIgnoreTheTimeZone() {
        val zone = TimeZone.getDefault()
        // A zone away from UTC makes any use of the default zone shift the times.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            // date, a flag byte, an empty string, start and end time; the zeros after them are the
            // record's numbers and an empty padding list
            val file = dir.resolve("record").toFile()
            // Each string is prefixed by its length: 0x0A = 10 for the date, 5 for each time.
            file.writeBytes("\u000a13.12.2026\u0000\u0000\u000510:30\u000511:45".toByteArray() + ByteArray(100))

            val stat = XorRandomAccessFile(file, "r").use { ProgressLoader.TimedRecord(it, Meta(), 1).info }

            // Midnight is taken in the loader's own format zone, not the default zone.
            val day = ZonedDateTime.of(2026, 12, 13, 0, 0, 0, 0, ProgressLoader.dateFormat.timeZone.toZoneId())
            // 10:30 is 630 minutes after midnight and 11:45 is 705.
            assertEquals(day.plusMinutes(630).toInstant().toEpochMilli(), stat.createdAt)
            assertEquals(day.plusMinutes(705).toInstant().toEpochMilli(), stat.lastUsed)
        } finally {
            // The default zone is restored so later tests see the machine's real zone.
            TimeZone.setDefault(zone)
        }
    }
}

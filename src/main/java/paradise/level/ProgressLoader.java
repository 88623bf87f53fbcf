/*
 * Applies saved stitching progress from a binary file to an already-built CrossStitchPattern. load
 * stores the pattern and metadata, then readFile walks the file: a header with a scale, a mark
 * string and a mirrored flag, followed by length-prefixed chunks reached by seeking past the
 * earlier ones. The stitch chunk switches full stitches on or off, the mark string toggles cell
 * marks in the pattern's effects, two region lists switch on back stitches, and timed records
 * become Meta entries in the controller owner's frames. The nested record classes each consume
 * their bytes when constructed, so they must be built in file order.
 */
package paradise.level;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import paradise.io2.XorRandomAccessFile;
import paradise.model.Material;
import paradise.model2.PatternMetadata;
import paradise.model2.DocumentRef;
import paradise.model2.Meta;
import paradise.pattern2.CrossStitchPattern;
import paradise.pattern2.StitchGridAccess;
import paradise.position.StitchPosition;
import paradise.shapes.StitchType;

public final class ProgressLoader {
    /**
     * Grid size read from the stitch chunk; reading goes on only when both equal the pattern's
     * size.
     */
    private int mapWidth;
    private int mapHeight;
    /**
     * The header float times 100, so a stored 0.75 becomes 75.0.
     */
    private float scale;
    private CrossStitchPattern pattern;
    private PatternMetadata state;

    /**
     * Space-separated "x;y" cell tokens read from the header and applied after the stitch chunk.
     */
    private String marks = "";

    /**
     * Set from a header byte, where only the value 1 means mirrored; it flips how the stitch list,
     * the region lists and the record signs are read.
     */
    private boolean mirrored = true;

    public ProgressLoader() {
        super();
    }

    /**
     * Returns true once the whole file is applied and false when the file's grid size differs from
     * the pattern's; I/O, parse and number-format failures propagate. The header fields are stored
     * before the size check, so scale, marks and mirrored change even when false is returned.
     */
    public final boolean load(CrossStitchPattern pattern, PatternMetadata state, String filename) throws Exception {
        this.pattern = pattern;
        this.state = state;
        return readFile(filename, false);
    }

    private boolean readFile(String filename, boolean b) throws IOException, ParseException {
        XorRandomAccessFile reader = new XorRandomAccessFile(filename, "r");

        try {
            // Length of the header body after this 4-byte field, which is why the stitch chunk
            // starts at headerLength + 4.
            var headerLength = reader.readUIntLE();
            var offset = reader.readFloatLE();
            scale = offset * 100.0F;
            offset = reader.readFloatLE();

            var type = reader.readUShortLE();
            reader.skipBytes(64 + 3);

            reader.readUnsignedByte();
            reader.readUnsignedByte();
            reader.readUnsignedByte();
            reader.readFloatLE();
            reader.readFloatLE();
            reader.readUnsignedByte();
            reader.readUnsignedByte();
            reader.readUnsignedByte();
            reader.readFloatLE();
            reader.readFloatLE();

            reader.readUnsignedByte();
            reader.readUnsignedByte();
            reader.readUnsignedByte();
            reader.readUnsignedByte();
            var programId = reader.readShortString();
            reader.readUnsignedByte();

            reader.readFloatLE();
            reader.readFloatLE();
            reader.readFloatLE();
            reader.readUnsignedByte();

            // Variable-length list: each entry is a ushort and two short strings, all discarded
            // but read to keep the position aligned.
            var COUNT = reader.readUShortLE();
            for (int i = 0; i < COUNT; i++) {
                reader.readUShortLE();
                reader.readShortString();
                reader.readShortString();
            }

            reader.skipBytes(6);
            reader.readUnsignedByte();
            reader.readUnsignedByte();
            reader.readUnsignedByte();
            reader.readUnsignedByte();
            reader.readUnsignedByte();

            int COUNT2 = reader.readUnsignedByte();
            reader.skipBytes(COUNT2);

            reader.skipBytes(2);
            reader.readUnsignedByte();

            // Text
            marks = reader.readShortString();
            reader.readUnsignedByte();

            mirrored = reader.readUnsignedByte() == 1;

            // Stitches
            reader.seek(headerLength + 4);
            // Each chunk begins with a 4-byte length, so the next one starts at this chunk's start
            // plus 4 plus that length; the later seeks add these lengths up.
            var sizeStitches = reader.readUIntLE();
            mapWidth = reader.readUShortLE();
            mapHeight = reader.readUShortLE();

            boolean correctSize = false;
            // On a size mismatch no stitch changes and false is returned before marks, regions or
            // records are touched.
            if (this.pattern.width == mapWidth && this.pattern.height == mapHeight) {
                correctSize = true;
                var COUNT3 = reader.readUIntLE();

                // In mirrored files all stitches except split ones start active and the listed ones are turned off.
                if (mirrored) {
                    // Split kinds are left out here, and since the bit tests below name no split
                    // kind, their state is never changed by this chunk.
                    for (var s : this.pattern.fullStitches) {
                        boolean special = false;
                        switch (s.kind) {
                            case SplitHorizontalTL, SplitHorizontalTR, SplitHorizontalBL, SplitHorizontalBR, SplitVerticalTL, SplitVerticalTR, SplitVerticalBL, SplitVerticalBR:
                                special = true;
                                break;
                        }

                        if (!special) {
                            s.setActive(true);
                        }
                    }
                }

                // Each entry is a cell x, a cell y and a part bitmask; unlisted stitches keep
                // their state, so non-mirrored files never switch anything off.
                for (int i = 0; i < COUNT3; i++) {
                    int cellX = reader.readUShortLE();
                    int cellY = reader.readUShortLE();

                    int parts = reader.readUnsignedByte();

                    for (var s : StitchGridAccess.INSTANCE.stitchesAt(this.pattern, cellX, cellY)) {
                        // Bit 0 covers full, half and top-left kinds, bit 1 top-right, bit 2
                        // bottom-left and bit 3 bottom-right; with parts = 0b0101, the full, half,
                        // top-left and bottom-left kinds in the cell are set while top-right and
                        // bottom-right ones stay as they were.
                        if ((parts & 0b00000001) != 0 && (s.kind == StitchType.Full || s.kind == StitchType.HalfTop || s.kind == StitchType.HalfBottom || s.kind == StitchType.QuarterTL || s.kind == StitchType.DiagonalTL || s.kind == StitchType.PetiteTL)) {
                            // mirrored ^ true equals !mirrored: mirrored files switch listed parts
                            // off, others switch them on.
                            s.setActive(mirrored ^ true);
                        }
                        if ((parts & 0b00000010) != 0 && (s.kind == StitchType.QuarterTR || s.kind == StitchType.DiagonalTR || s.kind == StitchType.PetiteTR)) {
                            s.setActive(mirrored ^ true);
                        }
                        if ((parts & 0b00000100) != 0 && (s.kind == StitchType.QuarterBL || s.kind == StitchType.DiagonalBL || s.kind == StitchType.PetiteBL)) {
                            s.setActive(mirrored ^ true);
                        }
                        if ((parts & 0b00001000) != 0 && (s.kind == StitchType.QuarterBR || s.kind == StitchType.DiagonalBR || s.kind == StitchType.PetiteBR)) {
                            s.setActive(mirrored ^ true);
                        }
                    }
                }
            }

            if (!correctSize) {
                return false;
            }

            // Marks.
            if (marks.length() > 1) {
                // Tokens that do not split into exactly two pieces on ';' are ignored, but a
                // non-numeric coordinate throws NumberFormatException out of load.
                for (var part : marks.split(" ")) {
                    var parts = part.split(";");

                    if (parts.length == 2) {
                        var cellX = Integer.parseInt(parts[0]);
                        var cellY = Integer.parseInt(parts[1]);

                        var pattern = this.pattern;

                        if (cellX < 0 || cellY < 0 || cellX >= pattern.width || cellY >= pattern.height) {
                            continue;
                        }

                        // An existing mark on the cell is toggled off.
                        var trueMarkNotFound = true;
                        // Only the first effect whose startRow equals x and startColumn equals y
                        // is removed.
                        for (int i = 0; i < pattern.metadata.effects.size(); i++) {
                            if (pattern.metadata.effects.get(i).startRow == cellX && pattern.metadata.effects.get(i).startColumn == cellY) {
                                var m = pattern.metadata.effects.get(i);
                                pattern.metadata.effects.remove(m);
                                trueMarkNotFound = false;
                                break;
                            }
                        }

                        if (trueMarkNotFound) {
                            Material material = null;

                            // The material of the first inactive stitch in the cell becomes the
                            // mark's material; a cell whose stitches are all active gets no mark.
                            for (var s : StitchGridAccess.INSTANCE.stitchesAt(pattern, cellX, cellY)) {
                                if (!s.getActive() && !s.getActive()) {
                                    material = s.part;
                                    break;
                                }
                            }

                            if (material != null) {
                                var mark = new StitchPosition(cellX, cellY, material);
                                mark.reversed = false;
                                pattern.metadata.effects.add(mark);
                            }
                        }
                    }
                }
            }

            // Parts chunk: after its length come one skipped byte and two region lists sharing the
            // same activation rule.
            reader.seek(headerLength + 4 + sizeStitches + 4);
            var partsChunk = reader.readUIntLE();
            reader.readUnsignedByte();

            // Region coordinates are stored at half the scale of the pattern rectangles.
            int firstRegions = (int) reader.readUIntLE();
            for (int i = 0; i < firstRegions; i++) {
                var region = new Region(reader);
                // Mirrored files test the first group count and others the second; a region whose
                // tested count is zero switches on the matching back stitches.
                if (mirrored && region.firstCount == 0 || !mirrored && region.secondCount == 0) {
                    for (var rect : this.pattern.backStitches) {
                        // Back stitch ends must equal the region bounds doubled, by exact float
                        // equality; a region with uMin 1.5 matches only a back stitch with x1 3.0.
                        if (rect.x1 == region.uMin * 2.0F && rect.y1 == region.vMin * 2.0F && rect.x2 == region.uMax * 2.0F
                                && rect.y2 == region.vMax * 2.0F) {
                            rect.setActive(true);
                        }
                    }
                }
            }

            int secondRegions = (int) reader.readUIntLE();
            for (int i = 0; i < secondRegions; i++) {
                var region = new Region(reader);
                if (mirrored && region.firstCount == 0 || !mirrored && region.secondCount == 0) {
                    for (var rect : this.pattern.backStitches) {
                        if (rect.x1 == region.uMin * 2.0F && rect.y1 == region.vMin * 2.0F && rect.x2 == region.uMax * 2.0F
                                && rect.y2 == region.vMax * 2.0F) {
                            rect.setActive(true);
                        }
                    }
                }
            }

            // Only the rectangle chunk's length is read, so its body is passed over by the next
            // seek.
            reader.seek(headerLength + 4 + sizeStitches + 4 + partsChunk + 4);
            var rectChunk = reader.readUIntLE();

            reader.seek(headerLength + 4 + sizeStitches + 4 + partsChunk + 4 + rectChunk + 4);
            var circlesChunk = reader.readUIntLE();

            reader.readUnsignedByte();
            reader.readUnsignedByte();
            int COUNT5;
            COUNT5 = (int) reader.readUIntLE();

            for (int i = 0; i < COUNT5; i++) {
                // Mirrored files pass sign -1, which negates the signed fields TimedRecord reads.
                var ti = new TimedRecord(reader, new Meta(), mirrored ? -1 : 1);

                var stat = ti.info;
                // A record is kept only when both times are nonzero; TimedRecord sets them only
                // when the date string has 10 characters.
                if (stat.createdAt == 0 || stat.lastUsed == 0) {
                    continue;
                }

                DocumentRef controller = state.getController();
                java.util.Objects.requireNonNull(stat, "");
                // The owner's frames list collects the records; contains uses Meta.equals, so a
                // record equal to one already present is not added again.
                java.util.List<Meta> sessions = (java.util.List<Meta>) controller.getOwner().frames;
                if (!sessions.contains(stat)) {
                    sessions.add(stat);
                }
            }

            // Reads the length of the chunk after the circle chunk and discards it.
            reader.seek(headerLength + 4 + sizeStitches + 4 + partsChunk + 4 + rectChunk + 4 + circlesChunk + 4);
            reader.readUIntLE();

        } finally {
            reader.close();
        }
        return true;

    }

    /**
     * dateFormat uses the default time zone and parses to that day's midnight; timeFormat is
     * switched to UTC below, so parsing "01:30" yields 5400000, the milliseconds since midnight.
     */
    static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    static DateFormat timeFormat = new SimpleDateFormat("HH:mm");

    static {
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    static final class Padding {
        public Padding(XorRandomAccessFile reader) throws IOException {
            reader.readFloatLE();
            reader.readLongLE();
        }
    }

    static final class FloatGroup {
        private float first;
        private float second;
        private float third;
        private float fourth;
        private float fifth;

        /**
         * Consumes 20 bytes as five little-endian floats; Region builds these only to step past
         * them.
         */
        public FloatGroup(XorRandomAccessFile reader) throws IOException {
            this.first = reader.readFloatLE();
            this.second = reader.readFloatLE();
            this.third = reader.readFloatLE();
            this.fourth = reader.readFloatLE();
            this.fifth = reader.readFloatLE();
        }
    }

    static final class Region {
        private int gridX;
        private int gridY;
        
        float uMin;
        float vMin;
        float uMax;
        float vMax;

        private float pivotX;
        private float pivotY;
        int firstCount;
        int secondCount;


        /**
         * Reads two uints, six floats and two counted lists of five-float groups, so a region
         * takes 40 + 20 * (firstCount + secondCount) bytes; readFile consults only the four bounds
         * and the two counts.
         */
        public Region(XorRandomAccessFile reader) throws IOException {
            this.gridX = (int) reader.readUIntLE();
            this.gridY = (int) reader.readUIntLE();
            this.uMin = reader.readFloatLE();
            this.vMin = reader.readFloatLE();

            this.uMax = reader.readFloatLE();
            this.vMax = reader.readFloatLE();
            this.pivotX = reader.readFloatLE();
            this.pivotY = reader.readFloatLE();
            this.firstCount = (int) reader.readUIntLE();
            for (var i = 0; i < this.firstCount; i++) {
                new FloatGroup(reader);
            }

            this.secondCount = (int) reader.readUIntLE();
            for (var i = 0; i < this.secondCount; i++) {
                new FloatGroup(reader);
            }
        }
    }

    static final class TimedRecord {

        Meta info;

        /**
         * Fills the given Meta in place and keeps it as info; the fl string and the byte after the
         * date are read and not kept.
         */
        public TimedRecord(XorRandomAccessFile reader, Meta stat, int sign) throws IOException, ParseException {
            info = stat;
            String startDate = reader.readShortString();
            reader.readUnsignedByte();
            String fl = reader.readShortString();
            String startTime = reader.readShortString();
            String endTime = reader.readShortString();

            // Ten characters is the length of a full dd.MM.yyyy date; a ParseException from a
            // malformed date or time propagates.
            if (startDate.length() == 10) {
                // The time is parsed in UTC, so it is the offset from midnight added to the date
                // in the default time zone.
                stat.createdAt = dateFormat.parse(startDate).getTime() + timeFormat.parse(startTime).getTime();
                stat.lastUsed = dateFormat.parse(startDate).getTime() + timeFormat.parse(endTime).getTime();
                // An end time not after the start, as when both are "10:00", becomes one minute
                // after the start.
                if (stat.createdAt >= stat.lastUsed) {
                    stat.lastUsed = stat.createdAt + 60000;
                }
            }

            // Seven of these longs are multiplied by sign, while the two stored as negOriginY and
            // negScale are negated whatever the sign; a stored -5 read with sign -1 gives width 5.
            long width = reader.readLongLE() * (long) sign;
            long height = reader.readLongLE() * (long) sign;
            long offsetX = reader.readLongLE() * (long) sign;
            long flags = reader.readLongLE() * (long) sign;
            long offsetY = reader.readLongLE() * (long) sign;
            long heightExtra = reader.readLongLE() * (long) sign;
            long negOriginY = -reader.readLongLE();
            long negScale = -reader.readLongLE();
            long opacity = reader.readLongLE() * (long) sign;

            reader.readLongLE();
            reader.readLongLE();

            reader.readFloatLE();
            reader.readFloatLE();

            // Count of 12-byte Padding entries, which are skipped; the count itself is stored as
            // originX.
            var COUNT4 = (int) reader.readUIntLE();

            for (int j = 0; j < COUNT4; j++) {
                var ps = new Padding(reader);
            }

            stat.width = (int) width;
            stat.offsetY = (int) offsetY;

            // The long-to-int casts keep only the low 32 bits, and the stored height is the sum of
            // the two height fields.
            stat.height = (int) (height + heightExtra);
            stat.originY = (int) (negOriginY);
            stat.scale = (int) (negScale);

            stat.offsetX = (int) offsetX;
            stat.originX = COUNT4;

            stat.flags = (int) flags;
            stat.opacity = (int) opacity;
        }
    }
}

/*
 * Reads and writes a binary cross-stitch pattern file, and builds one from a CrossStitchPattern.
 * load reads the file in one fixed order: header, per-thread records, fixed 240-entry tables,
 * document blocks, an encrypted run-length cell grid, a table of partial-stitch cells, section
 * definitions, and finally line, knot and bead records. Each nested class reads one block through
 * XorRandomAccessFile. The converting constructor first loads a bundled template, so every block
 * it does not set keeps template values. save writes the blocks back in the same order between
 * bundled start and end resources, rebuilding the partial-cell table and re-encrypting the grid
 * with fixed keys.
 */
package paradise.pattern;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.io.IOUtils;
import org.jetbrains.annotations.Nullable;
import paradise.io2.XorRandomAccessFile;
import paradise.model.BlendColor;
import paradise.model.Floss;
import paradise.model.Material;
import paradise.notes.MaterialNotes;
import paradise.pattern2.CrossStitchPattern;
import paradise.shapes.Circle;
import paradise.shapes.Rectangle2;
import paradise.shapes.StitchType;

/**
 * Holds every decoded block as a field. The tables of 240 entries keep that length whatever the
 * color count, while threads, notes, color ranges and bounds follow header.colorCount.
 */
public final class XsdPattern
{
	/**
	 * Read only by the converting constructor, to choose how diagonal stitches are expanded.
	 */
	public static final class LoadOptions {
        public int mode = 0; // 0 - a half stitch is added to each diagonal's quarter stitch, otherwise only the quarter stitch
	}	
	
    /**
     * Leaves every block null and every list empty, so load must run before save or before any
     * block is read.
     */
    public XsdPattern() {
    }

    /**
     * Builds a pattern from an in-memory grid in two steps. It first loads the bundled template so
     * header, tables, settings, layout, comments and footer all exist. It then overwrites the
     * dimensions, texts, threads, per-thread tables and all stitch lists from grid and options.
     */
    public XsdPattern(CrossStitchPattern grid, LoadOptions options) {
        try {
            // load needs a path, so the classpath template is copied to a temporary file, read
            // without keys and then deleted; the name only has to be unique.
            File temp = File.createTempFile(Long.toString(System.nanoTime()), null);
            IOUtils.copy(XsdPattern.class.getClassLoader().getResourceAsStream("pm/init"), new FileOutputStream(temp));
            this.load(temp.getPath(), false, null);
            temp.delete();
        } catch (Exception e) {
            // On any failure the trace is printed and construction stops where load stopped, so
            // header and later blocks may still be null and nothing from grid is copied.
            e.printStackTrace();
            return;
        }
		
        header.width = grid.width;
        header.height = grid.height;
        // The fabric's stitches per inch goes into both beadCount and knotCount, and the fabric
        // color into author.number; save writes these header and author fields back as they are.
        header.beadCount = grid.fabric.getStitchesPerInch();
        header.knotCount = grid.fabric.getStitchesPerInch();
        author.number = grid.fabric.getColor();
        design.title = grid.info.patternName;
        design.subtitle = grid.info.company;
        design.copyright = grid.info.copyright;
        design.notes = grid.info.notes;
        design.fabric = grid.fabric.getFabricName();
        design.designer = grid.info.designedBy;
		
        //---- Threads
        this.stitches.clear();
        // threads, threadNotes, bounds and colorRanges are rebuilt with one entry per material,
        // which sets the color count save later writes.
        this.threads = new Thread[grid.blocks.length];
        Material[] blocks = Arrays.copyOf(grid.blocks, grid.blocks.length);
        // A sorted copy leaves grid.blocks in the caller's order. Entry i of threads, threadNotes,
        // bounds, colorSpecs, colorRanges and symbols all describe the same material, sorted by
        // id, while stitches refer to materials through part.id.
        Arrays.sort(blocks, new Comparator() {
            @Override
            public final int compare(Object a, Object b) {
                Material A = (Material)a;
                Material B = (Material)b;
                return Integer.compare(A.id, B.id);
            }
        });		
        for (int i = 0; i < this.threads.length; i++) 
		{
            this.threads[i] = new Thread(blocks[i]);
			// Any material that has at least one bead gets thread number 229 instead of its brand
			// code.
			if (blocks[i].total.beads>0)
			{
				this.threads[i].number = 229;
				System.out.println("Converted to bead " + blocks[i].colorName);
			}
        }		
        this.threadNotes = new ThreadNotes[this.threads.length];
        for (int i = 0; i < this.threadNotes.length; i++) {
            this.threadNotes[i] = new ThreadNotes(blocks[i].notes);
        }
        this.bounds = new Bounds[blocks.length];
        for (int i = 0; i < this.bounds.length; i++) {
            // bounds and color specs are looked up by the material's symbols. colorSpecs and
            // symbols keep the 240 slots loaded from the template, so only their first
            // blocks.length entries change, and the material count must stay within those 240
            // slots.
            this.bounds[i] = LookupTables.instance.bounds(blocks[i].symbols);
            this.colorSpecs[i] = LookupTables.instance.colorSpec(blocks[i].symbols);
        }
        this.colorRanges = new ColorRange[blocks.length];
        for (int i = 0; i < this.colorRanges.length; i++) {
            // Color ranges are looked up by the material's strand count.
            this.colorRanges[i] = LookupTables.instance.colorRange(blocks[i].strands);
        }
        for (int i = 0; i < blocks.length; i++) {
            // Each symbol slot's text becomes the material's font name.
            this.symbols[i].text = blocks[i].fontName;
		}
		
        //---- Stitches
        for (int sa = 0; sa < grid.fullStitches.length; sa++) {
            var a = grid.fullStitches[sa];
            switch (a.kind) {
            case Full:
            case HalfTop:
            case HalfBottom:
            case QuarterTL:
            case QuarterBL:
            case QuarterTR:
            case QuarterBR:
            case PetiteTL:
            case PetiteBL:
            case PetiteTR:
            case PetiteBR:
                this.stitches.add(new PlacedStitch(a.column, a.row, a.part.id, a.kind));
                break;
            // A top-left straddle is stored as a full stitch in its own cell.
            case StraddleTL:
                this.stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.Full));
                break;
            // A top-left or bottom-left horizontal split stays inside its cell as the two petites
            // of its upper or lower half.
            case SplitHorizontalTL:
                this.stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.PetiteTL));
                this.stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.PetiteTR));
                break;
            case SplitHorizontalBL:
                this.stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.PetiteBL));
                this.stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.PetiteBR));
                break;
            // Right-side splits reach into the next column, and the width check drops that half on
            // the last column. Example in a 10-wide grid: column 5 adds PetiteTR at 5 and PetiteTL
            // at 6, while column 9 adds only PetiteTR at 9.
            case SplitHorizontalTR:
                stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.PetiteTR));
                if (a.column < grid.width - 1) {
                    stitches.add(new PlacedStitch(a.column + 1, a.row, a.part.id, StitchType.PetiteTL));
                }
                break;
            case SplitHorizontalBR:
                stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.PetiteBR));
                if (a.column < grid.width - 1) {
                    stitches.add(new PlacedStitch(a.column + 1, a.row, a.part.id, StitchType.PetiteBL));
                }
                break;
            // Vertical splits on the left or right stay in the cell as the two petites of that
            // side. The bottom variants below extend one row down when a row exists there.
            case SplitVerticalTL:
                stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.PetiteTL));
                stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.PetiteBL));
                break;
            case SplitVerticalBL:
                stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.PetiteBL));
                if (a.row < grid.height - 1) {
                    stitches.add(new PlacedStitch(a.column, a.row + 1, a.part.id, StitchType.PetiteTL));					
                }
                break;
            case SplitVerticalTR:
                stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.PetiteTR));
                stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.PetiteBR));
                break;
            case SplitVerticalBR:
                stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.PetiteBR));
                if (a.row < grid.height - 1) {
                    stitches.add(new PlacedStitch(a.column, a.row + 1, a.part.id, StitchType.PetiteTR));					
                }
                break;
            // With mode 0 each diagonal adds a half stitch beside its quarter: TL and BR take
            // HalfBottom, BL and TR take HalfTop. Any other mode stores the quarter alone.
            case DiagonalTL:
                stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.QuarterTL));
                if (options.mode == 0)
                {				
					stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.HalfBottom));
                }
                break;
            case DiagonalBL:
                stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.QuarterBL));
                if (options.mode == 0)
                {				
					stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.HalfTop));
                }
                break;
            case DiagonalTR:
                stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.QuarterTR));
                if (options.mode == 0)
                {				
					stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.HalfTop));
                }
                break;
            case DiagonalBR:
                stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.QuarterBR));
                if (options.mode == 0)
                {				
					stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.HalfBottom));
                }
                break;
            // A bottom-left straddle fills the lower petites of its cell and the upper petites of
            // the cell below, unless it sits on the last row.
            case StraddleBL:
                stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.PetiteBL));
                stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.PetiteBR));
                if (a.row < grid.height - 1) {
                    stitches.add(new PlacedStitch(a.column, a.row + 1, a.part.id, StitchType.PetiteTL));
                    stitches.add(new PlacedStitch(a.column, a.row + 1, a.part.id, StitchType.PetiteTR));
                }
                break;
            // A top-right straddle fills the right petites of its cell and the left petites of the
            // next column, unless it sits on the last column.
            case StraddleTR:
                stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.PetiteTR));
                stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.PetiteBR));
                if (a.column < grid.width - 1) {
                    stitches.add(new PlacedStitch(a.column + 1, a.row, a.part.id, StitchType.PetiteTL));
                    stitches.add(new PlacedStitch(a.column + 1, a.row, a.part.id, StitchType.PetiteBL));
                }
                break;
            // A bottom-right straddle spreads one petite into each of up to four cells. Each
            // neighbour is checked on its own, so on the last row and last column only the
            // PetiteBR in the cell itself is added.
            case StraddleBR:
                stitches.add(new PlacedStitch(a.column, a.row, a.part.id, StitchType.PetiteBR));
                if (a.column < grid.width - 1) {
                    stitches.add(new PlacedStitch(a.column + 1, a.row, a.part.id, StitchType.PetiteBL));
                }
                if (a.row < grid.height - 1) {
                    stitches.add(new PlacedStitch(a.column, a.row + 1, a.part.id, StitchType.PetiteTR));
                }
                if (a.column < grid.width - 1 && a.row < grid.height - 1) {
                    stitches.add(new PlacedStitch(a.column + 1, a.row + 1, a.part.id, StitchType.PetiteTL));
                }
                break;
            // Any kind not listed adds no cell stitch.
            default:
                break;
            }
        }
        // Back stitches are copied one to one through the Rectangle2 constructor, keeping
        // endpoints, part id and kind.
        this.lines.clear();
        for (int sa = 0; sa < grid.backStitches.length; sa++) {
			this.lines.add(new LineStitch(grid.backStitches[sa]));
        }
        this.knots.clear();
        // French knots and beads share one list. The circle's radius is stored in the knot's color
        // and the part id in thread, which are the slots StitchWriter later writes as index and
        // color.
        for (int sa = 0; sa < grid.frenchKnots.length; sa++) {
            Circle a = grid.frenchKnots[sa];
            this.knots.add(new Knot(a.column, a.row, a.radius, a.part.id, a.kind));
        }
        for (int sa = 0; sa < grid.beads.length; sa++) {
            Circle a = grid.beads[sa];
            this.knots.add(new Knot(a.column, a.row, a.radius, a.part.id, a.kind));
        }
    }

    /**
     * One stitch within one cell. color is the value the grid stores, either the thread byte of a
     * full cell or a slot byte of a partial-cell record.
     */
    public final class PlacedStitch {
        public int  x, y;
        public int color;
		public StitchType type;
		
		public PlacedStitch(int x, int y, int color, StitchType type)
		{
			this.x = x;
			this.y = y;
			this.color = color;
			this.type = type;
		}
    }

    /**
     * A stitch drawn between two points. type tells back, straight and specialty stitches apart,
     * and StitchWriter chooses its record code from it.
     */
    public final class LineStitch {
        public int  x1, y1, x2, y2;
        public int color;
		public StitchType type;
		
		public LineStitch(int x1, int y1, int x2, int y2, int color, StitchType type)
		{
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.color = color;
			this.type = type;
		}
		
		public LineStitch(LineStitch s)
		{
			this.x1 = s.x1;
			this.y1 = s.y1;
			this.x2 = s.x2;
			this.y2 = s.y2;
			this.color = s.color;
			this.type = s.type;
		}

        /**
         * Takes the endpoints, kind and part id of a back stitch from the grid, with the part id
         * as the color.
         */
        public LineStitch(Rectangle2 r)
		{
			this.x1 = r.x1;
			this.y1 = r.y1;
			this.x2 = r.x2;
			this.y2 = r.y2;
			this.color = r.part.id;
			this.type = r.kind;
		}
    }

    /**
     * Flat coordinate list: each x is at an even position and its y at the next odd position, so a
     * polyline of n points holds 2n ints.
     */
    public final class Polyline {
        public int[] points;
		private int reserved = 0;
		
		public Polyline(int[] points, int reserved)
		{
			this.points = points;
			this.reserved = 0;
		}
		
		/**
		 * Copies the point array so that Section's transforms never change the points of the
		 * pending section it copies from.
		 */
		public Polyline(Polyline p)
		{
			this.reserved = p.reserved;
			this.points = Arrays.copyOf(p.points, p.points.length); 
		}		
    }	
	
    /**
     * A point element. Read from the file, a French knot has color 0 and a bead has the record's
     * trailing word as color, while thread always holds the thread byte.
     */
    public final class Knot {
        public int x, y, color, thread;
		public StitchType type;
		
		public Knot(int x, int y, int color, int thread, StitchType type)
		{
			this.x = x;
			this.y = y;
			this.color = color;
			this.thread = thread;
			this.type = type;
		}
		
		/**
		 * Copy used by Section before it moves and flips the coordinates.
		 */
		public Knot(Knot k)
		{
			this.x = k.x;
			this.y = k.y;
			this.color = k.color;
			this.thread = k.thread;
			this.type = k.type;
		}
    }

    /**
     * File header. The field initialisers are only defaults, because the reading constructor
     * replaces all of them.
     */
    public final class Header {
        private int version1 = 0x510;
        private int version2 = 0x3B0;
        private int marker = 0x51B4;		
        private int[] markers = {8,4,0,4};
        private byte[] ids = new byte[513];
        private byte[] ids2 = new byte[13];
        private byte[] ids3 = new byte[201];
		public int width, height, smallCount, backCount, beadCount, knotCount;
		int dataLength;
		int extra = 0x1600;
		public int colorCount;
        /**
         * Reads the header strictly in file order. save writes only the part from width onward;
         * the bytes before it come from the start resource.
         */
        public Header(XorRandomAccessFile file) throws IOException {
			this.version1 = file.readUShortLE();
			this.version2 = file.readUShortLE();
			
			// Header is an inner class, so this sets the enclosing pattern's flag. load then
			// changes the cell-grid keys and marks the result truncated.
			xorKeys = (this.version1 == 0xFF && this.version2 == 0xFF);
			
			this.marker = file.readUShortLE();
			
			for (int i=0; i<this.markers.length; i++)
			{
				this.markers[i] = file.readUShortLE();
			}
			
			// Each id block is decoded in place right after it is read, so the stored arrays hold
			// decoded bytes.
			file.read(this.ids);
			decode(this.ids);
			file.read(this.ids2);
			decode(this.ids2);
			file.read(this.ids3);
			decode(this.ids3);
			
			this.width = file.readUShortLE();
			this.height = file.readUShortLE();
			this.smallCount = (int)file.readUIntLE();
			this.backCount = file.readUShortLE();
			this.beadCount = file.readUShortLE();
			this.knotCount = file.readUShortLE();
			this.dataLength = (int)file.readUIntLE();
			this.extra = file.readUShortLE();
			this.colorCount = file.readUShortLE();
        }
		
		// XORs every byte but the last with a key rotated by the byte's position
		private void decode(byte[] data)
		{
			// The compound XOR narrows to byte, so each byte meets only the low 8 bits of the
			// rotated constant. The rotation count is the byte's position reduced modulo 32, and
			// the last byte of each block is left unchanged.
			for (int i=0; i<data.length-1; i++)
			{
				data[i] ^= XsdPattern.rotateLeft(0xA3792106, i);
			}
		}
    }

    /**
     * One color record: identity (number, code, label, rgb), up to four blend segments with their
     * counts, then kind and two trailing words. The reading constructor, write and the three field
     * groups must keep the same order.
     */
    public static final class Thread {
        private byte[] prefix = new byte[2];
        public int number, index;
        public String code = "0";
        public String label = "";
		public int rgb;
		private byte zero;
		public int stitchCount = 0;
		public ColorEntry[] segments = new ColorEntry[4];
		public int[] counts = new int[4];
        public byte kind = 0;
		private byte[] padding = new byte[3];
		public int maxLength = 25, strength = 15;
		private byte[] suffix = new byte[2];
		/**
		 * Reads one record in file order. The label is read as a null-terminated string within a
		 * 41-wide field, and the code as a fixed-width 11-wide field.
		 */
		public Thread(XorRandomAccessFile file) throws IOException {
			file.read(prefix);
			this.number = (int)file.readUnsignedByte();
			this.code = file.readFixedString(11);
			this.label = file.readNullTerminated(41, true);
			this.rgb = file.readRgb();
			this.zero = (byte)file.readByte();
			// stitchCount is the number of blend segments in use, as the Material constructor sets
			// it. All four segment entries are still present in the file.
			this.stitchCount = file.readUShortLE();			
			for (int i=0; i<segments.length; i++)
			{
				segments[i] = new ColorEntry(file);
			}
			// The four counts come after all four segments, not interleaved with them.
			for (int i=0; i<segments.length; i++)
			{
				counts[i] = (int)file.readUnsignedByte();
			}
			this.kind = (byte)file.readByte();
			file.read(this.padding);
			this.maxLength = file.readUShortLE();
			this.strength = file.readUShortLE();
			file.read(this.suffix);
		}
		
		/**
		 * Builds a thread from a floss entry. Any floss marked as a bead gets kind 1, every other
		 * floss kind 0.
		 */
		public Thread(Floss floss)
		{
			reset();
			this.number = floss.brandCode;
			this.code = floss.colorCode;
			this.label = floss.colorName;
			this.rgb = floss.color;
			this.kind = (byte) (floss.isBead ? 1 : 0);
		}
		
		/**
		 * Builds a thread from a palette material and keeps the material's index, which save
		 * writes in the index table after all thread records.
		 */
		public Thread(Material palette)
		{
			reset();
			this.index = palette.index;
            this.number = palette.brandCode;
			this.code = palette.colorCode;
			this.label = palette.colorName;
			this.rgb = palette.color;
			this.stitchCount = palette.hasBlends() ? palette.blends.length : 0;
			// A blended material gets number 0xFC, label "Blend" and an empty code. Each blend
			// color fills one segment with count 1, so at most four blends fit the four segment
			// slots.
			if (this.stitchCount > 0)
			{
				this.number = 0xFC;
				this.label = "Blend";
				this.code = "";
				for (int i=0; i<this.stitchCount; i++)
				{
					this.segments[i] = new ColorEntry(palette.blends[i]);
					this.counts[i] = 1;
				}				
			}
		}
		
		/**
		 * Writes fields in reading order, but writes 0x04 where the two prefix bytes were read and
		 * zeros for padding and suffix. The zero byte is written as stored, which is 0 for
		 * converted threads.
		 */
		public final void write(XorRandomAccessFile file) throws IOException
		{
			file.writeShortLE(0x04);
			file.write((int)number);
			file.writeFixedString(code, 11);
			file.writeFixedString(label, 41);
			file.writeRgb(rgb);
			file.write(zero);
			file.writeShortLE(stitchCount);
			for (int i=0; i<segments.length; i++)
			{
				segments[i].write(file);
			}
			for (int i=0; i<counts.length; i++)
			{
				file.write(counts[i]);
			}
			file.write((int)kind);
			file.write(new byte[3]);
			file.writeShortLE(maxLength);
			file.writeShortLE(strength);
			file.write(new byte[2]);			
		}	
		
        @Override
        public final String toString() {
            return code + " " + label; 
        }
		
		/**
		 * Defaults for converted threads. Giving all four segments empty entries lets write emit
		 * every segment without a null check.
		 */
		private void reset()
		{
			this.number = 0xFB;
			this.rgb = 0xFFFF00FF;
			for (int i=0; i<segments.length; i++)
			{
				this.segments[i] = new ColorEntry();
			}
		}
    }	

    /**
     * One blend segment: a brand index byte and an 11-wide color code field, read and written in
     * that order.
     */
    public static final class ColorEntry {
		public int index;
		public String name = "";
		public ColorEntry(XorRandomAccessFile file) throws IOException
		{
			this.index = (int)file.readUnsignedByte();
			this.name = file.readFixedString(11);
		}
		
		public ColorEntry(BlendColor blend)
		{
			this.index = blend.getBrandCode();
			this.name = blend.getColorCode();
		}
		
		public ColorEntry()
		{
			
		}		
		
		public final void write(XorRandomAccessFile file) throws IOException
		{
			file.write(index);
			file.writeFixedString(name, 11);
		}
    }	

    /**
     * One length-prefixed text. length counts the text plus one terminator byte.
     */
    public final class Note {
		public String text;
		int length = 1;
		public Note(XorRandomAccessFile file) throws IOException
		{
			this.length = file.readUShortLE();
			// A length above 1 is read as a fixed string of that length. A length of 0 or 1 means
			// only one terminator byte follows, which is consumed. Example: save writes "abc" as
			// length 4, three characters and a 0 byte, and this reads 4 bytes back.
			if (this.length > 1)
			{
				this.text = file.readFixedString(this.length);
			}
			else
			{
				file.readByte();
				this.text = "";
			}
		}
		
		public Note(String text)
		{
			this.text = text; 
		}
    }	

    /**
     * The nine notes of one thread. The array length must stay 9, because load reads exactly nine
     * notes per thread.
     */
    public final class ThreadNotes {
        public Note[] notes;

        public ThreadNotes(XorRandomAccessFile file) throws IOException {
            notes = new Note[9];			
			for (int i=0; i<notes.length; i++)
			{
				notes[i] = new Note(file);
			}
		}
        /**
         * Fixed note order: full, half, quarter, back, French knot, straight, specialty, petite,
         * beads.
         */
        public ThreadNotes(MaterialNotes notes) {
            this.notes = new Note[9];
			this.notes[0] = new Note(notes.getFullStitchNote());
			this.notes[1] = new Note(notes.getHalfStitchNote());
			this.notes[2] = new Note(notes.getQuarterStitchNote());
			this.notes[3] = new Note(notes.getBackStitchNote());
			this.notes[4] = new Note(notes.getFrenchKnotNote());
			this.notes[5] = new Note(notes.getStraightStitchNote());
			this.notes[6] = new Note(notes.getSpecialtyStitchNote());
			this.notes[7] = new Note(notes.getPetiteStitchNote());
			this.notes[8] = new Note(notes.getBeadsNote());
        }		
    }	

    /**
     * Eight 16-bit words per thread. save writes 16 zero bytes for a null entry, the same size as
     * the eight words.
     */
    public final class ColorRange {
        public int first, second, third, fourth, fifth, sixth, seventh, eighth;
        public ColorRange(XorRandomAccessFile file) throws IOException {
			this.first = file.readUShortLE();
			this.second = file.readUShortLE();
			this.third = file.readUShortLE();
			this.fourth = file.readUShortLE();
			this.fifth = file.readUShortLE();
			this.sixth = file.readUShortLE();
			this.seventh = file.readUShortLE();
			this.eighth = file.readUShortLE();
		}
		public ColorRange() {
		}
    }

    /**
     * One of the 240 color table entries: an index word, two rgb-sized values and two single
     * bytes. The no-argument constructor gives white with weight 0.
     */
    public static final class ColorSpec {
        public int index, color = 0xFFFFFF, weight = 0;
        byte shade, style;
        public ColorSpec(XorRandomAccessFile file) throws IOException {
			this.index = file.readUShortLE();
			this.color = file.readRgb();
			this.shade = (byte)file.readByte();
			this.weight = file.readRgb();
			this.style = (byte)file.readByte();
		}
		public ColorSpec() {
		}
    }

    /**
     * Frame and link records read the rgb-sized field before the flag byte, while guide, slot and
     * cell records read the flag first. save writes each type in its own order, so the two layouts
     * must not be swapped.
     */
    public final class FrameRecord {
        public int x, y, count, length;
        byte flag = 0;
        public FrameRecord(XorRandomAccessFile file) throws IOException {
			this.x = file.readUShortLE();
			this.y = file.readRgb();
			this.flag = (byte)file.readByte();
			this.count = file.readUShortLE();
			this.length = file.readUShortLE();
		}
    }

    public final class LinkRecord {
        public int x, y, length;
        byte flag;
		int count;
        public LinkRecord(XorRandomAccessFile file) throws IOException {
			this.x = file.readUShortLE();
			this.y = file.readRgb();
			this.flag = (byte)file.readByte();
			this.count = file.readUShortLE();
			this.length = file.readUShortLE();
		}
    }
	
	/**
	 * Same fields as FrameRecord, but with the flag byte before the rgb-sized field.
	 */
	public final class GuideRecord {
        public int  x, y, count, length;
        byte flag;
        public GuideRecord(XorRandomAccessFile file) throws IOException {
			this.x = file.readUShortLE();
			this.flag = (byte)file.readByte();
			this.y = file.readRgb();
			this.count = file.readUShortLE();
			this.length = file.readUShortLE();
		}
    }	
	
	public final class SlotRecord {
        public int  x, y, count, length;
        byte flag;
        public SlotRecord(XorRandomAccessFile file) throws IOException {
			this.x = file.readUShortLE();
			this.flag = (byte)file.readByte();
			this.y = file.readRgb();
			this.count = file.readUShortLE();
			this.length = file.readUShortLE();
		}
    }	
	
	public final class CellRecord {
        public int  x, y, count, length;
        byte flag;
        public CellRecord(XorRandomAccessFile file) throws IOException {
			this.x = file.readUShortLE();
			this.flag = (byte)file.readByte();
			this.y = file.readRgb();
			this.count = file.readUShortLE();
			this.length = file.readUShortLE();
		}
    }	

    /**
     * One of 240 symbol slots: a 35-wide text, three single bytes, 11 padding bytes, then width
     * and height words. save writes the padding back as read.
     */
    public final class Legend {
		public String text;
		byte flag = 0;
		public byte left, right;
		byte[] padding = new byte[11];
		public int width = 100, height = 60;
		public Legend(XorRandomAccessFile file) throws IOException
		{
			this.text = file.readFixedString(35);
			this.flag = (byte)file.readByte();
			this.left = (byte)file.readByte();
			this.right = (byte)file.readByte();
			file.read(this.padding);
			this.width = file.readUShortLE();
			this.height = file.readUShortLE();
		}
		
		@Override
		public final String toString()
		{
			return this.text;
		}
    }	

    /**
     * Six 16-bit words per thread. 0xFFFF is the default for each word when built without reading.
     */
    public final class Bounds {
        public int minX = 0xFFFF;
		public int minY = 0xFFFF;
        public int maxX = 0xFFFF;
		public int maxY = 0xFFFF;
        public int extentX = 0xFFFF;
		public int extentY = 0xFFFF;
		public Bounds(XorRandomAccessFile file) throws IOException {
			this.minX = file.readUShortLE();
			this.minY = file.readUShortLE();
			this.maxX = file.readUShortLE();
			this.maxY = file.readUShortLE();
			this.extentX = file.readUShortLE();
			this.extentY = file.readUShortLE();
		}
		
		public Bounds()
		{
		}
    }		
	
    /**
     * Document information block. The signature, version, reserved and padding bytes are kept as
     * read so that save can write them back unchanged.
     */
    public final class PatternInfo {
        public String title = "CrossStitch3", designer;
        byte[] signature = new byte[23];
        byte[] version = new byte[3];
		public int flags;
		public byte[] reservedBytes = new byte[4];
		byte[] padding = new byte[10];
		public int fabricWidth, fabricHeight, fabricCount;
		public int ids;
		public int stitchTotal, backTotal, knotTotal, beadTotal, colorTotal;
		public String notesA, notesB;
        public int[] counts = new int[6];
		public int tailA, tailB, tailC;
		int tailD;

        public PatternInfo(XorRandomAccessFile file) throws IOException
		{
			this.title = file.readFixedString(30);
			file.read(signature);
			this.designer = file.readFixedString(30);
			file.read(version);
			this.flags = file.readUShortLE();
			file.read(this.reservedBytes);
			file.read(padding);
			this.fabricWidth = file.readUShortLE();
			this.fabricHeight = file.readUShortLE();
			this.fabricCount = file.readUShortLE();
			this.ids = file.readUShortLE();
			this.stitchTotal = file.readUShortLE();
			this.backTotal = file.readUShortLE();
			this.knotTotal = file.readUShortLE();
			this.beadTotal = file.readUShortLE();
			this.colorTotal = file.readUShortLE();
			this.notesA = file.readFixedString(120);
			this.notesB = file.readFixedString(120);
			for (int i=0; i<counts.length; i++)
			{
				counts[i] = file.readUShortLE();
			}
			tailA = file.readUShortLE();
			tailB = file.readUShortLE();
			tailC = file.readUShortLE();
			tailD = file.readUShortLE();
		}
    }	

    /**
     * Border segment whose write mirrors its reading constructor field for field; the three data
     * bytes pass through unchanged.
     */
    public final class Segment {
        private int startIndex;
		private byte[] data = new byte[3];
		private int length;
		private int step;
		public Segment(XorRandomAccessFile file) throws IOException {
			this.startIndex = file.readUShortLE();
			file.read(this.data);
			this.length = file.readRgb();
			this.step = file.readUShortLE();
		}
		public final void write(XorRandomAccessFile file) throws IOException {
			file.writeShortLE(this.startIndex);
			file.write(this.data);
			file.writeRgb(this.length);
			file.writeShortLE(this.step);
		}		
    }

    /**
     * Author name (41 wide), one rgb-sized number and 65 opaque bytes. The converting constructor
     * puts the fabric color into number.
     */
    public final class Author {
		public String name;
		public int number;
		byte[] data = new byte[65];
		public Author(XorRandomAccessFile file) throws IOException
		{
			this.name = file.readFixedString(41);
			this.number = file.readRgb();
			file.read(this.data);
		}
    }

    /**
     * Border block: a flags word, two padding bytes, four segments in top, right, bottom, left
     * order, then 12 trailing bytes.
     */
    public final class Border {
        public int flags;
		byte[] padding = new byte[2];
		public Segment top, right, bottom, left;
		byte[] tail = new byte[12];

        public Border(XorRandomAccessFile file) throws IOException
		{
			this.flags = file.readUShortLE();
			file.read(this.padding);
			this.top = new Segment(file);
			this.right = new Segment(file);
			this.bottom = new Segment(file);
			this.left = new Segment(file);
			file.read(this.tail);
		}
    }

    /**
     * Design texts, each in a fixed-width field of its own (41, 41, 41, 201 and 2049 wide),
     * followed by size words, the fabric name and counts. save writes them back with the same
     * widths.
     */
    public final class Design {
        public String title, subtitle, designer, copyright, notes;
        public int[] sizeParts = new int[3];
		public String fabric;
		byte[] fabricBytes = new byte[4];
		public int[] counts = new int[11];
		byte[] tail = new byte[190];
		
        public Design(XorRandomAccessFile file) throws IOException
		{
			this.title = file.readFixedString(41);
			this.subtitle = file.readFixedString(41);
			this.designer = file.readFixedString(41);
			this.copyright = file.readFixedString(201);
			this.notes = file.readFixedString(2049);
			for (int i=0; i<sizeParts.length; i++)
			{
				this.sizeParts[i] = file.readUShortLE();
			}
			this.fabric = file.readFixedString(31);
			file.read(this.fabricBytes);
			for (int i=0; i<this.counts.length; i++)
			{
				this.counts[i] = file.readUShortLE();
			}
			file.read(this.tail);
		}
    }

    /**
     * View settings read and written field for field. The 13 grid steps sit between zoom and mode.
     */
    public final class Settings {
        public int left, top, right, bottom, gridWidth, gridHeight, zoom;
		public int[] gridSteps = new int[13];
		public int mode, palette, tint;
		public int offset;
		byte type;
		public int extra;
		
		public Settings(XorRandomAccessFile file) throws IOException
		{
			this.left = file.readUShortLE();
			this.top = file.readUShortLE();
			this.right = file.readUShortLE();
			this.bottom = file.readUShortLE();
			this.gridWidth = file.readUShortLE();
			this.gridHeight = file.readUShortLE();
			this.zoom = file.readUShortLE();
			for (int i=0; i<gridSteps.length; i++)
			{
				this.gridSteps[i] = file.readUShortLE();
			}
			this.mode = file.readUShortLE();
			this.palette = file.readUShortLE();
			this.tint = file.readUShortLE();
			this.offset = file.readRgb();
			this.type = (byte)file.readByte();
			this.extra = file.readUShortLE();
		}
    }	

    /**
     * Fifteen 16-bit page layout words, read and written in the declared order.
     */
    public final class Layout {
        int fontSize, pageWidth, pageHeight, marginLeft, marginTop, marginRight, marginBottom, lineSpacing, gridStep, pageCount, copies, orientation, scale, dpi, flags;
		Layout(XorRandomAccessFile file) throws IOException
		{
			fontSize = file.readUShortLE();
			pageWidth = file.readUShortLE();
			pageHeight = file.readUShortLE();
			marginLeft = file.readUShortLE();
			marginTop = file.readUShortLE();
			marginRight = file.readUShortLE();
			marginBottom = file.readUShortLE();
			lineSpacing = file.readUShortLE();
			gridStep = file.readUShortLE();
			pageCount = file.readUShortLE();
			copies = file.readUShortLE();
			orientation = file.readUShortLE();
			scale = file.readUShortLE();
			dpi = file.readUShortLE();
			flags = file.readUShortLE();
		}
    }	

    /**
     * Three words stored inside the Comments block, between its texts and its cells.
     */
    public final class Origin {
        int x, y, depth;
		Origin(XorRandomAccessFile file) throws IOException
		{
			x = file.readUShortLE();
			y = file.readUShortLE();
			depth = file.readUShortLE();
		}
    }	

    /**
     * 100 texts of width 59, then an Origin, then a 100 by 5 table of cells of width 21. The array
     * sizes fix how much is read, so they must match the file.
     */
    public final class Comments {
        int page, line, columns, rows;
		String texts[] = new String[100];
		Origin origin;
		String cells[][] = new String [100][5];
		Comments(XorRandomAccessFile file) throws IOException
		{
			page = file.readUShortLE();
			line = file.readUShortLE();
			columns = file.readUShortLE();
			rows = file.readUShortLE();
			for (int i=0; i<texts.length; i++)
			{
				texts[i] = file.readFixedString(59);
			}
			origin = new Origin(file);
			for (int i=0; i<cells.length; i++)
			{
				for (int j=0; j<cells[i].length; j++)
				{
					cells[i][j] = file.readFixedString(21);
				}
			}		
		}
    }	

    /**
     * Closing document block: 9 bytes, a 61-wide label, 9 bytes, a 261-wide caption and 172 bytes,
     * all passed through unchanged.
     */
    public final class Footer {
        byte salt[] = new byte[9];
		String label;
		byte tail[] = new byte[9];
		String caption;
		byte data[] = new byte[172];
		Footer(XorRandomAccessFile file) throws IOException
		{			
			file.read(salt);
			label = file.readFixedString(61);
			file.read(tail);
			caption = file.readFixedString(261);
			file.read(data);
		}
    }

    /**
     * A named group of lines, knots and polylines. Pending copies read from the section table hold
     * source coordinates, while placed copies built by a placement element hold transformed
     * geometry plus size and offset.
     */
    public final class Section {
        public String name;
		public String label;
		public String description;
		public int width, height;
		public int offset;
		public List<LineStitch> lines = new ArrayList<LineStitch>();
		public List<Knot> knots = new ArrayList<Knot>();
		public int left, top;
		public int cell, rows;
		public List<Polyline> segments = new ArrayList<Polyline>();
		
        /**
         * Holds only the texts; the cell, rows, left and top fields are set by load, and the lists
         * by readElements.
         */
        public Section(String name, String label, String description)
		{
			this.name = name;
			this.label = label;
			this.description = description;
		}		
		
        /**
         * Places a copy of section at a cell offset with an optional rotation and flips. Every
         * element is shifted first, then rotated, then flipped on the vertical axis and last on
         * the horizontal axis. readElements passes only 0, 90 or 270 as rotate.
         */
        public Section(boolean flipV, boolean flipH, int rotate, int x, int y, Section section)
		{
			this.name = section.name;
			this.label = section.label;
			this.description = section.description;
			// A quarter turn swaps the axes, so left and top are swapped for 90 and 270.
			if (rotate == 90 || rotate == 270)
			{
				this.left = section.top;
				this.top = section.left;
			}
			else
			{
				this.left = section.left;
				this.top = section.top;
			}

			for (Polyline polyLine : section.segments)
			{
				Polyline polyLineNew = new Polyline(polyLine);
				// Polyline points are shifted by 15 times the cell offset, while lines and knots
				// below use the offset itself. Example: x=2, y=1 subtracts 30 from each point's x
				// and 15 from its y.
				int offsetX = x * 15;
				int offsetY = -(y * 15);
				for (int i=0; i<polyLineNew.points.length/2; i++)
				{
					polyLineNew.points[i*2] -= offsetX;
					polyLineNew.points[i*2+1] += offsetY;
				}
				// At 90 degrees (x, y) becomes (-y, x), and at 270 degrees it becomes (y, -x).
				// Example: (3, 2) turns into (-2, 3) at 90 and (2, -3) at 270.
				if (rotate == 90)
				{
					for (int i=0; i<polyLineNew.points.length/2; i++)
					{					
						int tempX = polyLineNew.points[i*2];
						int tempY = polyLineNew.points[i*2+1];
						polyLineNew.points[i*2] = -tempY;
						polyLineNew.points[i*2+1] = tempX;
					}					
				}
				else if (rotate == 270)
				{
					for (int i=0; i<polyLineNew.points.length/2; i++)
					{
						int tempX = polyLineNew.points[i*2];
						int tempY = polyLineNew.points[i*2+1];
						polyLineNew.points[i*2] = tempY;
						polyLineNew.points[i*2+1] = -tempX;
					}					
				}
				// Flips come after the rotation. Example: rotate 90 with flipH takes (3, 2) to
				// (-2, 3) and then to (2, 3).
				if (flipV)
				{
					for (int i=0; i<polyLineNew.points.length/2; i++)
					{
						polyLineNew.points[i*2+1] = -polyLineNew.points[i*2+1];
					}
				}
				if (flipH)
				{
					for (int i=0; i<polyLineNew.points.length/2; i++)
					{
						polyLineNew.points[i*2] = -polyLineNew.points[i*2];
					}
				}				
				this.segments.add(polyLineNew);				
			}
			
			for (LineStitch stitch : section.lines)
			{
				// Each endpoint is shifted by the offset and then rotated. Only 0, 90 and 270
				// assign coordinates; any other value keeps the unshifted copy.
				LineStitch stitchNew = new LineStitch(stitch);
				int xpos1 =stitch.x1 - x;
				int ypos1 = stitch.y1 - y;
				int xpos2 = stitch.x2 - x;
				int ypos2 = stitch.y2 - y;
				if (rotate == 0)
				{
					stitchNew.x1 = xpos1;
					stitchNew.y1 = ypos1;
					stitchNew.x2 = xpos2;
					stitchNew.y2 = ypos2;
				}
				else if (rotate == 90)
				{
					stitchNew.x1 = -ypos1;
					stitchNew.y1 = xpos1;
					stitchNew.x2 = -ypos2;
					stitchNew.y2 = xpos2;
				}
				else if (rotate == 270)
				{
					stitchNew.x1 = ypos1;
					stitchNew.y1 = -xpos1;
					stitchNew.x2 = ypos2;
					stitchNew.y2 = -xpos2;
				}				
				if (flipV)
				{
					stitchNew.y1 = -stitchNew.y1;
					stitchNew.y2 = -stitchNew.y2;
				}
				if (flipH)
				{
					stitchNew.x1 = -stitchNew.x1;
					stitchNew.x2 = -stitchNew.x2;
				}
				lines.add(stitchNew);
			}
			
			for (Knot knot : section.knots)
			{
				// Knots use the same shift, rotation and flip steps as line endpoints.
				Knot knotNew = new Knot(knot);
				int xpos = knot.x - x;
				int ypos = knot.y - y;
				if (rotate == 0)
				{
					knotNew.x = xpos;
					knotNew.y = ypos;
				}
				else if (rotate == 90)
				{
					knotNew.x = -ypos;
					knotNew.y = xpos;
				}
				else if (rotate == 270)
				{
					knotNew.x = ypos;
					knotNew.y = -xpos;
				}				
				if (flipV)
				{
					knotNew.y = -knotNew.y;
				}
				if (flipH)
				{
					knotNew.x = -knotNew.x;
				}
				knots.add(knotNew);
			}			
		}
    }

    public Header header;
    public Thread[] threads;
    public ThreadNotes[] threadNotes;
    public ColorRange[] colorRanges;
	public ColorSpec[] colorSpecs;
	private FrameRecord[] frames;
	private long[] seeds;
	private LinkRecord[] links;
	private GuideRecord[] guides;
	private SlotRecord[] slots;
	private CellRecord[] cells;
    public Legend[] symbols;
    public Bounds[] bounds;
	public PatternInfo info;
	private Border borders;
	public Author author;
	public Design design;
	public Settings settings;
	private Layout layout;
	private Comments comments;
	private Footer footer;
	/**
	 * Section definitions from the section table, in table order. A placement element picks one by
	 * its sy value and adds the placed copy to sections.
	 */
	private List<Section> pendingSections = new ArrayList<Section>();
    public List<PlacedStitch> stitches = new ArrayList<PlacedStitch>();
    public List<LineStitch> lines = new ArrayList<LineStitch>();
    public List<Knot> knots = new ArrayList<Knot>();
	public List<Section> sections = new ArrayList<Section>();
	/**
	 * Set by load when the keys needed adjusting or fewer than 10 bytes remain after the last
	 * element record.
	 */
	public boolean truncated = false;
	public String filePath;
	/**
	 * Written by Header's constructor and read later in load, so the header must be read before
	 * the cell keys.
	 */
	private boolean xorKeys = false;
	private static final byte[] HEX_ARRAY = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
	
    /**
     * Reads the whole file into this object and returns the position just after the last element
     * record. keys go to XorRandomAccessFile. The blocks are read strictly in file order, because
     * each block starts where the previous one ended.
     */
    public final long load(String fileName, boolean reversed, @Nullable byte[] keys) throws IOException {
		this.filePath = fileName;
        long timerStart = System.currentTimeMillis();
        XorRandomAccessFile file = new XorRandomAccessFile(fileName, "r", keys);
        long lengthPos;
        try {
			String.format(Locale.ROOT, "Loading %s", fileName);
			String.format(Locale.ROOT, "Size %d", file.length());
			header = new Header(file);
			String.format(Locale.ROOT, "Header %dx%d\nsmall stitches: %d\nback stitches: %d\ncolors:%d\n",
							  header.width, header.height, header.smallCount, header.backCount, header.colorCount);
			// Rejects headers that cannot be valid before any array is sized from them: at most
			// 10000 cells each way, at most 255 colors, and no negative counts.
			if (header.width > 10000 || header.height > 10000 || header.colorCount < 0 || header.colorCount > 255
					|| header.smallCount < 0 || header.backCount < 0)
				throw new IOException("Invalid XSD file\n" + String.format("Header %dx%d\nsmall stitches: %d\nback stitches: %d\ncolors:%d\n",
							  header.width, header.height, header.smallCount, header.backCount, header.colorCount));
			// All thread records come first, and then one index word per thread in a second pass.
			this.threads = new Thread[header.colorCount];
			for (int i=0; i<header.colorCount; i++)
			{
				threads[i] = new Thread(file);
			}
			for (int i=0; i<header.colorCount; i++)
			{
				threads[i].index = file.readUShortLE();
			}
			threadNotes = new ThreadNotes[header.colorCount];
			for (int i=0; i<header.colorCount; i++)
			{
				threadNotes[i] = new ThreadNotes(file);
			}			
			colorRanges = new ColorRange[header.colorCount];
			for (int i=0; i<header.colorCount; i++)
			{
				colorRanges[i] = new ColorRange(file);
			}
			// These eight tables always have 240 entries, whatever the color count.
			colorSpecs = new ColorSpec[240];
			for (int i=0; i<colorSpecs.length; i++)
			{
				colorSpecs[i] = new ColorSpec(file);
			}
			frames = new FrameRecord[240];
			for (int i=0; i<frames.length; i++)
			{
				frames[i] = new FrameRecord(file);
			}	
			seeds = new long[240];
			for (int i=0; i<seeds.length; i++)
			{
				seeds[i] = file.readUIntLE();
			}			
			links = new LinkRecord[240];
			for (int i=0; i<links.length; i++)
			{
				links[i] = new LinkRecord(file);
			}
			guides = new GuideRecord[240];
			for (int i=0; i<guides.length; i++)
			{
				guides[i] = new GuideRecord(file);
			}
			slots = new SlotRecord[240];
			for (int i=0; i<slots.length; i++)
			{
				slots[i] = new SlotRecord(file);
			}
			cells = new CellRecord[240];
			for (int i=0; i<cells.length; i++)
			{
				cells[i] = new CellRecord(file);
			}
			symbols = new Legend[240];
			for (int i=0; i<symbols.length; i++)
			{
				symbols[i] = new Legend(file);
			}
			// Unlike the 240-entry tables, bounds has one entry per color.
			bounds = new Bounds[header.colorCount];
			for (int i=0; i<bounds.length; i++)
			{
				bounds[i] = new Bounds(file);
			}
			info = new PatternInfo(file);
			borders = new Border(file);
			author = new Author(file);
			design = new Design(file);
			file.getFilePointer();
			settings = new Settings(file);
			layout = new Layout(file);
			comments = new Comments(file);
			footer = new Footer(file);
		{
			Header header1 = header;
			XorRandomAccessFile file1 = file;
			XsdPattern xsd = this;
            // rows is the number of grid cells, width times height; the decoded grid holds one int
            // per cell in row-major order.
            int rows = header1.width * header1.height;
			int[] s = new int[16];
            long[] decoderKeysA = new long[4];
			for (int i = 0; i < 4; i++)
			{
				decoderKeysA[i] = file1.readUIntLE();
			}
			// Files whose version words are both 0xFF need their four stored keys XORed with fixed
			// constants before use.
			if (xsd.xorKeys)
			{
				decoderKeysA[0] ^= 0x87BFA514L;
				decoderKeysA[1] ^= 0x9ECD019AL;
				decoderKeysA[2] ^= 0x87BFA514L;
				decoderKeysA[3] ^= 0x9ECD019AL;
			}
            // deriveKeys returns the starting XOR value and fills s with 16 rotation counts, used
            // in turn for each decoded value.
            int decoderKeyB = xsd.deriveKeys(decoderKeysA, s);
            int sindex = 0;
            int[] cellDataDecoded = new int[rows];
            int value = decoderKeyB;
            // acc starts at the first key and grows by the second key after every value, so each
            // value has its own mask.
            long acc = decoderKeysA[0];

            int datapos = 0;
            while (datapos < rows) {
                // The grid is stored as runs, each led by a count of 32-bit values. A count
                // outside 1 to 999999 is rejected before the buffer is allocated.
                int len = (int)file1.readUIntLE();
                if (len <= 0 || len >= 1000000)
                    throw new IOException("Invalid XSD file\n" + String.format("Cell data run length: %d", len));
                {
                    byte[] data = new byte[len * 4];
                    file1.read(data);
                    int[] dataInt = new int[len];
                    for (int i = 0; i < len; i++)
					{
						dataInt[i] = XorRandomAccessFile.readIntLE(data, i*4);
                        // value, acc and sindex carry over from one run to the next, so the mask
                        // sequence depends only on a value's position across all runs. This is why
                        // save can split one encrypted sequence into chunks of any size.
                        dataInt[i] = (int)(dataInt[i] ^ value ^ acc);
                        value = XsdPattern.rotateLeft(value, s[sindex]);
                        acc += decoderKeysA[1];
                        sindex = (sindex + 1) % 16;
                    }

                    // A value with bit 0x4000 (and not 0x8000) in its high half repeats the next value
                    for (int i = 0; i < len; i++)
                    {
                        int repeats = 1;
                        int val = dataInt[i];
                        if (((val >> 16) & 0x4000) != 0
                                && ((val >> 16) & 0x8000) == 0) {
							// The low 14 bits of the high half give the repeat count, and the next
							// value is the cell value. Example: 0x40050000 followed by V fills
							// five cells with V, while a count of 0 fills none.
							repeats = (val >> 16) & 0x3FFF;
							if (i + 1 >= len)
								throw new IOException("Invalid XSD file\n" + "Cell data run is missing its value");
							val = dataInt[++i];
						}
                        // A run may not reach past the last cell; otherwise Arrays.fill would
                        // write beyond the grid.
                        if (repeats > rows - datapos)
                            throw new IOException("Invalid XSD file\n" + String.format("Cell data exceeds %d cells", rows));
                        Arrays.fill(cellDataDecoded, datapos, datapos + repeats, val);
                        datapos += repeats;								
                    }
                }
            }
			
			// Partial-cell records are 10 bytes each: a flags word, then one color byte per half
			// and corner slot at offsets 2 to 7.
			byte[][] smallCells = new byte[header1.smallCount][];
			byte[] datai = new byte[10*header1.smallCount];
			file1.read(datai);
			for (int i=0; i<header1.smallCount; i++)
			{
				smallCells[i] = Arrays.copyOfRange(datai, i*10, i*10+10);
			}

            for (int i = 0; i < rows; i++)
            {
                int cellData = cellDataDecoded[i];
                byte[] cellBytes = new byte[4];
                cellBytes[0] = (byte)cellData;
                cellBytes[1] = (byte)(cellData >> 8);
                cellBytes[2] = (byte)(cellData >> 16);
                cellBytes[3] = (byte)(cellData >> 24);
                // A top byte of 15 marks an empty cell, which is the value save fills unused cells
                // with.
                if ((cellBytes[3] & 0xFF) == 15) continue;

                // Cells are row-major, so for width 10, cell 23 is x=3, y=2.
                int x = i % header1.width; 
                int y = i / header1.width;

                if ((cellBytes[3] & 0x80) != 0)
                {
                    // The top bit marks a partial cell. Its record index is bits 16 to 30, plus
                    // the top five bits of the low half shifted up by 15. Example: 0x80030000
                    // gives index 3, and indexes outside the table are ignored.
                    long index = 
                        (((cellDataDecoded[i] & 0xFFFF) >> 11) << 15) +
                        ((cellDataDecoded[i] >> 16) & 0x7FFF);

                    if (index >= 0 && index < smallCells.length)
                    {
                        // Each flag set in the record adds one stitch, colored from its slot.
                        // Quarter and petite stitches of the same corner read the same slot byte
                        // (4 to 7).
                        int flags = XorRandomAccessFile.readShortLE(smallCells[(int)index], 0);
                        if ((flags & StitchType.HALF_TOP_FLAG) != 0)
                            xsd.stitches.add(xsd.new PlacedStitch(x, y, smallCells[(int)index][2] & 0xFF, StitchType.HalfTop));
                        if ((flags & StitchType.HALF_BOTTOM_FLAG) != 0)
                            xsd.stitches.add(xsd.new PlacedStitch(x, y, smallCells[(int)index][3] & 0xFF, StitchType.HalfBottom));
                        if ((flags & StitchType.QUARTER_TL_FLAG) != 0)
                            xsd.stitches.add(xsd.new PlacedStitch(x, y, smallCells[(int)index][4] & 0xFF, StitchType.QuarterTL));
                        if ((flags & StitchType.QUARTER_BL_FLAG) != 0)
                            xsd.stitches.add(xsd.new PlacedStitch(x, y, smallCells[(int)index][5] & 0xFF, StitchType.QuarterBL));
                        if ((flags & StitchType.QUARTER_TR_FLAG) != 0)
                            xsd.stitches.add(xsd.new PlacedStitch(x, y, smallCells[(int)index][6] & 0xFF, StitchType.QuarterTR));
                        if ((flags & StitchType.QUARTER_BR_FLAG) != 0)
                            xsd.stitches.add(xsd.new PlacedStitch(x, y, smallCells[(int)index][7] & 0xFF, StitchType.QuarterBR));
                        if ((flags & StitchType.PETITE_TL_FLAG) != 0)
                            xsd.stitches.add(xsd.new PlacedStitch(x, y, smallCells[(int)index][4] & 0xFF, StitchType.PetiteTL));
                        if ((flags & StitchType.PETITE_BL_FLAG) != 0)
                            xsd.stitches.add(xsd.new PlacedStitch(x, y, smallCells[(int)index][5] & 0xFF, StitchType.PetiteBL));
                        if ((flags & StitchType.PETITE_TR_FLAG) != 0)
                            xsd.stitches.add(xsd.new PlacedStitch(x, y, smallCells[(int)index][6] & 0xFF, StitchType.PetiteTR));
                        if ((flags & StitchType.PETITE_BR_FLAG) != 0)
                            xsd.stitches.add(xsd.new PlacedStitch(x, y, smallCells[(int)index][7] & 0xFF, StitchType.PetiteBR));
                    }
                }
                else
                {
                    // Any other value is a full stitch colored by bits 16 to 23. Example:
                    // 0x00070000 is a full stitch of color 7.
                    xsd.stitches.add(xsd.new PlacedStitch(x, y, (int)cellBytes[2] & 0xFF, StitchType.Full));
                }
            }
        }
			XorRandomAccessFile file1 = file;
			XsdPattern xsd = this;
			
            // The section table is a word that is skipped, then a count of section records.
            file1.readUShortLE();
            int sectionCount = file1.readUShortLE();
            for (int i=0; i<sectionCount; i++)
            {
				int recordType = file1.readUShortLE();
				// Only records of type 0x04 are processed further; for any other type only its
				// type word is read.
				if (recordType == 0x04)
				{
					file1.readUShortLE();
					byte[] desc = new byte[4];
					file1.read(desc);
					// Only sections tagged sps1, compared without case, are kept; any other tag
					// moves straight on to the next record.
					if (new String(desc).equalsIgnoreCase("sps1") == false)
						continue;
					String sectionName = file1.readFixedString(256);
					String sectionDesc = file1.readFixedString(256);
					file1.readUShortLE();
					Section section = new Section(new String(desc), sectionName, sectionDesc);
					// Each section has up to three sub-blocks, each a 10-byte header followed by
					// the 0x510 marker and an element list. The first header gives the cell
					// offset, rows, left and top, and any other marker ends the section early.
					for (int j=0; j<3; j++)
					{
						byte[] sectionHeader = new byte[10];
						file1.read(sectionHeader);		
						if (j==0)
						{
							section.cell = XorRandomAccessFile.readShortLE(sectionHeader, 2);
							section.rows = XorRandomAccessFile.readShortLE(sectionHeader, 4);
							section.left = XorRandomAccessFile.readShortLE(sectionHeader, 6);
							section.top = XorRandomAccessFile.readShortLE(sectionHeader, 8);
						}
						int marker = file1.readUShortLE();
						if (marker == 0x510)
						{
							int elementCount = file1.readUShortLE();
							if (elementCount > 0)
							{								
								// Elements of the first and third sub-blocks are kept in the
								// section. Those of the second are read into throwaway lists, only
								// so the file position moves past them.
								if (j==0 || j==2)
									xsd.readElements(file1, elementCount, section.lines, section.knots, section.segments, true);
								else
									xsd.readElements(file1, elementCount, new ArrayList(), new ArrayList(), new ArrayList(), true);
							}
						}
						else
						{
							break;
						}
					}
					xsd.pendingSections.add(section);
				}
            }
            // The main element list holds header.backCount records, and lines, knots and beads all
            // count toward it. Placement elements met here produce placed sections, while loose
            // polylines are dropped.
            xsd.readElements(file1, header.backCount, xsd.lines, xsd.knots, new ArrayList(), false);
			lengthPos = file.getFilePointer();
			// The returned position marks where element records end, with anything after it left
			// unread.
			this.truncated = (xorKeys == true) || (file.length() < lengthPos + 10);
        } finally {
            // The file is closed on every path, including validation failures.
            file.close();
        }
        return lengthPos;
    }
	
	/**
	 * One partial-cell record being built by save. color collects the stitch-type flag bits, and
	 * data holds the eight bytes written after them, of which slots 0 to 5 are used.
	 */
	public final class Cell2
	{
		int x;
		int y;
		int color;
        byte[] data = new byte[8];
		
		public Cell2(int x, int y)
		{
			this.x = x;
			this.y = y;
		}
	}
    /**
     * Writes this pattern in load's block order. The blocks written here lie between the start
     * resource and, unless exportPalette is set, the end resource. All blocks must be present, as
     * after load or the converting constructor.
     */
    public final void save(File fileSave, boolean exportPalette) throws IOException
    {
		fileSave.getPath();
        XorRandomAccessFile file = new XorRandomAccessFile(fileSave.getPath(), "rw", null);
			
		// The start resource provides every byte before the header's width word.
		byte[] start = XsdPattern.readAll(XsdPattern.class.getClassLoader().getResourceAsStream("pm/start"));
		file.write(start);
		
		// Header counts are recomputed from the lists, so values read by load are replaced.
		// backCount counts lines and knots together, matching the single element list load reads.
		this.header.colorCount = this.threads.length;
		
		this.header.backCount = this.lines.size() + this.knots.size();

		ArrayList<Cell2> cellsF = new ArrayList<Cell2>();
		// Groups every non-full stitch by cell into one Cell2 per position. Several stitches in
		// one cell share a record and OR their flags into it.
		for (PlacedStitch stitch: this.stitches)
		{
			if (stitch.type != StitchType.Full)
			{
				Cell2 cell = findCell(cellsF, stitch.x, stitch.y);
				if (cell == null)
				{
					cell = new Cell2(stitch.x, stitch.y);
					cellsF.add(cell);
				}				
				// Slot bytes line up with the offsets load reads: data[0] is record byte 2
				// (HalfTop) and data[5] is byte 7 (BR corner). Quarter and petite stitches of one
				// corner share a slot, so the last one written wins.
				cell.color |= stitch.type.flagValue;
				switch (stitch.type)
				{
					case HalfTop:
						cell.data[0] = (byte) stitch.color;
						break;
					case HalfBottom:
						cell.data[1] = (byte) stitch.color;
						break;
					case QuarterTL:
						cell.data[2] = (byte) stitch.color;
						break;
					case QuarterBL:
						cell.data[3] = (byte) stitch.color;
						break;
					case QuarterTR:
						cell.data[4] = (byte) stitch.color;
						break;
					case QuarterBR:
						cell.data[5] = (byte) stitch.color;
						break;
					case PetiteTL:
						cell.data[2] = (byte) stitch.color;
						break;
					case PetiteBL:
						cell.data[3] = (byte) stitch.color;
						break;
					case PetiteTR:
						cell.data[4] = (byte) stitch.color;
						break;						
					case PetiteBR:
						cell.data[5] = (byte) stitch.color;
						break;
				}
			}
		}		
		this.header.smallCount = cellsF.size();		
		
		Header header = this.header;
		XorRandomAccessFile file1 = file;
		// Only the header from width onward is written, in the order Header's constructor reads
		// it.
		file1.writeShortLE(header.width);
		file1.writeShortLE(header.height);
		file1.writeIntLE(header.smallCount);
		file1.writeShortLE(header.backCount);
        file1.writeShortLE(header.beadCount);
        file1.writeShortLE(header.knotCount);
		file1.writeIntLE(header.dataLength);
		file1.writeShortLE(header.extra);
		file1.writeShortLE(header.colorCount);

		for (int i=0; i<this.threads.length; i++)
		{
			this.threads[i].write(file);
		}

		for (int i=0; i<this.threads.length; i++)
		{
			file1.writeShortLE(this.threads[i].index);
		}
		
		for (int i=0; i<this.threads.length; i++)
		{
			ThreadNotes notes = this.threadNotes[i];
			XorRandomAccessFile file5 = file;
			// Each note is written as length plus text, then one 0 byte. Example: "abc" gives
			// length 4, three characters and a 0, and an empty or null note gives length 1 and a
			// 0.
			for (int j=0; j<notes.notes.length; j++)
			{
				Note note = notes.notes[j];
				XorRandomAccessFile file6 = file5;
				if (note.text != null && note.text.length() > 0)
				{
					note.length = note.text.length()+1;
					file6.writeShortLE(note.length);
					file6.writeFixedString(note.text, note.length == 1? 1 : note.length -1);
				}
				else
				{
					file6.writeShortLE(1);
				}
				file6.write(0);
			}
		}		
		
		for (int i=0; i<this.threads.length; i++)
		{
			if (this.colorRanges[i] != null)
			{
				ColorRange range = this.colorRanges[i];
				XorRandomAccessFile file2 = file;

                file2.writeShortLE(range.first);
                file2.writeShortLE(range.second);
                file2.writeShortLE(range.third);
                file2.writeShortLE(range.fourth);
                file2.writeShortLE(range.fifth);
                file2.writeShortLE(range.sixth);
                file2.writeShortLE(range.seventh);
                file2.writeShortLE(range.eighth);
			}
			else
			{
				file.write(new byte[16]);
			}
		}		
		
		// The 240-entry tables are always written in full and use the entries loaded from the file
		// or template.
		for (int i=0; i<240; i++)
		{
			int bounds = this.threads.length;
			ColorSpec cell = this.colorSpecs[i];
			XorRandomAccessFile file2 = file;
			file2.writeShortLE(cell.index);
			file2.writeRgb(cell.color);
			file2.write(cell.shade);			
			file2.writeRgb(cell.weight);
			file2.write(cell.style);
		}
		
		for (int i=0; i<240; i++)
		{
			FrameRecord cell = this.frames[i];
			XorRandomAccessFile file2 = file;
			file2.writeShortLE(cell.x);
			file2.writeRgb(cell.y);
			file2.write((int)cell.flag);			
			file2.writeShortLE(cell.count);
			file2.writeShortLE(cell.length);
		}

		// Each of the 240 seed values is written as 1, whatever load read.
		for (int i=0; i<240; i++)
		{
			file.writeIntLE(1);
		}

		for (int i=0; i<240; i++)
		{
			LinkRecord cell = this.links[i];
			XorRandomAccessFile file2 = file;
			file2.writeShortLE(cell.x);
			file2.writeRgb(cell.y);
			file2.write((int)cell.flag);
			file2.writeShortLE(cell.count);
			file2.writeShortLE(cell.length);
		}		
		
		for (int i=0; i<240; i++)
		{
			GuideRecord cell = this.guides[i];
			XorRandomAccessFile file2 = file;
			file2.writeShortLE(cell.x);
			file2.write((int)cell.flag);
			file2.writeRgb(cell.y);			
			file2.writeShortLE(cell.count);
			file2.writeShortLE(cell.length);
		}		
		
		for (int i=0; i<240; i++)
		{
			SlotRecord cell = this.slots[i];
			XorRandomAccessFile file2 = file;
			file2.writeShortLE(cell.x);
			file2.write((int)cell.flag);
			file2.writeRgb(cell.y);			
			file2.writeShortLE(cell.count);
			file2.writeShortLE(cell.length);
		}

		for (int i=0; i<240; i++)
		{
			CellRecord cell = this.cells[i];
			XorRandomAccessFile file2 = file;
			file2.writeShortLE(cell.x);
			file2.write((int)cell.flag);
			file2.writeRgb(cell.y);			
			file2.writeShortLE(cell.count);
			file2.writeShortLE(cell.length);
		}		
		
		for (int i=0; i<240; i++)
		{
			Legend legend = this.symbols[i];
			XorRandomAccessFile file2 = file;
			file2.writeFixedString(legend.text, 35);
			file2.write((int)legend.flag);
			file2.write((int)legend.left);
			file2.write((int)legend.right);
			file2.write(legend.padding);
			file2.writeShortLE(legend.width);
			file2.writeShortLE(legend.height);
		}		

		// One bounds entry per thread, matching the per-color bounds load reads.
		for (int i=0; i<this.threads.length; i++)
		{
			Bounds cell = this.bounds[i];
			XorRandomAccessFile file2 = file;
			file2.writeShortLE(cell.minX);
			file2.writeShortLE(cell.minY);
			file2.writeShortLE(cell.maxX);
			file2.writeShortLE(cell.maxY);
			file2.writeShortLE(cell.extentX);
			file2.writeShortLE(cell.extentY);
		}
		
		PatternInfo info = this.info;
		XorRandomAccessFile file2 = file;
		
		file2.writeFixedString(info.title, 30);
		file2.write(info.signature);
		file2.writeFixedString(info.designer, 30);
		file2.write(info.version);
		file2.writeShortLE(info.flags);
		file2.write(info.reservedBytes);
		file2.write(info.padding);
		file2.writeShortLE(info.fabricWidth);
		file2.writeShortLE(info.fabricHeight);
		file2.writeShortLE(info.fabricCount);
		file2.writeShortLE(info.ids);
		file2.writeShortLE(info.stitchTotal);
		file2.writeShortLE(info.backTotal);
		file2.writeShortLE(info.knotTotal);
		file2.writeShortLE(info.beadTotal);
		file2.writeShortLE(info.colorTotal);
		file2.writeFixedString(info.notesA, 120);
		file2.writeFixedString(info.notesB, 120);
		for (int i=0; i<info.counts.length; i++)
		{
			file2.writeShortLE(info.counts[i]);
		}
		file2.writeShortLE(info.tailA);
		file2.writeShortLE(info.tailB);
		file2.writeShortLE(info.tailC);
		file2.writeShortLE(info.tailD);
		
		Border border = this.borders;
		XorRandomAccessFile file3 = file;
		
		file3.writeShortLE(border.flags);
		file3.write(border.padding);
		border.top.write(file3);
		border.right.write(file3);
		border.bottom.write(file3);
		border.left.write(file3);
		file3.write(border.tail);

		Author author = this.author;
		XorRandomAccessFile file4 = file;
		
		file4.writeFixedString(author.name, 41);
		file4.writeRgb(author.number);
		file4.write(author.data);
		
		Design design = this.design;
		XorRandomAccessFile file5 = file;
		
		file5.writeFixedString(design.title, 41);
		file5.writeFixedString(design.subtitle, 41);
		file5.writeFixedString(design.designer, 41);
		file5.writeFixedString(design.copyright, 201);
		file5.writeFixedString(design.notes, 2049);
		for (int i=0; i<design.sizeParts.length; i++)
		{
			file5.writeShortLE(design.sizeParts[i]);
		}
		file5.writeFixedString(design.fabric, 31);
		file5.write(design.fabricBytes);
		for (int i=0; i<design.counts.length; i++)
		{
			file5.writeShortLE(design.counts[i]);
		}
		file5.write(design.tail);
		
		Settings s = this.settings;
		XorRandomAccessFile file6 = file;
			
		file6.writeShortLE(s.left);
		file6.writeShortLE(s.top);
		file6.writeShortLE(s.right);
		file6.writeShortLE(s.bottom);
		file6.writeShortLE(s.gridWidth);
		file6.writeShortLE(s.gridHeight);
		file6.writeShortLE(s.zoom);
		for (int i=0; i<s.gridSteps.length; i++)
		{
			file6.writeShortLE(s.gridSteps[i]);
		}
		file6.writeShortLE(s.mode);
		file6.writeShortLE(s.palette);			
		file6.writeShortLE(s.tint);			
		file6.writeRgb(s.offset);
		file6.write(s.type);
		file6.writeShortLE(s.extra);
		
		Layout l = this.layout;
		XorRandomAccessFile file7 = file;
			
		file7.writeShortLE(l.fontSize);
		file7.writeShortLE(l.pageWidth);
		file7.writeShortLE(l.pageHeight);
		file7.writeShortLE(l.marginLeft);
		file7.writeShortLE(l.marginTop);
		file7.writeShortLE(l.marginRight);
		file7.writeShortLE(l.marginBottom);
		file7.writeShortLE(l.lineSpacing);
		file7.writeShortLE(l.gridStep);
		file7.writeShortLE(l.pageCount);
		file7.writeShortLE(l.copies);
		file7.writeShortLE(l.orientation);
		file7.writeShortLE(l.scale);
		file7.writeShortLE(l.dpi);
		file7.writeShortLE(l.flags);

		Comments c = this.comments;
		XorRandomAccessFile file8 = file;
		
		file8.writeShortLE(c.page);
		file8.writeShortLE(c.line);
		file8.writeShortLE(c.columns);
		file8.writeShortLE(c.rows);
		for (int i=0; i<c.texts.length; i++)
		{
			file8.writeFixedString(c.texts[i], 59);
		}
		Origin origin = c.origin;
		XorRandomAccessFile file9 = file8;
		file9.writeShortLE(origin.x);
		file9.writeShortLE(origin.y);
		file9.writeShortLE(origin.depth);
		for (int i=0; i<c.cells.length; i++)
		{
			for (int j=0; j<c.cells[i].length; j++)
			{
				file8.writeFixedString(c.cells[i][j], 21);
			}
		}
		
		Footer f = this.footer;
		XorRandomAccessFile file10 = file;
		
		file10.write(f.salt);
		file10.writeFixedString(f.label, 61);
		file10.write(f.tail);
		file10.writeFixedString(f.caption, 261);
		file10.write(f.data);

		// Cell Data
		XsdPattern xsd = this;
		XorRandomAccessFile file11 = file;
		int rows = xsd.header.width * xsd.header.height;	
		int[] shifts = new int[16];
		long[] decoderKeysA = new long[4];
		// The cell keys are written as 0, 1, 2, 3 in plain form. deriveKeys then gives a start
		// value of 3 and the shifts 0,0,0,0, 1,0,0,0, 2,1,0,0, 3,1,0,0, which load reproduces from
		// the same four words.
		for (int i = 0; i < 4; i++)
		{
			decoderKeysA[i] = i;
			file11.writeIntLE((int)decoderKeysA[i]);
		}
		int decoderKeyB = xsd.deriveKeys(decoderKeysA, shifts);
		int sindex = 0;
		int[] cellDataDecoded = new int[rows];
		// Every cell starts as 15 in the top byte, the empty marker load skips.
		for (int i=0; i<cellDataDecoded.length; i++)
		{
			cellDataDecoded[i] = 0x0F << 24;
		}
		ArrayList<Cell2> cellsFS = cellsF;
		for (int i=0; i<xsd.stitches.size(); i++)
		{
			int x = i % xsd.header.width; 
			int y = i / xsd.header.width;
			PlacedStitch stitch = xsd.stitches.get(i);
			if (stitch.type == StitchType.Full)
			{
				// A full stitch stores its color in bits 16 to 23, which load reads back as cell
				// byte 2.
				cellDataDecoded[stitch.y*xsd.header.width+stitch.x] = stitch.color << 16;
			}		
			else
			{
				Cell2 cell = findCell(cellsFS, stitch.x, stitch.y);
				int index = cellsFS.indexOf(cell);
				// A partial cell stores its record index in bits 16 and up with the top bit set.
				// For an index below 32768 load recovers it exactly; example: index 3 gives
				// 0x80030000. A later stitch in the same cell replaces an earlier one.
				cellDataDecoded[stitch.y*xsd.header.width+stitch.x] = 0x80000000 | (index << 16);				
			}
		}
		{
			int value = decoderKeyB;
			long acc = decoderKeysA[0];
			System.out.println();
			int[] dataInt = new int[rows];
					for (int i = 0; i < rows; i++)
						{
						// Each value is masked with the same value, acc and shift sequence load
						// uses to unmask it. No value shape written here has bit 0x4000 set
						// without 0x8000 in its high half, so load treats each value as one cell.
						dataInt[i] = (int)(cellDataDecoded[i] ^ value ^ acc);
						value = XsdPattern.rotateLeft(value, shifts[sindex]);
						acc += decoderKeysA[1];
						sindex = (sindex + 1) % 16;
					}
					
					// Written in chunks of at most 3000 values, each preceded by its length
					for (int i = 0; i < rows;)
					{
						// Example: 7000 cells are written as runs of 3000, 3000 and 1000, each
						// with its count first.
						if (rows - i > 3000)
						{
							int repeats = 3000;
							file.writeIntLE(repeats);
							for (int j = 0; j < 3000; j++)
								file.writeIntLE(dataInt[i+j]);
							i += 3000;
						}
						else
						{
							int repeats = rows - i;
							file.writeIntLE(repeats);
							for (int j = i; j < rows; j++)
								file.writeIntLE(dataInt[j]);
							i += rows - i;
						}
					}					
		}		

		// Partial-cell records follow the grid in list order, which is the order of the indexes
		// stored in the grid: a flags word plus eight data bytes, 10 bytes in all.
		for (Cell2 cell: cellsFS)
		{
			file.writeShortLE(cell.color);
			file.write(cell.data);
		}
		// This fills the word load skips before the section count.
		file.writeShortLE(0);
		// No section records are written, so the section count is 0.
		file.writeShortLE(0);

		XorRandomAccessFile file12 = file;
		XsdPattern xsd2 = this;
		// Line records come first, then knot and bead records. Their total equals the backCount
		// written in the header.
		for (LineStitch stitch: this.lines)
		{
            XsdPattern.StitchWriter writer = xsd2.new StitchWriter(stitch);
            writer.write(file12);
		}

		XorRandomAccessFile file13 = file;
		XsdPattern xsd4 = this;
		for (Knot knot: this.knots)
		{
            XsdPattern.StitchWriter writer = xsd4.new StitchWriter(knot);
            writer.write(file13);
		}
		
		// The end resource is left off only when exportPalette is set.
		if (!exportPalette)
		{
			byte[] end = XsdPattern.readAll(XsdPattern.class.getClassLoader().getResourceAsStream("pm/end"));
			file.write(end);
		}
		
		file.close();		  	
    }
	
	/**
	 * Reads the stream to its end in 16 KiB blocks and returns all the bytes. The stream is not
	 * closed here.
	 */
	private static byte[] readAll(InputStream source) throws IOException
	{
	   ByteArrayOutputStream baos = new ByteArrayOutputStream();
	   byte[] buf = new byte[16384];
	   int n;
	   while ((n = source.read(buf, 0, buf.length)) != -1)
		   baos.write(buf, 0, n);
	   return baos.toByteArray();
	}

	/**
	 * Linear search by position; it returns null when no record exists for that cell.
	 */
	private static Cell2 findCell(ArrayList<Cell2> cells, int x, int y)
	{
		for (Cell2 cell: cells)
		{
			if (cell.x == x && cell.y == y)
				return cell;
		}
		return null;
	}
	/**
	 * Turns one line or knot into an element record in the layout readElements reads.
	 */
	public final class StitchWriter
	{
		private int code;
		private int x;
		private int y;
		private int x2;
		private int y2;
		private int color;
		private int index;
		
		public StitchWriter(LineStitch origin)
		{
			// Back stitches get code 2 and every other line code 5; French knots get 1 and every
			// other knot 6 (bead).
			this.code = (origin.type == StitchType.BackStitch) ? 2 : 5;
			this.x = origin.x1;
			this.y = origin.y1;
			this.x2 = origin.x2;
			this.y2 = origin.y2;
			this.color = origin.color;
		}
		public StitchWriter(Knot origin)
		{
			// The knot's color goes into index and its thread into color, so a bead's two values
			// come back in the same Knot fields when read.
			this.code = (origin.type == StitchType.FrenchKnot) ? 0x01 : 0x06;
			this.x = origin.x;
			this.y = origin.y;
			this.index = origin.color;
			this.color = origin.thread;
		}
		
		/**
		 * After the code and a zero word, codes 2, 5 and 1 write 12 bytes and code 6 writes 10.
		 * The offsets match readElements: coordinates at 2 and 4, a line's color or a knot's
		 * thread at byte 10, and for a bead the thread at byte 6 and index at 8.
		 */
		public final void write(XorRandomAccessFile file) throws IOException
		{
			file.writeShortLE(this.code);
			file.writeShortLE(0);
			if (this.code == 2 || this.code == 5)
			{
				file.writeShortLE(this.x);
				file.writeShortLE(this.y);
				file.writeShortLE(this.x2);
				file.writeShortLE(this.y2);
				file.writeByte(this.color);
				file.writeByte(0);
			}
			if (this.code == 1)
			{
				file.writeShortLE(this.x);
				file.writeShortLE(this.y);
				file.write(new byte[4]);
				file.writeByte(this.color);
				file.writeByte(0);
			}
			if (this.code == 6)
			{
				file.writeShortLE(this.x);
				file.writeShortLE(this.y);
				file.writeByte(this.color);
				file.writeByte(255);
				file.writeShortLE(this.index);
			}
		}
	}	
	
	
    /**
     * Reads count element records, each starting with a type word. flip is true inside section
     * blocks, where every line becomes a specialty stitch. Polylines and placements are only kept
     * through the lists and sections they are added to.
     */
    private void readElements(XorRandomAccessFile file, int count, List<LineStitch> lines, List<Knot> knots, List<Polyline> polyLines, boolean flip) throws IOException
	{
		for (int i=0; i<count; i++) {
			file.getFilePointer();
			int type = file.readUShortLE();
			switch (type) {
				// A French knot record holds x and y at offsets 2 and 4 and the thread at byte 10;
				// its color is 0.
				case 0x01:
				{
					byte[] data = new byte[12];
					file.read(data);
					int x = XorRandomAccessFile.readShortLE(data, 2);
					int y = XorRandomAccessFile.readShortLE(data, 4);
					int thread = (int)data[10] & 0xFF;
					Knot knot = new Knot(x, y, 0, thread, StitchType.FrenchKnot);
					knots.add(knot);
					break;
				}
				case 0x02:
				case 0x05:
				{
					byte[] data = new byte[12];
					file.read(data);
					int x = XorRandomAccessFile.readShortLE(data, 2);		
					int y = XorRandomAccessFile.readShortLE(data, 4);
					int x2 = XorRandomAccessFile.readShortLE(data, 6);
					int y2 = XorRandomAccessFile.readShortLE(data, 8);
					int color = (int)data[10] & 0xFF;
					// Inside a section every line is a specialty stitch. In the main list code 2
					// is a back stitch and code 5 a straight stitch.
					if (flip)
					{
						LineStitch stitch = new LineStitch(x, y, x2, y2, color, StitchType.SpecialtyStitch);
						lines.add(stitch);
					}
					else
					{
						LineStitch stitch = new LineStitch(x, y, x2, y2, color, type == 0x02? StitchType.BackStitch : StitchType.StraightStitch);
						lines.add(stitch);
					}
					break;
				}
				// A polyline skips three bytes, reads a point count, then four bytes per point as
				// x and y words. Example: 3 points read 12 bytes into 6 ints.
				case 0x03:
				{
					file.skipBytes(3);
					int pointCount = file.readUShortLE();
					byte[] data = new byte[pointCount << 2];
					file.read(data);		
					
					Polyline polyline = new Polyline(new int[data.length / 2], 0);
						
					for (int j=0; j<data.length/4; j++)
					{
						int tempX = XorRandomAccessFile.readShortLE(data, j << 2);
						int tempY = XorRandomAccessFile.readShortLE(data, (j << 2)+2);
						polyline.points[j*2] = tempX;
						polyline.points[j*2+1] = tempY;
					}
					polyLines.add(polyline);
					break;
				}
				case 0x04:
				{
					// A placement record is 23 bytes: an offset byte at 2, size at 7 and 9, a 2 by
					// 2 matrix from 11, and the section's table position sy at 21.
					byte[] data = new byte[23];
					file.read(data);
					byte byte0 = data[0];
					byte byte1 = data[1];					
					int type2 = (int)data[2] & 0xFF;					
					byte byte3 = data[3];
					byte byte4 = data[4];
					byte byte5 = data[5];
					byte byte6 = data[6];
					int width = XorRandomAccessFile.readShortLE(data, 7);
					int height = XorRandomAccessFile.readShortLE(data, 9);
					// 2x2 placement matrix; 65535 stands for -1
					int m00 = XorRandomAccessFile.readShortLE(data, 11);
					int m01 = XorRandomAccessFile.readShortLE(data, 13);
					int m10 = XorRandomAccessFile.readShortLE(data, 15);
					int m11 = XorRandomAccessFile.readShortLE(data, 17);
					int sx = XorRandomAccessFile.readShortLE(data, 19);
					int sy = XorRandomAccessFile.readShortLE(data, 21);
					// sy picks the pending section; a placement pointing past the table only
					// prints a message.
					if (sy < pendingSections.size())
					{
						boolean flipV = false;
						boolean flipH = false;
						int rotate = 0;
						
						// Matrices not listed here, like the identity, place the section unrotated
						// and unflipped. Example: m00=0, m01=65535, m10=1, m11=0 gives a 90 degree
						// turn.
						if (!(m00 == 1 && m01 == 0 && m10 == 0 && m11 == 1))
						{
							if (m00 == 65535 && m01 == 0 && m10 == 0 && m11 == 1)
							{
								flipH = true;
							}
							else if (m00 == 1 && m01 == 0 && m10 == 0 && m11 == 65535)
							{
								flipV = true;
							}
							else if (m00 == 65535 && m01 == 0 && m10 == 0 && m11 == 65535)
							{
								flipV = true;
								flipH = true;
							}
							else if (m00 == 0 && m01 == 65535 && m10 == 1 && m11 == 0)
							{
								rotate = 90;
							}
							else if (m00 == 0 && m01 == 1 && m10 == 65535 && m11 == 0)
							{
								rotate = 270;
							}
							else if (m00 == 0 && m01 == 1 && m10 == 1 && m11 == 0)
							{
								rotate = 90;
								flipH = true;
							}
							else if (m00 == 0 && m01 == 65535 && m10 == 65535 && m11 == 0)
							{
								rotate = 90;
								flipV = true;
							}							
						}
						// The pending section's cell and rows are passed as the x and y offset
						// that every element is shifted by.
						Section section = new Section(flipV, flipH, rotate, pendingSections.get(sy).cell, pendingSections.get(sy).rows, pendingSections.get(sy));
						section.width = width;
						section.height = height;
						section.offset = type2;
						sections.add(section);
					}
					else
					{
						System.out.printf("No more stitches\n");
					}
					break;
				}
				// A bead record holds x and y at 2 and 4, the thread at byte 6 and a word at 8
				// that becomes the knot's color.
				case 0x06:
				{
					byte[] data = new byte[10];
					file.read(data);
					int x = XorRandomAccessFile.readShortLE(data, 2);
					int y = XorRandomAccessFile.readShortLE(data, 4);
					int thread = (int)data[6] & 0xFF;
					int color = XorRandomAccessFile.readShortLE(data, 8);
					Knot knot = new Knot(x, y, color, thread, StitchType.Bead);
					knots.add(knot);
					break;
				}
				// An unknown type reads only its type word, so the following bytes are taken as
				// the next record.
				default:
					break;
			}
		}
	}
	
	/**
	 * Rotates left by s modulo 32, the same count Integer.rotateLeft takes from the low five bits.
	 */
	private static int rotateLeft(int value, int s)
	{
		s %= 32;
		return Integer.rotateLeft(value, s);
	}
	
	/**
	 * Builds the start value from one byte of each key, and fills keys with 16 shift counts, four
	 * from each key.
	 */
	private int deriveKeys(long[] decoderKeysA, int[] keys)
	{
		// byteAt indexes big-endian bytes, so index 3 is the lowest byte. The result takes the low
		// byte of key 0 for the top byte, bits 8 to 15 of key 1, bits 16 to 23 of key 2, and the
		// low byte of key 3.
		int result = (byteAt((int)decoderKeysA[0], 3) << 24) | (byteAt((int)decoderKeysA[1], 2) << 16) | (byteAt((int)decoderKeysA[2], 1) << 8) | byteAt((int)decoderKeysA[3], 3);
		for (int i = 0; i < keys.length; i++)
		{			
			// Shift i is key i/4 shifted right by i%4, reduced modulo 32. Example: key 2 gives
			// shifts 2, 1, 0, 0.
			keys[i] = (int)((decoderKeysA[i / 4] >>> (i % 4)) % 0x20);
		}
		return result;
	}

	/**
	 * Returns byte x of val in big-endian order, as an unsigned value from 0 to 255.
	 */
	private static int byteAt(int val, int x) {
		byte[] buffer = ByteBuffer.allocate(4).putInt(val).array();
		return buffer[x] & 0xFF;
	}

}

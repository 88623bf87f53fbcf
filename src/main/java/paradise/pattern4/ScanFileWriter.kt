/*
 * Saves and restores a list of scan palettes through a chunked file codec. writeBody writes one
 * SCAN section built over the shared list, and readBody reads one back, appending each decoded
 * palette to that same list. For each palette the section stores the material's fields, an
 * optional bead size, its blends, and then every sample's position, tolerance, sample size and
 * pixel image, with the pixels nested as an IMAG chunk. Reading walks the same order, so the
 * writer and the reader must stay aligned field for field.
 */
package paradise.pattern4

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.zip.DataFormatException
import paradise.buffer.BytePayload
import paradise.buffer.ChunkBuffer
import paradise.buffer.ChunkedFileCodec
import paradise.buffer.PatternFile.BlendChunk
import paradise.buffer.PatternFile.NotesChunk
import paradise.buffer.PatternFile.StrandsChunk
import paradise.buffer.PatternFile.SymbolsChunk
import paradise.dither.PixelBuffer
import paradise.io2.BigEndianReader
import paradise.model.BlendColor
import paradise.model.Material
import paradise.resource.FontLoader
import paradise.controller.ScanTab.ScanSample as Glyph
import paradise.controller.ScanTab.ScanMaterial as GlyphSet

/**
 * 扫描类型文件（SCAN）。
 * <p>
 * 保存多份扫描调色板，
 * 包含每份调色板的颜色信息、拼色信息以及全部扫描图片数据。
 * </p>
 */
class ScanFileWriter(
    private val parts: MutableList<GlyphSet>, // 需要读写的扫描调色板列表
    private val sampleSize: Int               // 采样大小
) : ChunkedFileCodec() {

    /**
     * 将图案保存到目标文件。
     *
     * @param target 目标文件
     */
    @Throws(IOException::class)
    fun save(target: File) {
        save(target, 1, null)
    }

    /**
     * 将所有扫描调色板区段写入文件。
     *
     * @param raf 文件的随机访问句柄
     */
    @Throws(IOException::class)
    override fun writeBody(raf: RandomAccessFile) {
        // The block holds a reference to the list, not a copy, and its trailer getter serializes
        // the list at the moment the bytes are requested.
        val section = ScanBlock(parts, sampleSize)
        writeSection(raf, section)
    }

    /**
     * 打开文件时调用，此处不做处理。
     *
     * @param path 文件路径
     */
    override fun onOpen(path: String) {
    }

    /**
     * 从文件正文读取所有区段，恢复扫描调色板与图片。
     *
     * @param stream  字节流
     * @param version 文件版本号
     * @return true 表示读取成功
     */
    @Throws(DataFormatException::class, IOException::class)
    override fun readBody(stream: BigEndianReader, version: Int): Boolean {
        // Decoded palettes are appended to parts rather than replacing it, so reading into a
        // non-empty list keeps the entries already there.
        val section = ScanBlock(parts, sampleSize)
        readSection(stream, section)
        // Returns true in every case; corrupt input surfaces as a thrown DataFormatException or
        // IOException instead.
        return true
    }

    /**
     * Scan 区段。
     * <p>
     * 内含多个扫描调色板（GlyphSet），每份调色板包含材质信息、颜色信息以及全部字符图片。
     * </p>
     */
    inner class ScanBlock(
        private val parts: MutableList<GlyphSet>,
        private val sampleSize: Int
    ) : BytePayload() {

        /**
         * 扫描图片区段（IMAG）。
         * <p>
         * 保存单张像素图的宽、高与像素数据。
         * </p>
         */
        inner class ImageBlock(private var image: PixelBuffer) : BytePayload() {
            private val tagName = "IMAG".toByteArray(Charsets.UTF_8)

            override val header: ByteArray
                get() = tagName

            /**
             * The layout is width and height as shorts, followed by width*height ints. The getter
             * rebuilds the bytes on every access.
             */
            override val trailer: ByteArray
                get() {
                    val stream = ChunkBuffer()
                    stream.writeShort(image.width)
                    stream.writeShort(image.height)
                    stream.writeInts(image.pixels)
                    return stream.toBytes()
                }

            /**
             * The target image must already exist. The caller allocates it from the outer width
             * and height, and this method only replaces its pixel contents.
             */
            override fun load(bs: ByteArray) {
                val stream = ChunkBuffer(bs)
                val w = stream.readShort()
                val h = stream.readShort()
                // Sizes are checked before the array is allocated, so a corrupt header cannot
                // request a huge buffer.
                checkImageSize(w, h, bs.size)
                val pixels = IntArray(w * h)
                stream.readInts(pixels)
                image.loadPixels(pixels)
            }
        }

        private val tagName = "SCAN".toByteArray(Charsets.UTF_8)

        /**
         * Rejects negative sizes and any pixel count above the chunk's byte count. The product is
         * taken as a long, so for example 50000x50000 cannot wrap around to a small or negative
         * int.
         */
        private fun checkImageSize(w: Int, h: Int, available: Int) {
            if (w < 0 || h < 0 || w.toLong() * h > available) {
                throw DataFormatException("Invalid image size: ${w}x$h")
            }
        }

        override val header: ByteArray
            get() = tagName

        override val trailer: ByteArray
            get() {
                val stream = ChunkBuffer()
                // The palette count comes first so that load knows how many palette records
                // follow.
                stream.writeShort(parts.size)
                for (part in parts) {
                    val material = part.material
                    // 1. 颜色的基本信息
                    stream.writeShort(material.id)
                    stream.writeShort(material.index)
                    stream.writeShort(material.organizerIndex)
                    stream.writeShort(material.brandCode)
                    stream.writeInt(material.color)
                    stream.writeString(material.colorCode)
                    stream.writeString(material.colorName)
                    stream.writeString(material.fontName)
                    stream.writePayload(StrandsChunk(material.strands))
                    stream.writePayload(SymbolsChunk(material.symbols))
                    stream.writePayload(NotesChunk(material.notes))
                    stream.writeBoolean(material.isBead)
                    if (material.isBead) {
                        // Bead sizes are stored as tenths in a short. For example, 2.35 becomes
                        // round(23.5) = 24, which load divides by 10 to give 2.4.
                        val beadDiameter = Math.round(material.beadDiameter * 10.0f)
                        val beadLength = Math.round(material.beadLength * 10.0f)
                        stream.writeShort(beadDiameter)
                        stream.writeShort(beadLength)
                    }

                    // 2. 拼色信息
                    stream.writeByte(material.blends.size)
                    if (material.hasBlends()) {
                        for (blend in material.blends) {
                            stream.writePayload(BlendChunk(blend))
                        }
                    }
                    // 3. 获取一种颜色的不同的像素图
                    stream.writeShort(part.samples.size)
                    for (g in part.samples) {
                        stream.writeShort(g.row)
                        stream.writeShort(g.column)
                        stream.writeShort(g.getTolerance())
                        stream.writeShort(g.sampleSize)
                        // The material id is repeated for each sample; load reads this value and
                        // discards it.
                        stream.writeShort(material.id)

                        // Width and height are written here as well as inside the IMAG chunk. load
                        // uses these outer copies to allocate the pixel buffer before the chunk is
                        // parsed.
                        val w = g.getImage().width
                        val h = g.getImage().height
                        stream.writeShort(w)
                        stream.writeShort(h)
                        stream.writePayload(ImageBlock(g.getImage()))
                    }
                }
                return stream.toBytes()
            }

        override fun load(bs: ByteArray) {
            val stream = ChunkBuffer(bs)
            // The palette count is read as unsigned, matching the short written by the trailer.
            val size = stream.readUnsignedShort()
            for (n in 0 until size) {
                val material = Material()
                // 1. 颜色的基本信息
                material.id = stream.readUnsignedShort()           // 颜色id
                material.index = stream.readUnsignedShort()
                material.organizerIndex = stream.readUnsignedShort()
                material.brandCode = stream.readUnsignedShort()
                material.color = stream.readInt()
                material.colorCode = stream.readString()
                material.colorName = stream.readString()
                material.fontName = stream.readString()
                stream.readPayload(StrandsChunk(material.strands))
                stream.readPayload(SymbolsChunk(material.symbols))
                stream.readPayload(NotesChunk(material.notes))
                material.isBead = stream.readBoolean()
                if (material.isBead) {
                    // Dividing by 10f reverses the tenths encoding used when writing.
                    material.beadDiameter = stream.readUnsignedShort() / 10f
                    material.beadLength = stream.readUnsignedShort() / 10f
                }
                // 2. 拼色信息
                val blendCount = stream.readByte()
                if (blendCount > 0) {
                    val blends = Array(blendCount) { BlendColor() }
                    for (blend in blends) {
                        stream.readPayload(BlendChunk(blend))
                    }
                    material.blends = blends
                }
                // 3. 获取一种颜色的不同的像素图
                FontLoader.loadFontFor(material) // 对于Material类，需要加载字库
                val glyphSet = GlyphSet(material) // 针对GlyphSet类，需要记录它是属于哪一个颜色的
                // Sample counts and sample fields are read with readShort, whereas the material
                // fields above use readUnsignedShort.
                val imageSize = stream.readShort()
                for (i in 0 until imageSize) {
                    val row = stream.readShort()
                    val col = stream.readShort()
                    val tolerance = stream.readShort()
                    val samples = stream.readShort()
                    // This discards the repeated material id; the sample is linked to the rebuilt
                    // material through setMaterial below.
                    stream.readShort()
                    val w = stream.readShort()
                    val h = stream.readShort()
                    // The bound is the whole section's byte count, and it is checked before
                    // IntArray(w * h) is allocated.
                    checkImageSize(w, h, bs.size)
                    val pixels = PixelBuffer(w, h, IntArray(w * h))
                    stream.readPayload(ImageBlock(pixels))
                    // The Glyph constructor takes the column before the row, which is the reverse
                    // of the order stored in the file.
                    val glyph = Glyph(col, row, samples, tolerance, pixels)
                    glyph.setMaterial(material)
                    glyphSet.samples.add(glyph)
                }
                // A palette is added only after all of its samples have been read, so an exception
                // part way through leaves that palette out.
                parts.add(glyphSet)
            }
        }
    }

    companion object
}

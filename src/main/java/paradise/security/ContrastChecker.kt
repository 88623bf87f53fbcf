/*
 * Groups stateless helpers with one cached value. The helpers cover file-extension checks, reading
 * a machine identifier through OS commands, MD5 key derivation, licence checks, colour brightness,
 * file-name cleanup and showing a file in the system file browser. The licence path takes
 * getMachineId, hashes it with MD5, and compares the digest against either the bytes of a file
 * named key or a Base64 code saved in preferences. The feature flags at the end only combine those
 * two checks. The machine id is cached once a lookup returns something non-empty.
 */
package paradise.security

import com.garrorel.crossstitch.Main
import java.awt.Desktop
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.util.Base64
import java.util.Locale

/**
 * 文件与授权工具组件。
 * <p>
 * 提供扩展名判断、机器码读取、授权码与 key 文件校验、颜色明暗判断以及文件名处理等方法。
 * </p>
 */
object ContrastChecker {

    /**
     * 获取扩展名。范例：文件名为：grids.xml ，那么扩展名为：xml ，小写。
     *
     * @param path 文件路径
     * @return 扩展名
     */
    fun getExtension(path: String): String = extractExtension(path, true)

    /**
     * 判断是否为PXSD扩展名。
     *
     * @param path 文件路径
     * @return true表示为PXSD或DIZE文件
     */
    private fun isPxsdOrDize(path: String): Boolean {
        return getExtension(path).equals("pxsd", ignoreCase = true)
                || getExtension(path).equals("dize", ignoreCase = true)
    }

    /**
     * Empty means no id has been obtained yet. An empty lookup result leaves it empty, so the OS
     * query runs again on the next call.
     */
    private var cachedMachineId = ""

    /**
     * @return 机器码，适用于 Windows 和 Mac系统。
     */
    fun getMachineId(): String {
        if (cachedMachineId.isNotEmpty()) {
            return cachedMachineId
        }
        // The Windows and Mac branches are tested independently. An OS name that matches neither
        // leaves the id empty.
        val os = System.getProperty("os.name").lowercase(Locale.getDefault())
        var id = ""
        if (os.contains("win")) {
            val sb = StringBuffer()
            // wmic prints a header line followed by the UUID. Only trimmed lines longer than 10
            // characters are kept, which drops the short header and any blank lines, and the kept
            // lines are concatenated.
            val command = arrayOf("wmic", "csproduct", "get", "UUID")
            try {
                val process = Runtime.getRuntime().exec(command)
                process.waitFor()
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    val s = line!!.trim { it <= ' ' }
                    if (s.length > 10) {
                        sb.append(s)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            id = sb.toString()
        }
        if (os.contains("mac")) {
            val command = "system_profiler SPHardwareDataType | awk '/UUID/ { print $3; }'"
            val sb = StringBuffer()
            try {
                val process = Runtime.getRuntime().exec(command)
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line).append("\n")
                }
                // The id is the rest of the line after the text "UUID: ", trimmed. If that text is
                // absent, start is -1 and substring throws; the catch logs this and id stays
                // empty.
                val start = sb.indexOf("UUID: ")
                var after = sb.indexOf("\n", start)
                if (after == -1) {
                    after = sb.length
                }
                id = sb.substring(start, after).replace("UUID: ", "").trim { it <= ' ' }
                process.waitFor()
                reader.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        cachedMachineId = id
        return id
    }

    /**
     * @param markKey 签入标识
     * @return 去掉点号并重复一次后的标识的MD5摘要值。
     */
    fun deriveMd5Key(markKey: String): ByteArray {
        // Example: "A.b" becomes "ab", then "abab", whose UTF-8 bytes are hashed into a 16-byte
        // MD5 digest.
        val lower = markKey.lowercase(Locale.ROOT).replace(".", "")
        val seed1 = lower + lower
        // If MD5 is unavailable, the empty array is what gets returned.
        var md5Hash = ByteArray(0)
        try {
            val md = MessageDigest.getInstance("MD5")
            md5Hash = md.digest(seed1.toByteArray(StandardCharsets.UTF_8))
            toHexString(md5Hash)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return md5Hash
    }

    /**
     * 解码获得相应的签名摘要值。
     *
     * @param file 本工具文件
     * @return 签名摘要值，当前始终为 null
     */
    fun deriveSigKey(file: File): ByteArray? {
        val filePath = file.path
        if (isPxsdOrDize(filePath)) {
            return null
        }
        return null
    }

    /**
     * 读取文件开头的四个字节。
     *
     * @param file   待读取文件
     * @param length 未使用，总是读取四个字节
     * @return 文件开头的字节
     * @throws IOException 文件读写故障
     */
    @Throws(IOException::class)
    fun readMagicBytes(file: File?, length: Int): ByteArray {
        // A single read may fill fewer than four bytes; any positions it does not fill stay zero.
        val bs = ByteArray(4)
        val stream = FileInputStream(file)
        stream.read(bs)
        stream.close()
        return bs
    }

    /**
     * 判断颜色是否为暗色。
     *
     * @param rgba 色彩信息
     * @return 是否为暗色
     */
    fun isDarkColor(rgba: Int): Boolean {
        val r = redOf(rgba)
        val g = greenOf(rgba)
        val b = blueOf(rgba)
        // Uses the 0.299/0.587/0.114 luma weights. Pure red gives 1 - 0.299 = 0.70, so it counts
        // as dark. Grey 0x808080 gives about 0.50, also dark, and 0xA0A0A0 gives about 0.37, which
        // counts as light.
        val contrast = 1.0 - (0.299 * r + 0.587 * g + 0.114 * b) / 255
        return contrast >= 0.45
    }

    private val HEX_CHARS = "0123456789ABCDEF".toCharArray()

    private fun toHexString(block: ByteArray): String {
        // Two characters are produced per byte; for example, 0x3F gives '3' and then 'F'.
        val hex = CharArray(block.size shl 1)
        var i = 0
        var bi = 0
        while (bi < block.size) {
            val b = block[bi].toInt() and 0xFF
            hex[i++] = HEX_CHARS[b ushr 4] // 取高四位数字
            hex[i++] = HEX_CHARS[b and 0x0F] // 只得到其低四位数字
            bi++

        }
        return String(hex)
    }

    /**
     * @param color 颜色码（0xRRGGBB）
     * @return Red通道的颜色度
     */
    fun redOf(color: Int): Int {
        // Bits above 23 are masked off, so an alpha byte in ARGB input does not affect the result.
        return (color shr 16) and 0xff
    }

    /**
     * @param color 颜色码（0xRRGGBB）
     * @return Green通道的颜色度
     */
    fun greenOf(color: Int): Int {
        return (color shr 8) and 0xff
    }

    /**
     * @param color 颜色码（0xRRGGBB）
     * @return Blue通道的颜色度
     */
    fun blueOf(color: Int): Int {
        return color and 0xff
    }

    /**
     * 由机器信息导出密钥。
     *
     * @param machineInfo 机器码信息
     * @param seedValue   盐值
     * @return 机器码的MD5摘要，出错时为 null
     */
    private fun deriveKey(machineInfo: String, seedValue: String): ByteArray? {
        // 机器码单向md5
        try {
            val md = MessageDigest.getInstance("MD5")
            // The returned key is the 16-byte MD5 digest of the machine id's UTF-8 bytes.
            val key = md.digest(machineInfo.toByteArray(StandardCharsets.UTF_8))

            // 与盐值进行异或，超出盐值长度的部分与空格异或；结果不参与返回值
            val seed = seedValue.toByteArray(StandardCharsets.UTF_8)
            val machine = machineInfo.toByteArray(StandardCharsets.UTF_8)
            val secure = ByteArray(machine.size)
            for (i in secure.indices) {
                if (i < seed.size) {
                    secure[i] = (seed[i].toInt() xor machine[i].toInt()).toByte()
                } else {
                    secure[i] = (0x20 xor machine[i].toInt()).toByte()

                }
            }
            return key
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * 手动输入的密码
     *
     * @param value 密码值
     * @return 是否解码ok
     */
    fun matchesCode(value: String): Boolean {
        return try {
            // The code matches only when its Base64 decoding equals that digest byte for byte.
            // Malformed Base64 throws IllegalArgumentException and counts as a mismatch, and a
            // null key never equals the decoded array.
            Arrays.equals(Base64.getDecoder().decode(value), deriveKey(getMachineId(), "pref_image_code"))
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    /**
     * 自动检查是否存在key文件
     *
     * @return 是否存在key文件且能正常解码当前机器码
     */
    fun hasValidKeyFile(): Boolean {
        // This is a relative path, so the key file is looked up in the process working directory.
        val path = File("key")
        if (path.exists()) {
            var stream: FileInputStream? = null
            try {
                stream = FileInputStream(path)

                // The buffer is sized from available(), and read reports how many bytes were
                // actually filled.
                val encoded = ByteArray(stream.available())
                val size = stream.read(encoded)
                if (size > 0) {
                    val md = MessageDigest.getInstance("MD5")
                    val decoded = md.digest(getMachineId().toByteArray(StandardCharsets.UTF_8))

                    // The file passes when its first 16 bytes equal the MD5 of the machine id; any
                    // extra trailing bytes are ignored.
                    val ok = decoded.size <= encoded.size
                    if (!ok) {
                        return false
                    }

                    for (i in decoded.indices) {
                        if (decoded[i] != encoded[i]) {
                            return false
                        }
                    }
                    return true
                } else {
                    stream.close()
                }
            } catch (e: Exception) {
            }
        }
        // Reached when the file is missing, is empty or cannot be read; any exception is caught
        // and counts as no key file.
        return false
    }

    /**
     * @return 所存储的密码是否为正确密码
     */
    val isSavedCodeValid: Boolean
        get() {
            // With the empty default, decoding gives an empty array, which cannot equal the
            // 16-byte digest, so an unset code is invalid.
            val savedCode = Main.preferences["pref_image_code", ""]
            return matchesCode(savedCode)
        }

    /** Scan (and with it the image tab) needs the key file for this machine. */
    fun isScanEnabled(): Boolean = hasValidKeyFile()

    /** The image tab needs the saved code for this machine. */
    fun isImageEnabled(): Boolean = isSavedCodeValid

    /** Saving protected patterns as OXS/XSD needs the key file for this machine. */
    fun isExtendedMode(): Boolean = hasValidKeyFile()

    /** Either check passing marks the Pro edition. */
    fun isPro(): Boolean = isScanEnabled() || isImageEnabled()

    /**
     * 文件名称安全处理，去除不允许字符。
     *
     * @param name 文件全称
     * @return 文件标识
     */
    fun sanitizeFileName(name: String): String {
        // Each listed character becomes '_'; for example, "a/b:c?.txt" becomes "a_b_c_.txt".
        var safe = name
        for (invalid in INVALID_CHARS) {
            safe = safe.replace(invalid, '_')
        }
        return safe
    }

    // 文件名中需要替换为下划线的字符
    private val INVALID_CHARS = charArrayOf('/', '\n', '\r', '\t',
        '\u0000', '\u000C', '`', '?', '*', '\\',
        '<', '>', '|', '"', ':')

    /**
     * 在系统资源管理器中显示并选中该文件。
     */
    fun revealInFolder(file: File) {
        // A file that does not exist is ignored without any message.
        if (!file.exists()) {
            return
        }
        try {
            // Where this desktop action is unsupported, UnsupportedOperationException leads to the
            // explorer command, which opens the folder with the file selected.
            Desktop.getDesktop().browseFileDirectory(file)
        } catch (ex: UnsupportedOperationException) {
            // 不支持 browseFileDirectory 时，改用 explorer 命令
            val cmd = "explorer.exe /SELECT,\"${file.absolutePath}\""
            try {
                Runtime.getRuntime().exec(cmd)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 提取扩展名。
     *
     * @param path  文件路径
     * @param lower 未使用，结果总是小写
     * @return 扩展名
     */
    private fun extractExtension(path: String, lower: Boolean): String {
        var ext = ""
        val dot = path.lastIndexOf('.')
        // Requiring dot > 0 means a leading dot, as in ".gitignore", gives no extension. The whole
        // path is searched, so "dir.v2/file" gives "v2/file".
        if (dot > 0) {
            ext = path.substring(dot + 1)
        }
        return ext.lowercase(Locale.getDefault())
    }

    /**
     * 判断扩展名是否为pxsd、dize、saga、css、xsd、xsp、oxs、hks任一类型。
     *
     * @param path 文件路径名称
     * @return 是否为目标文件
     */
    fun isProjectFile(path: String): Boolean {
        // The comparison is exact against the already lowercased extension, so "PLAN.XSD" matches.
        val ext = getExtension(path)
        if (ext == "pxsd"
            || ext == "dize"
            || ext == "saga" || ext == "css"
            || ext == "xsd" || ext == "xsp"
            || ext == "oxs"
            || ext == "hks"
        ) {
            return true
        }
        return false
    }
}

package paradise.io

import java.io.File
import java.io.FileNotFoundException
import paradise.io2.XorRandomAccessFile

class FileOpener {
    companion object {
        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun openForRead(file: File) {
            // The opened file is closed at once; only the FileNotFoundException from opening is
            // observable.
            XorRandomAccessFile(file, "r").close()
        }
    }
}

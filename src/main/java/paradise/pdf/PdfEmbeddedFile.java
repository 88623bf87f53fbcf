/*
 * Holds a file specification name together with its embedded file stream as an immutable pair.
 * Equality and the hash both depend on the two parts.
 */
package paradise.pdf;

import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pair of file specification name and embedded file stream.
 */
public final class PdfEmbeddedFile {
    @NotNull
    private final String name;
    @NotNull
    private final PDEmbeddedFile file;

    /**
     * Both arguments are checked for null at construction, so the getters never return null.
     */
    public PdfEmbeddedFile(@NotNull String name, @NotNull PDEmbeddedFile file) {
        Intrinsics.checkNotNullParameter(name, "");
        Intrinsics.checkNotNullParameter(file, "");
        this.name = name;
        this.file = file;
    }

    @NotNull
    public final String getName() {
        return this.name;
    }

    @NotNull
    public final PDEmbeddedFile getFile() {
        return this.file;
    }

    @Override
    @NotNull
    public final String toString() {
        return "PdfEmbeddedFile(name=" + this.name + ", file=" + this.file + ")";
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the name's hash plus the file's hash, built from the same two
        // fields that equals compares. Equality of the file part rests on PDEmbeddedFile's own
        // equals.
        int result = this.name.hashCode();
        result = result * 31 + this.file.hashCode();
        return result;
    }

    @Override
    public final boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof PdfEmbeddedFile)) {
            return false;
        } else {
            PdfEmbeddedFile that = (PdfEmbeddedFile) other;
            if (!Intrinsics.areEqual(this.name, that.name)) {
                return false;
            } else if (!Intrinsics.areEqual(this.file, that.file)) {
                return false;
            } else {
                return true;
            }
        }
    }
}

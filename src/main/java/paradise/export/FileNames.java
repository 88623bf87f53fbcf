/*
 * Swaps a path's extension: the text after the last dot is replaced, so "b.png" with "pal" gives
 * "b.pal", and a path without a dot just gains one.
 */
package paradise.export;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.jetbrains.annotations.NotNull;

public final class FileNames {
   @NotNull
   public static final String replaceExtension(@NotNull String path, @NotNull String extension) {
      Intrinsics.checkNotNullParameter(path, "");
      Intrinsics.checkNotNullParameter(extension, "");
      return StringsKt.substringBeforeLast(path, ".", path) + "." + extension;
   }
}

package paradise.export;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.jetbrains.annotations.NotNull;

public final class ClassNames {
   @NotNull
   public static final String replaceLastSegment(@NotNull String $this$replaceLastSegment, @NotNull String newSegment) {
      Intrinsics.checkNotNullParameter($this$replaceLastSegment, "");
      Intrinsics.checkNotNullParameter(newSegment, "");
      return StringsKt.substringBeforeLast($this$replaceLastSegment, ".", $this$replaceLastSegment) + "." + newSegment;
   }
}

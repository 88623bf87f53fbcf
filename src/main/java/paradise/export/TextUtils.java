/*
 * Sets the text of a JavaFX text input control or labeled node only when the new string differs
 * from the current one; both overloads reject null arguments first.
 */
package paradise.export;

import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

public final class TextUtils {
   public static final void setTextIfChanged(@NotNull TextInputControl control, @NotNull String newText) {
      Intrinsics.checkNotNullParameter(control, "");
      Intrinsics.checkNotNullParameter(newText, "");
      // areEqual treats a null current text as different from the given string, so the text is
      // then set.
      if (!Intrinsics.areEqual(control.getText(), newText)) {
         control.setText(newText);
      }
   }

   public static final void setTextIfChanged(@NotNull Labeled label, @NotNull String newText) {
      Intrinsics.checkNotNullParameter(label, "");
      Intrinsics.checkNotNullParameter(newText, "");
      if (!Intrinsics.areEqual(label.getText(), newText)) {
         label.setText(newText);
      }
   }
}

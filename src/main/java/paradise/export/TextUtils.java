package paradise.export;

import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;

import paradise.be.l;

public final class TextUtils {
   /**
    * Writes only when the text differs, so an unchanged value fires no text-property listeners.
    */
   public static final void setTextIfChanged(@paradise.cR.a TextInputControl $this$setTextIfChanged, @paradise.cR.a String newText) {
      l.c($this$setTextIfChanged, "");
      l.c(newText, "");
      if (!l.a($this$setTextIfChanged.getText(), newText)) {
         $this$setTextIfChanged.setText(newText);
      }
   }

   /**
    * Same check for labels: an equal string leaves the label untouched and fires no change event.
    */
   public static final void setTextIfChanged(@paradise.cR.a Labeled $this$setTextIfChanged, @paradise.cR.a String newText) {
      l.c($this$setTextIfChanged, "");
      l.c(newText, "");
      if (!l.a($this$setTextIfChanged.getText(), newText)) {
         $this$setTextIfChanged.setText(newText);
      }
   }
}

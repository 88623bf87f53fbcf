package paradise.export;

import paradise.be.l;
import paradise.cx.m;

public final class ClassNames {
   @paradise.cR.a
   public static final String replaceLastSegment(@paradise.cR.a String $this$replaceLastSegment, @paradise.cR.a String newSegment) {
      l.c($this$replaceLastSegment, "");
      l.c(newSegment, "");
      return m.c($this$replaceLastSegment, ".", (String)null, 2) + "." + newSegment;
   }
}

/*
 * Prints tagged or named debug output to standard output, but only when the system property debug
 * is true.
 */
package paradise.security;

public final class DebugLog {
  public static void logMessage(String tag, String message) {
    if (Boolean.getBoolean("debug")) System.out.println(tag+": "+message);
  }

  public static void logValues(String name, Object... values) {
    if (!Boolean.getBoolean("debug")) return;
    // With no values only the name is printed, and a single value follows the name after a colon.
    if ((values == null) || (values.length == 0)) {
      System.out.println(name);
      return;
    }
    if (values.length == 1) {
      String v = String.valueOf(values[0]);
      System.out.println(name+": "+v);
      return;
    }
    // Several values each get a trailing space, e.g. (1, 2) prints "name: 1 2 ".
    StringBuilder sb = new StringBuilder();
    for (Object o : values) {
      sb.append(String.valueOf(o));
      sb.append(" ");
    }
    String v = sb.toString();
    System.out.println(name+": "+v);
  }
}

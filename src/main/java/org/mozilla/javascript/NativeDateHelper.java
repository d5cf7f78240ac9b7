package org.mozilla.javascript;

/**
 * Gets UnixTime from a JavaScript Date
 */
public class NativeDateHelper {
  public static Class NATIVE_DATE_CLASS = NativeDate.class;

  public static long toUnixTime(ScriptableObject nativeDate){
    // An invalid Date holds NaN, which the long cast turns into 0.
    return (long)((NativeDate)nativeDate).getJSTimeValue();
  }
}

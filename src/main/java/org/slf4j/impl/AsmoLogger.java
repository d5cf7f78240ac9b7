/*
 * Implements an SLF4J logger that gates each call on Ini flags, formats {} messages through
 * MessageFormatter, prefixes the thread name and any LogContext text, and passes the line with its
 * level number to Core.writeLogLine. It can also record SQL text per LogContext in two static maps
 * shared by all instances and guarded by the class lock. Recording needs an order:
 * setCollectSql(true) first, then setCollectSql(cx, true) to register a context, then
 * collectSql(cx, sql) appends. getCollectedSql and getCollectConnections read the maps, and
 * clearCollectedSql resets them.
 */
package org.slf4j.impl;

import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.LogContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

public class AsmoLogger extends MarkerIgnoringBase {

  /**
   * Severity with the numeric code handed to Core.writeLogLine; TRACE and DEBUG both map to 0, so
   * they look the same once written.
   */
  public static enum Level {
    TRACE (0),
    DEBUG (0),
    INFO  (1),
    WARN  (2),
    ERROR (3),
    DDL   (4),
    DANGER(5),
    SEC   (6);
	
    private final int level;
    Level(int level){ this.level = level; }
    public boolean enabled(){
      // Parses as SEC || ((ConsoleDialog || !DisableLog) && (verbose || level >= 1)): SEC always
      // passes, TRACE and DEBUG need Ini.verbose, and other levels pass unless logging is disabled
      // without a console dialog. Example: DisableLog true, ConsoleDialog false gives false for
      // ERROR but true for SEC.
      return level == SEC.level || ( Ini.ConsoleDialog || !Ini.DisableLog ) && ( Ini.verbose || INFO.level <= level );
    }
  }

  
  /**
   * Package-private; AsmoLoggerFactory creates it once, and the name is fixed whatever name a
   * caller asks for.
   */
  AsmoLogger(){ super(); this.name = "AsmoLogger"; }

  /**
   * Master switch for SQL collection; static synchronized methods lock AsmoLogger.class, the same
   * monitor the instance methods take explicitly, so access to all three fields is serialized.
   */
  private static boolean collect = false;
  /**
   * A context is a key here exactly when it is a key in collectSql, since both maps are filled and
   * cleared together.
   */
  private final static HashMap<LogContext, ArrayList<String>> queries = new HashMap();
  private final static HashMap<LogContext, Boolean>             collectSql = new HashMap();

  public synchronized static void setCollectSql(boolean val){ collect = val; }
  public synchronized static boolean getCollectSql(){ return collect; }
  /**
   * Drops every registered context and its statements but leaves the master switch unchanged, so
   * new registrations still work.
   */
  public void clearCollectedSql(){
    synchronized(AsmoLogger.class){
      queries.clear();
      collectSql.clear();
    }
  }
  /**
   * Does nothing while the switch is off. Registering a context again replaces its list with an
   * empty one, losing earlier statements; registering with false still adds an empty list, so the
   * context is listed by getCollectConnections but never gathers SQL.
   */
  public synchronized static void setCollectSql(LogContext cx, boolean enable){
    // include cx to collected connections
    if(collect) {
      collectSql.put(cx, enable);
      queries.put(cx, new ArrayList<String>());
    }
  }
  public synchronized static void collectSql(LogContext cx, String sql){
    if(collect){
      Boolean b = collectSql.get(cx);
      // An unregistered context yields null and is skipped; a true flag implies the list exists,
      // because both maps were filled together.
      if(b != null && b) queries.get(cx).add(sql);
    }
  }
  /**
   * Each statement is followed by ";\n\n", the last included: ["a","b"] gives "a;\n\nb;\n\n". An
   * unknown context yields an empty string.
   */
  public String getCollectedSql(LogContext cx){
    synchronized(AsmoLogger.class){
      ArrayList<String> L = queries.get(cx);
      StringBuilder result = new StringBuilder();
      if(L != null){
        for(String s : L){
          result.append(s).append(";\n\n");
        }
      }
      return result.toString();
    }
  }
  /**
   * Returns a fresh list of keys, so the caller can iterate it after the lock is released.
   */
  public ArrayList<LogContext> getCollectConnections(){
    synchronized(AsmoLogger.class){
      ArrayList<LogContext> result = new ArrayList<LogContext>();
      for(LogContext L : queries.keySet()){
        result.add(L);
      }
      return result;
    }
  }

  /**
   * SEC passes the level gate whatever the Ini flags are, so these messages are written even when
   * other logging is disabled.
   */
  public void security(String msg){ log(Level.SEC, msg, null, null); }
  public void security(String format, Object arg){ formatAndLog(Level.SEC, format, arg, null); }
  public void security(String format, Object arg1, Object arg2){ formatAndLog(Level.SEC, format, arg1, arg2); }
  public void security(String format, Object... argArray){ formatAndLog(Level.SEC, format, argArray); }
  public void security(String msg, Throwable t){ log(Level.SEC, msg, t, null); }

  /**
   * Message and Throwable overloads call log directly; format overloads go through formatAndLog,
   * which checks the gate before formatting.
   */
  public boolean isTraceEnabled(){ return Level.TRACE.enabled(); }
  public void trace(String msg){ log(Level.TRACE, msg, null, null); }
  public void trace(String format, Object arg){ formatAndLog(Level.TRACE, format, arg, null); }
  public void trace(String format, Object arg1, Object arg2){ formatAndLog(Level.TRACE, format, arg1, arg2); }
  public void trace(String format, Object... argArray){ formatAndLog(Level.TRACE, format, argArray); }
  public void trace(String msg, Throwable t){ log(Level.TRACE, msg, t, null); }


  public boolean isDebugEnabled(){ return Level.DEBUG.enabled(); }
  public void debug(String msg){ log(Level.DEBUG, msg, null, null); }
  public void debug(String format, Object arg){ formatAndLog(Level.DEBUG, format, arg, null); }
  public void debug(String format, Object arg1, Object arg2){ formatAndLog(Level.DEBUG, format, arg1, arg2); }
  public void debug(String format, Object... argArray){ formatAndLog(Level.DEBUG, format, argArray); }
  public void debug(String msg, Throwable t){ log(Level.DEBUG, msg, t, null); }

  public boolean isInfoEnabled(){ return Level.INFO.enabled(); }
  public void info(String msg){ log(Level.INFO, msg, null, null); }
  public void info(String format, Object arg){ formatAndLog(Level.INFO, format, arg, null); }
  public void info(String format, Object arg1, Object arg2){ formatAndLog(Level.INFO, format, arg1, arg2); }
  public void info(String format, Object... argArray){ formatAndLog(Level.INFO, format, argArray); }
  public void info(String msg, Throwable t){ log(Level.INFO, msg, t, null); }

  public boolean isWarnEnabled(){ return Level.WARN.enabled(); }
  public void warn(String msg){ log(Level.WARN, msg, null, null); }
  public void warn(String format, Object arg){ formatAndLog(Level.WARN, format, arg, null); }
  public void warn(String format, Object arg1, Object arg2) { formatAndLog(Level.WARN, format, arg1, arg2); }
  public void warn(String format, Object... args) { formatAndLog(Level.WARN, format, args); }
  public void warn(String msg, Throwable t){ log(Level.WARN, msg, t, null); }

  public boolean isErrorEnabled() { return Level.ERROR.enabled(); }
  public void error(String msg){ log(Level.ERROR, msg, null, null); }
  public void error(String format, Object arg){ formatAndLog(Level.ERROR, format, arg, null); }
  public void error(String format, Object arg1, Object arg2) { formatAndLog(Level.ERROR, format, arg1, arg2); }
  public void error(String format, Object... argArray){ formatAndLog(Level.ERROR, format, argArray); }
  public void error(String msg, Throwable t){ log(Level.ERROR, msg, t, null); }

  /**
   * DDL writes code 4 and passes the gate whenever INFO would.
   */
  public void ddl(String msg){ log(Level.DDL, msg, null, null); }
  public void ddl(String format, Object arg){ formatAndLog(Level.DDL, format, arg, null); }
  public void ddl(String format, Object arg1, Object arg2){ formatAndLog(Level.DDL, format, arg1, arg2); }
  public void ddl(String format, Object... argArray){ formatAndLog(Level.DDL, format, argArray); }
  public void ddl(String msg, Throwable t){ log(Level.DDL, msg, t, null); }

  public void logSql(String msg, LogContext localContext){
    // Needs both Ini.TraceSql and an enabled INFO level; the caller's context is passed on so its
    // text joins the line prefix.
    if (Ini.TraceSql)
      log(Level.INFO, msg, null, localContext);
  }

  public void logDangerSql(String msg, String info, LogContext localContext){
  }

  private void formatAndLog(Level level, String format, Object arg1, Object arg2){
    // Checking first skips formatting work for disabled levels.
    if (!level.enabled()) return;

    // A Throwable that MessageFormatter separates out is passed on, so its stack trace is printed.
    FormattingTuple tp = MessageFormatter.format(format, arg1, arg2);
    log(level, tp.getMessage(), tp.getThrowable(), null);
  }

  private void formatAndLog(Level level, String format, Object[] argArray){
    if (!level.enabled()) return;

    FormattingTuple tp = MessageFormatter.arrayFormat(format, argArray);
    log(level, tp.getMessage(), tp.getThrowable(), null);
  }
  /**
   * A call with a Throwable and a LogContext binds to the four-argument overload below, because
   * Java picks fixed-arity methods before varargs.
   */
  public void log(Level level, String format, Object... args){
    formatAndLog(level, format, args);
  }

  public void log(Level level, String message, Throwable t, LogContext localContext){
    if(!level.enabled()) return;

    // If both are null, StringBuilder appends the text null.
    if(message == null && t != null) message = t.toString();

    StringBuilder buf = new StringBuilder();
    buf.append('[');
    buf.append(Thread.currentThread().getName());

    // Both contexts write into one builder, the thread-bound one from LogContext.CURRENT first.
    LogContext cx = LogContext.CURRENT.get();
    if(cx != null || localContext != null){
      LogContext.Builder b = new LogContext.Builder();
      // local sub-context has priority
      if(cx != null) cx.contextMessage(b);
      if(localContext != null) localContext.contextMessage(b);
      String s = b.toString();
      // An empty combined text gives [main] message; otherwise [main| text] message.
      if(!s.isEmpty()) buf.append('|').append(' ').append(s);
    }
    buf.append(']').append(' ');
    buf.append(message);

    // The header line and stack trace go out as one multi-line string in a single writeLogLine
    // call.
    if(t != null){
      StringWriter writer = new StringWriter();
      PrintWriter printer = new PrintWriter(writer);

      printer.println(buf.toString());
      printStackTrace(t, printer);
      printer.flush();

      Core.writeLogLine(level.level, writer.toString());

    } else Core.writeLogLine(level.level, buf.toString());
  }

  /**
   * Recursive, so a wrapped value that is itself a JavaScriptException prints its own inner causes
   * before itself.
   */
  private static void printStackTrace(Throwable e, PrintWriter printer){
    // print the wrapped java exception of a script error first
    if(e instanceof JavaScriptException){
      JavaScriptException jsex = (JavaScriptException)e;
      Object value = jsex.getValue();
      if(value != null){
        if(value instanceof Throwable){
          printStackTrace((Throwable)value, printer);
        } else if(value instanceof ScriptableObject) {

          // Only a javaException property holding a Wrapper whose unwrapped object is a Throwable
          // gets printed; other values are ignored.
          Object jex = ((ScriptableObject)value).get("javaException", null);
          if(jex != null && jex instanceof Wrapper){
            Object w = ((Wrapper)jex).unwrap();
            if(w != null && w instanceof Throwable){
              printStackTrace((Throwable)w, printer);
            }
          }

        }
      }
    }
    // The outer exception's trace comes last, after any inner one, under the header line.
    e.printStackTrace(printer);
  }

}

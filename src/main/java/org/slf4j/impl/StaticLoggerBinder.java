/*
 * SLF4J binding entry point: getSingleton returns one binder whose factory, built in the private
 * constructor, hands out the shared AsmoLogger.
 */
package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

public class StaticLoggerBinder implements LoggerFactoryBinder {

  /**
   * Left non-final so its value is read at runtime instead of inlined as a compile-time constant.
   */
  public static String REQUESTED_API_VERSION = "1.6"; // !final
  private static final String loggerFactoryClassStr = AsmoLoggerFactory.class.getName();

  private final ILoggerFactory loggerFactory;
    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();
    
    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    private StaticLoggerBinder() {
    	loggerFactory = new AsmoLoggerFactory();
    }
    public ILoggerFactory getLoggerFactory() {
    	return loggerFactory;
    }
    public String getLoggerFactoryClassStr() {
    	return loggerFactoryClassStr;
   	}
}

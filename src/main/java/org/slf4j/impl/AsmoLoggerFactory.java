/*
 * Returns one shared AsmoLogger for every requested name, so logger names are ignored.
 */
package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class AsmoLoggerFactory implements ILoggerFactory {
  private static final AsmoLogger logger = new AsmoLogger();
  public Logger getLogger(String name){ return logger; }
}

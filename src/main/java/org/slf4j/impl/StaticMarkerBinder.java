/*
 * Supplies SLF4J's stock BasicMarkerFactory through one shared instance; AsmoLogger extends
 * MarkerIgnoringBase, so markers never change logging.
 */
package org.slf4j.impl;

import org.slf4j.IMarkerFactory;
import org.slf4j.helpers.BasicMarkerFactory;

public class StaticMarkerBinder {
  public final static StaticMarkerBinder SINGLETON = new StaticMarkerBinder();
  final IMarkerFactory markerFactory = new BasicMarkerFactory();

  public IMarkerFactory getMarkerFactory() { return markerFactory; }
  public String getMarkerFactoryClassStr() { return BasicMarkerFactory.class.getName(); }

}

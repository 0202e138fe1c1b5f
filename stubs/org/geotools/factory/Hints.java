package org.geotools.factory;

import java.util.HashMap;

/**
 * Stand-in for GeoTools' Hints: the options handed to a GeoTools reader, as a map from key to
 * value. Only the axis order hint is known.
 */
public class Hints extends HashMap<Object, Object>
{
	/** A Boolean: TRUE asks the reader for coordinate systems with longitude (east) first. */
	public static final Object FORCE_LONGITUDE_FIRST_AXIS_ORDER = "FORCE_LONGITUDE_FIRST_AXIS_ORDER";

	/**
	 * Any value is kept; GeoTools' Hints rejects a value its key does not accept.
	 */
	public Hints(Object oKey, Object oValue)
	{
		put(oKey, oValue);
	}
}

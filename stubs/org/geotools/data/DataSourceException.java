package org.geotools.data;

import java.io.IOException;

/**
 * Stand-in for GeoTools' DataSourceException: a data source could not be read.
 */
public class DataSourceException extends IOException
{
	public DataSourceException(String sMessage, Throwable oCause)
	{
		super(sMessage, oCause);
	}
}

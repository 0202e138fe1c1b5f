/*
 * Stand-in for the JDK's removed com.sun.image.codec.jpeg.JPEGCodec: builds a JPEGImageDecoder
 * that reads the stream with javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class JPEGCodec
{
  public static JPEGImageDecoder createJPEGDecoder( InputStream oStream )
  {
    return () -> {
      // ImageIO reads any format it has a reader for, not JPEG alone.
      java.awt.image.BufferedImage oImage = ImageIO.read( oStream );
      if( oImage == null )
        throw new IOException( "Immagine non leggibile" );
      return oImage;
    };
  }
}

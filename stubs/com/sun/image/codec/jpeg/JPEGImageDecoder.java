/*
 * Stand-in for the JDK's removed com.sun.image.codec.jpeg.JPEGImageDecoder: decodes a JPEG
 * stream into a BufferedImage (see JPEGCodec, which builds it over javax.imageio).
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageDecoder
{
  BufferedImage decodeAsBufferedImage() throws IOException;
}

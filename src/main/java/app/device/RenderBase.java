package app.device;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/* Frame buffer of the video chip: one palette index per pixel, drawn through the chip's 16 colours */
abstract class RenderBase
{
  // 0 transparent (VideoChip.latchColors sets it to the backdrop), 1 black ... 15 white
  protected final int[] red = { 0, 0, 33, 94, 84, 125, 212, 66, 252, 255, 212, 230, 33, 201, 204, 255 };
  protected final int[] green = { 0, 0, 200, 220, 85, 118, 82, 235, 85, 121, 193, 206, 176, 91, 204, 255 };
  protected final int[] blue = { 0, 0, 66, 120, 237, 252, 77, 245, 84, 120, 84, 128, 59, 186, 204, 255 };

  protected int[] pixels;
  private BufferedImage image;

  /**
   * pixels and the image must hold width * height entries each, because present indexes both by
   * the same i.
   */
  protected final void setSize(int width, int height)
  {
    image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    pixels = new int[width * height];
  }

  protected final void present(Graphics g, Component c)
  {
    // Writes straight into the image's own int array, one row-major RGB value per pixel.
    int[] rgb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    for (int i = 0; i < pixels.length; i++)
    {
      int colour = pixels[i];
      // Each pixel must be a palette index from 0 to 15, or the lookup throws.
      rgb[i] = (red[colour] << 16) | (green[colour] << 8) | blue[colour];
    }
    // Scaled to the component: a 256x192 frame at 512x384 doubles every pixel.
    g.drawImage(image, 0, 0, c.getWidth(), c.getHeight(), null);
  }
}

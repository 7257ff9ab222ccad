/*
 * Runs one frame through the clock in each display mode, paints it onto a 256x192 image and maps
 * chosen pixels back to palette indices for comparison; sprite tests check placement and clipping,
 * and collision tests read status bit 5.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.image.BufferedImage;
import org.junit.Test;

public class VideoChipTest
{
  private final Example m = new Example();

  private void registers(int... values)
  {
    for (int r = 0; r < values.length; r++) m.out(0xBF, values[r], 0x80 | r);
  }

  // a frame through the clock, then paint onto a 256x192 image; the palette index at each (x, y)
  private int[] frame(int... xy)
  {
    m.clock.runFrame(() -> { });
    // Sizing the component to the image makes paint draw one image pixel per screen pixel.
    m.setSize(256, 192);
    BufferedImage image = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
    m.video.paint(image.getGraphics());
    int[] found = new int[xy.length / 2];
    for (int i = 0; i < found.length; i++)
    {
      int rgb = image.getRGB(xy[2 * i], xy[2 * i + 1]) & 0xFFFFFF;
      found[i] = -1;
      // Index 0 shares index 1's RGB, so the downward search stops at 1 and black reports as 1; -1
      // means no match.
      for (int c = 15; c > 0 && found[i] < 0; c--)
      {
        if (rgb == (m.video.red[c] << 16 | m.video.green[c] << 8 | m.video.blue[c])) found[i] = c;
      }
    }
    return found;
  }

  private static void assertArrayEquals(int[] expected, int[] found)
  {
    org.junit.Assert.assertArrayEquals(java.util.Arrays.toString(found), expected, found);
  }

  @Test
  public void textMode()
  {
    registers(0x00, 0xD0, 0x00, 0x00, 0x01, 0x00, 0x00, 0xF4);
    // Name 40 + 2 is row 1, column 2; cells are 6 pixels wide after an 8 pixel border, so the
    // character starts at x 20.
    m.vram(0x0000 + 40 + 2, 65);
    m.vram(0x0800 + 65 * 8, 0x80);
    assertArrayEquals(new int[] { 15, 4, 4 }, frame(8 + 2 * 6, 8, 8 + 2 * 6 + 1, 8, 8 + 2 * 6, 9));
  }

  @Test
  public void graphicsOneMode()
  {
    registers(0x00, 0xC0, 0x06, 0x80, 0x00, 0x36, 0x07, 0x01);
    m.vram(0x1800 + 2 * 32 + 3, 9);
    m.vram(0x0000 + 9 * 8 + 5, 0x40);
    m.vram(0x2000 + 1, 0xA2);
    assertArrayEquals(new int[] { 2, 10, 2 }, frame(24, 21, 25, 21, 25, 20));
  }

  @Test
  public void graphicsTwoMode()
  {
    registers(0x02, 0xC0, 0x06, 0xFF, 0x03, 0x36, 0x07, 0x01);
    m.vram(0x1800 + 17 * 32 + 4, 7);
    // Row 17 falls in the third part of the screen, whose patterns and colours start 0x1000 in.
    m.vram(0x0000 + 0x1000 + 7 * 8 + 3, 0x80);
    m.vram(0x2000 + 0x1000 + 7 * 8 + 3, 0x6C);
    assertArrayEquals(new int[] { 6, 12 }, frame(32, 17 * 8 + 3, 33, 17 * 8 + 3));
  }

  @Test
  public void multicolorModeReadsItsBlocksFromThePatternTable()
  {
    registers(0x00, 0xC8, 0x06, 0x80, 0x01, 0x36, 0x07, 0x01);
    m.vram(0x1800 + 5 * 32 + 6, 3);
    // Name row 5 uses pattern bytes (5 & 3) * 2 = 2 and 3; each byte's nibbles colour a left and a
    // right 4x4 block, so 0x9E gives 9 and 14 and 0x57 gives 5 and 7.
    m.vram(0x0800 + 3 * 8 + 2, 0x9E, 0x57);
    assertArrayEquals(new int[] { 9, 14, 5, 7 }, frame(48, 40, 52, 40, 48, 44, 52, 44));
  }

  @Test
  public void eightByEightSpritesStandWhereTheirAttributesSayAndClipAtTheBottom()
  {
    registers(0x00, 0xC0, 0x06, 0x80, 0x00, 0x36, 0x07, 0x01);
    m.vram(0x3800, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
    m.vram(0x1B00, 19, 40, 0, 15, 188, 200, 0, 9, 0xD0);
    assertArrayEquals(new int[] { 15, 15, 1, 1, 1, 1, 9, 9, 1 },
        frame(40, 20, 47, 27, 39, 20, 48, 20, 40, 19, 40, 28, 200, 189, 207, 191, 200, 188));
  }

  @Test
  public void sixteenBySixteenSpritesStandWhereTheirAttributesSay()
  {
    registers(0x00, 0xC2, 0x06, 0x80, 0x00, 0x36, 0x07, 0x01);
    for (int i = 0; i < 32; i++) m.vram(0x3800 + 32 + i, 0xFF);
    m.vram(0x1B00, 59, 100, 5, 13, 0xD0);
    assertArrayEquals(new int[] { 13, 13, 1, 1 }, frame(100, 60, 115, 75, 116, 60, 100, 59));
  }

  private int collision(int... attributes)
  {
    registers(0x00, 0xC0, 0x06, 0x80, 0x00, 0x36, 0x07, 0x01);
    m.vram(0x3800, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
    m.vram(0x1B00, attributes);
    m.clock.runFrame(() -> { });
    return m.in(0xBF) & 0x20;
  }

  @Test
  public void overlappingOpaqueSpritesCollide()
  {
    assertNotEquals(0, collision(192, 10, 0, 15, 50, 50, 0, 15, 52, 53, 0, 15, 0xD0));
  }

  @Test
  public void aSpriteAfterTheTerminatorDoesNotCollide()
  {
    assertEquals(0, collision(50, 50, 0, 15, 0xD0, 0, 0, 0, 50, 50, 0, 15));
  }
}

/*
 * Drives the disk controller through status port 0xE0 and data port 0xE1, using images whose bytes
 * name their own track and sector so a misplaced sector shows. Execution bytes pass while status
 * bit 5 is set and result bytes while bit 6 is set, and each result is drained before the next
 * command is sent.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class DiskTest
{
  private final Example m = new Example();

  // 40 tracks of 16 sectors of 256 bytes, each byte pair naming its track and sector
  private static byte[] image()
  {
    byte[] image = new byte[40 * 16 * 256];
    for (int i = 0; i < image.length; i += 2)
    {
      // Byte i lies in track i >> 12 (16 sectors of 256 bytes each) and sector ((i >> 8) & 15) +
      // 1, counted from 1; offset 0x5200 gives track 5, sector 3.
      image[i] = (byte) (i >> 12);
      image[i + 1] = (byte) (((i >> 8) & 15) + 1);
    }
    return image;
  }

  private static byte[] sector(int track, int sector)
  {
    byte[] bytes = new byte[256];
    for (int i = 0; i < 256; i += 2)
    {
      bytes[i] = (byte) track;
      bytes[i + 1] = (byte) sector;
    }
    return bytes;
  }

  // the bytes of the phase that the controller's status shows: bit 5 execution, bit 6 result
  private byte[] phase(int bit)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    while ((m.in(0xE0) & bit) != 0) bytes.write(m.in(0xE1));
    return bytes.toByteArray();
  }

  private byte[] readSector(int drive, int track, int sector)
  {
    // Command 0x46 takes drive, track, head 0, sector, size code 1 for 256 bytes, the same sector
    // as last, gap 0x2A and length 0xFF; the result phase is left for the caller to read.
    m.out(0xE1, 0x46, drive, track, 0, sector, 1, sector, 0x2A, 0xFF);
    return phase(0x20);
  }

  @Test
  public void readDataGivesTheSectorThenTheResult()
  {
    m.disk.loadData(0, image());
    assertArrayEquals(sector(5, 3), readSector(0, 5, 3));
    assertArrayEquals(new byte[] { 0x40, (byte) 0x80, 0, 5, 0, 3, 1 }, phase(0x40));
  }

  @Test
  public void aWrittenSectorReadsBackAndItsNeighboursStay()
  {
    m.disk.loadData(0, image());
    m.out(0xE1, 0x45, 0, 2, 0, 7, 1, 7, 0x2A, 0xFF);
    byte[] data = new byte[256];
    int n = 0;
    // One byte is sent per pass while the controller still asks for execution data, and exactly
    // 256 must be taken.
    for (; (m.in(0xE0) & 0x20) != 0; n++) m.out(0xE1, data[n] = (byte) (n * 3));
    assertEquals(256, n);
    assertEquals(0, phase(0x40)[0]);
    assertArrayEquals(data, readSector(0, 2, 7));
    phase(0x40);
    assertArrayEquals(sector(2, 6), readSector(0, 2, 6));
    phase(0x40);
    assertArrayEquals(sector(2, 8), readSector(0, 2, 8));
  }

  @Test
  public void anImageLoadsIntoItsDriveAndAnEmptyDriveIsNotReady()
  {
    m.disk.loadData(1, image());
    assertArrayEquals(sector(1, 2), readSector(1, 1, 2));
    phase(0x40);
    assertEquals(0, readSector(0, 1, 2).length);
    assertEquals((byte) 0xD8, phase(0x40)[0]);
  }

  @Test
  public void seekRecalibrateAndSenseDriveStatus()
  {
    m.disk.loadData(0, image());
    m.out(0xE1, 0x0F, 0, 12);
    m.out(0xE1, 0x08);
    assertArrayEquals(new byte[] { 0x20, 12 }, phase(0x40));
    m.out(0xE1, 0x07, 0);
    m.out(0xE1, 0x08);
    assertArrayEquals(new byte[] { 0x20, 0 }, phase(0x40));
    m.out(0xE1, 0x04, 0);
    assertEquals(1, m.in(0xE4) & 1);
    assertArrayEquals(new byte[] { 0x30 }, phase(0x40));
    assertEquals(0, m.in(0xE4) & 1);
  }

  @Test
  public void portCBitSixSwitchesBetweenTheIplAndRam()
  {
    byte[] rom = new byte[8192];
    for (int i = 0; i < rom.length; i++) rom[i] = (byte) (i * 7 + 1);
    m.bus.writeData(rom);
    m.out(0xE6, 0x00);
    // The write lands in RAM even while reads at 0x2000 come from the image, as the read after
    // switching shows.
    m.bus.writeMemory((char) 0x2010, (char) 0x5A);
    assertEquals(rom[0x10] & 0xFF, m.bus.readMemory((char) 0x2010));
    m.out(0xE7, 0x0D);
    assertEquals(0x5A, m.bus.readMemory((char) 0x2010));
    m.out(0xE7, 0x0C);
    assertEquals(rom[0x10] & 0xFF, m.bus.readMemory((char) 0x2010));
  }

  @Test
  public void resetThroughPortCRaisesTheInterruptAfterItsCycles()
  {
    m.out(0xE6, 0x03);
    // 3579545 >> 16 is 54, so the interrupt must still be down after 53 cycles and up exactly on
    // the 54th.
    m.bus.dispatch((m.clock.getFrequency() >> 16) - 1);
    assertFalse(ClockSource.getInterrupt());
    m.bus.dispatch(1);
    assertTrue(ClockSource.getInterrupt());
  }
}

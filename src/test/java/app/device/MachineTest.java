/*
 * Checks the assembled machine end to end: the frame interrupt, a PSG tone's pitch and loudness,
 * cartridge layouts across the eight memory windows, and refusal of overlapping port ranges.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MachineTest
{
  @Test
  public void frameInterruptRaisesTheLineAndReadingStatusDropsIt()
  {
    // Each Example's ClockSource constructor lowers the static interrupt line, so a line raised by
    // an earlier machine does not leak into this test.
    Example m = new Example();
    boolean[] seen = new boolean[4];
    m.out(0xBF, 0xE0, 0x81); // display and frame interrupt on
    m.clock.runFrame(() ->
    {
      if (ClockSource.getInterrupt() && !seen[0])
      {
        seen[0] = true;
        m.in(0xBF);
        seen[1] = ClockSource.getInterrupt();
        seen[3] = (m.in(0xBF) & 0x80) != 0; // the read left the frame flag clear
      }
    });
    m.out(0xBF, 0xC0, 0x81); // frame interrupt off
    m.clock.runFrame(() -> seen[2] |= ClockSource.getInterrupt());
    assertTrue(seen[0]);
    assertFalse(seen[1]);
    assertFalse(seen[2]);
    assertFalse(seen[3]);
  }

  private static int rising(byte[] samples)
  {
    int count = 0;
    // Each negative-to-non-negative step marks one square-wave cycle, so one second of samples
    // counts the pitch in Hz.
    for (int i = 1; i < samples.length; i++) if (samples[i - 1] < 0 && samples[i] >= 0) count++;
    return count;
  }

  private static int peak(byte[] samples)
  {
    int peak = 0;
    for (byte s : samples) peak = Math.max(peak, s);
    return peak;
  }

  @Test
  public void psgToneWrittenThroughTheBusHasItsFrequencyAndVolume()
  {
    Example m = new Example();
    m.out(0x7F, 0x80 | (254 & 0x0F), 254 >> 4, 0x90); // 3579545 / (32 * 254) = 440 Hz, loudest
    // 22050 samples is one second at the rate Example set on the PSG.
    byte[] loud = new byte[22050];
    m.psg.render(loud, 0, loud.length);
    m.out(0x7E, 0x98); // attenuation 8
    byte[] soft = new byte[2205];
    m.psg.render(soft, 0, soft.length);
    assertTrue(Math.abs(rising(loud) - 440) <= 1);
    assertEquals(0x19, peak(loud));
    assertEquals(4, peak(soft));
  }

  @Test
  public void cartridgeLayoutsReadRomAndTakeWritesOnlyInRam()
  {
    RomLayout[] layouts = { RomLayout.Standard8K, RomLayout.Standard16K, RomLayout.Standard32K, RomLayout.Standard40K };
    for (int n = 0; n < layouts.length; n++)
    {
      Example m = new Example();
      byte[] image = new byte[(n == 3 ? 40 : 8 << n) * 1024];
      // Adding i >> 13 makes each 8 KB page differ, so a window showing the wrong page is caught.
      for (int i = 0; i < image.length; i++) image[i] = (byte) (i + (i >> 13));
      m.bus.writeData(image);
      m.bus.setLayout(layouts[n]);
      int ramStart = n == 3 ? 0xA000 : 0x8000;
      for (int address = 0x0123; address < 0x10000; address += 0x2000)
      {
        m.bus.writeMemory((char) address, (char) 0x5A);
        // Smaller images repeat across the ROM area: a 16 KB image at 0x4123 shows image[0x0123],
        // which is 0x23.
        int expected = address < ramStart ? image[address % image.length] & 0xFF : 0x5A;
        assertEquals(layouts[n] + " at " + address, expected, m.bus.readMemory((char) address));
      }
    }
  }

  @Test
  public void busRefusesAnOverlappingRangeAndReadsFfFromAnUnmappedPort()
  {
    Example m = new Example();
    // 0xBC..0xBF overlaps the video chip at 0xBE and 0x70..0x7E overlaps the PSG at 0x7E, so both
    // are refused.
    assertFalse(m.bus.mapRange((char) 0xBC, (char) 4, new PortBridge(), true, false));
    assertFalse(m.bus.mapRange((char) 0x70, (char) 15, new PortBridge(), false, true));
    assertTrue(m.bus.mapRange((char) 0x40, (char) 16, new PortBridge(), true, true));
    assertEquals(0, m.in(0x48));
    assertEquals(0xFF, m.in(0x50));
  }
}

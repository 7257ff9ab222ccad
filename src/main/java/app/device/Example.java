package app.device;

import java.awt.Dimension;
import java.awt.Graphics;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.Timer;

/* The host's part: a window for the video chip, the bus and the chips joined through the clock, and
   in place of the processor (not part of this package) a short program's port accesses */
final class Example extends JComponent
{
  final VideoChip video = new VideoChip(this);
  final SlotMap bus = new SlotMap();
  final Psg psg = new Psg();
  final PortBridge disk = new PortBridge();
  final AudioOutput audio = new AudioOutput();
  final ClockSource clock = new ClockSource(bus, video, psg, audio);

  /**
   * The order of these mapRange calls does not matter. They must not overlap, because mapRange
   * refuses an overlapping range.
   */
  Example()
  {
    bus.reset();
    video.setHost(clock);
    disk.setClock(clock);
    disk.setMapper(bus);
    // The chip is given the real clock and the output rate so that tone periods come out in Hz.
    psg.configure(clock.getFrequency(), ClockSource.sampleRate);
    bus.mapRange((char) 0xBE, (char) 2, video, true, true);
    bus.mapRange((char) 0x7E, (char) 2, psg, true, true);
    bus.mapRange((char) 0xE0, (char) 16, disk, true, true);
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    video.paint(g);
  }

  final void out(int port, int... data)
  {
    for (int value : data) bus.write((char) port, (char) value);
  }

  final int in(int port)
  {
    return bus.read((char) port);
  }

  final void vram(int address, int... data)
  {
    // Low address byte first, then the high bits with 0x40 set. Example: 0x1800 sends 0x00, 0x58.
    // The data bytes then go to consecutive addresses.
    out(0xBF, address & 0xFF, 0x40 | (address >> 8));
    out(0xBE, data);
  }

  public static void main(String[] args) throws Exception
  {
    Example machine = new Example();

    // Graphics I, 8x8 sprites, frame interrupt on: patterns at 0x0000, names 0x1800, sprite
    // attributes 0x1B00, colours 0x2000, sprite patterns 0x3800, dark blue backdrop
    int[] registers = { 0x00, 0xE0, 0x06, 0x80, 0x00, 0x36, 0x07, 0xF4 };
    // The register value is written first, then 0x80 plus the register number.
    for (int r = 0; r < 8; r++) machine.out(0xBF, registers[r], 0x80 | r);
    // Every one of the 256 patterns gets the same 8-byte box, at pattern * 8.
    for (int c = 0; c < 256; c++) machine.vram(c << 3, 0xFF, 0x81, 0x81, 0x99, 0x99, 0x81, 0x81, 0xFF);
    // The 768 entries are 32 columns by 24 rows. Column c shows pattern 8c, which falls in colour
    // group c.
    for (int i = 0; i < 768; i++) machine.vram(0x1800 + i, (i & 31) << 3);
    // The foreground cycles through 2 to 15 and the background is 1 (black).
    for (int g = 0; g < 32; g++) machine.vram(0x2000 + g, ((2 + g % 14) << 4) | 1);
    machine.vram(0x3800, 0x3C, 0x7E, 0xFF, 0xFF, 0xFF, 0xFF, 0x7E, 0x3C);
    // Sprite 0 is at y 87, x 124, with pattern 0 and colour 15. 0xD0 ends the sprite list.
    machine.vram(0x1B00, 87, 124, 0, 15, 0xD0);

    // tone 1 at period 254 (440 Hz), loudest
    machine.out(0x7F, 0x80 | (254 & 0x0F), 254 >> 4, 0x90);

    if (args.length > 0)
    {
      machine.disk.loadData(0, Files.readAllBytes(Paths.get(args[0])));
      // read data: drive 0, track 0, head 0, sector 1, 256 bytes, last sector 1
      machine.out(0xE1, 0x46, 0, 0, 0, 1, 1, 1, 0x2A, 0xFF);
      StringBuilder text = new StringBuilder();
      // The loop reads while status bit 5 (execution) is set. n only breaks the output every 16
      // bytes.
      for (int n = 1; (machine.in(0xE0) & 0x20) != 0; n++)
      {
        text.append(String.format("%02X", machine.in(0xE1))).append((n & 15) == 0 ? "\n" : " ");
      }
      text.append("result:");
      while ((machine.in(0xE0) & 0x40) != 0) text.append(String.format(" %02X", machine.in(0xE1)));
      System.out.println(text);
    }

    machine.audio.open();
    JFrame frame = new JFrame("app.device");
    // Twice the 256x192 frame, which present scales to the component size.
    machine.setPreferredSize(new Dimension(512, 384));
    frame.add(machine);
    frame.pack();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setVisible(true);
    // the processor's part of each scanline: take the frame interrupt by reading the status
    Updatable processor = () -> { if (ClockSource.getInterrupt()) machine.in(0xBF); };
    // 1000 / 60 is 16 ms, about 62 frames a second. The Swing timer fires on the event thread, so
    // a frame never runs during paint.
    new Timer(1000 / 60, e -> { machine.clock.runFrame(processor); machine.repaint(); }).start();
  }
}

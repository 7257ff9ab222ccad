/*
 * Sets the eight memory windows of the inherited banked memory to a named layout, giving each
 * window a read page and a write page from the rom or ram banks.
 */
package app.device;

public class MemoryMapper extends BankedMemory
{
  public MemoryMapper()
  {
    super();
  }

  private RomLayout layout = RomLayout.Custom;

  public final void setLayout(RomLayout id)
  {
    // Asking for the current layout does nothing, so the ROM bytes patched for SF7000_IPL are
    // written only when switching into it.
    if (layout == id) return;

    layout = id;

    switch (layout)
    {
    default:
    // Custom leaves the windows as they are.
    case Custom:
      break;

    case Standard8K:
      // ROM windows get null as their write page; here ROM page 0 appears in all four lower
      // windows.
      setWindow(0, rom.getPage(0), null);
      setWindow(1, rom.getPage(0), null);
      setWindow(2, rom.getPage(0), null);
      setWindow(3, rom.getPage(0), null);
      setWindow(4, ram.getPage(0), ram.getPage(0));
      setWindow(5, ram.getPage(1), ram.getPage(1));
      setWindow(6, ram.getPage(2), ram.getPage(2));
      setWindow(7, ram.getPage(3), ram.getPage(3));
      break;
    case Standard16K:
      // Two ROM pages, each shown twice, fill windows 0 to 3.
      setWindow(0, rom.getPage(0), null);
      setWindow(1, rom.getPage(1), null);
      setWindow(2, rom.getPage(0), null);
      setWindow(3, rom.getPage(1), null);
      setWindow(4, ram.getPage(0), ram.getPage(0));
      setWindow(5, ram.getPage(1), ram.getPage(1));
      setWindow(6, ram.getPage(2), ram.getPage(2));
      setWindow(7, ram.getPage(3), ram.getPage(3));
      break;
    case Standard32K:
      setWindow(0, rom.getPage(0), null);
      setWindow(1, rom.getPage(1), null);
      setWindow(2, rom.getPage(2), null);
      setWindow(3, rom.getPage(3), null);
      setWindow(4, ram.getPage(0), ram.getPage(0));
      setWindow(5, ram.getPage(1), ram.getPage(1));
      setWindow(6, ram.getPage(2), ram.getPage(2));
      setWindow(7, ram.getPage(3), ram.getPage(3));
      break;
    case Standard40K:
      setWindow(0, rom.getPage(0), null);
      setWindow(1, rom.getPage(1), null);
      setWindow(2, rom.getPage(2), null);
      setWindow(3, rom.getPage(3), null);
      // Five ROM windows leave three windows for RAM pages 0 to 2.
      setWindow(4, rom.getPage(4), null);
      setWindow(5, ram.getPage(0), ram.getPage(0));
      setWindow(6, ram.getPage(1), ram.getPage(1));
      setWindow(7, ram.getPage(2), ram.getPage(2));
      break;

    case SF7000_IPL:
      // Puts fixed byte values into ROM page 0 before mapping it.
      rom.getPage(0).write(0xbe, (char)0x00);
      rom.getPage(0).write(0xc0, (char)0x01);

      rom.getPage(0).write(0x01d8, (char)0x00);
      rom.getPage(0).write(0x01d9, (char)0x00);
      rom.getPage(0).write(0x01da, (char)0x00);

      // Windows 0 and 1 read ROM page 0 but take RAM pages 0 and 1 as their write pages.
      setWindow(0, rom.getPage(0), ram.getPage(0));
      setWindow(1, rom.getPage(0), ram.getPage(1));
      setWindow(2, ram.getPage(2), ram.getPage(2));
      setWindow(3, ram.getPage(3), ram.getPage(3));
      setWindow(4, ram.getPage(4), ram.getPage(4));
      setWindow(5, ram.getPage(5), ram.getPage(5));
      setWindow(6, ram.getPage(6), ram.getPage(6));
      setWindow(7, ram.getPage(7), ram.getPage(7));
      break;
    case SF7000_RAM:
      // Every window reads and writes the same RAM page.
      setWindow(0, ram.getPage(0), ram.getPage(0));
      setWindow(1, ram.getPage(1), ram.getPage(1));
      setWindow(2, ram.getPage(2), ram.getPage(2));
      setWindow(3, ram.getPage(3), ram.getPage(3));
      setWindow(4, ram.getPage(4), ram.getPage(4));
      setWindow(5, ram.getPage(5), ram.getPage(5));
      setWindow(6, ram.getPage(6), ram.getPage(6));
      setWindow(7, ram.getPage(7), ram.getPage(7));
      break;
    }
  }
}

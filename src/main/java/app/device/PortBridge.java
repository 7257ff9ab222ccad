/*
 * Maps the low four bits of an I/O port to a floppy controller and a few control registers. Ports
 * 0 and 1 reach the controller's status and data. Ports 6 and 7 change enableMask and may reset
 * the controller, and after each write the memory layout is chosen from bit 6 of that mask. A
 * reset through port 6 starts a cycle countdown that tick() runs down before it notifies the
 * clock. setMapper must be called before ports 6 or 7 are written, since selectLayout calls the
 * mapper.
 */
package app.device;

final class PortBridge implements IoDevice
{
  private FloppyController floppy;

  private int pendingCycles = 0;
  private ClockSource clock = null;
  private MemoryMapper mapper = null;

  public PortBridge()
  {
    floppy = new FloppyController();

    reset();
  }

  public final void setClock(ClockSource c)
  {
    clock = c;
  }

  public final void setMapper(MemoryMapper m)
  {
    mapper = m;
  }

  public final void tick(int cycles)
  {
    if (pendingCycles > 0)
    {
      pendingCycles -= cycles;
      // Once the countdown passes zero, the clock is told once and the count stays at 0.
      if (pendingCycles <= 0)
      {
        pendingCycles = 0;
        if (clock != null) clock.onResetComplete();
      }
    }
  }

  private void selectLayout(boolean ipl)
  {
    if (ipl)
    {
      mapper.setLayout(RomLayout.SF7000_IPL);
    }
    else
    {
      mapper.setLayout(RomLayout.SF7000_RAM);
    }
  }

  static private final int cycleReload = 12800;
  private int cycleCounter;

  public final boolean restart()
  {
    return reset();
  }

  public final boolean reset()
  {
    pendingCycles = 0;
    // Reset refills the port-4 read counter and clears every register.
    cycleCounter = cycleReload;

    floppy.reset();

    modeRegister = 0;
    dataRegister = 0;
    enableMask = 0;
    lastCommand = 0;
    statusByte = 0;
    ioRegister = 0;

    return true;
  }

  private char modeRegister;
  private char dataRegister;
  private char enableMask;
  private char lastCommand;
  private char statusByte;
  private char ioRegister;

  public final char read(char portA)
  {
    // Ports without a case read 0xff.
    char data = (char) 0xff;
    int port = portA & 0x0f;
    switch (port)
    {
    case 0:
      data = (char)(floppy.readStatus());
      break;
    case 1:
      data = (char) floppy.read();
      break;
    case 4: // bit 2 toggles every cycleReload reads
      if (--cycleCounter <= 0)
      {
        cycleCounter = cycleReload;

        modeRegister ^= 4;
      }
      int modeReg = modeRegister & 0xff;
      // Bit 0 mirrors the controller's ready flag.
      if (floppy.getReady()) modeReg |= 1;
      data = (char)(modeReg);
      break;
    case 5:
      data = 0;
      break;
    case 6:
      data = enableMask;
      break;
    case 7:
      data = lastCommand;
      break;
    case 8:
      data = statusByte;
      break;
    case 9:
      data = ioRegister;
      break;
    }

    return data;
  }

  public final void write(char portA, char data)
  {
    int port = portA & 0x0f;
    switch (port)
    {
    case 1:
      floppy.write(data);

      break;
    case 6:
    {
      boolean doReset = false;

      enableMask = data;

      if ((enableMask & 0x03) == 0x03)	// reset requested!
      {
        floppy.reset();
        doReset = true;
      }

      if (doReset)
      {
        int simOscillator = ClockSource.frequency;
        if (clock != null) simOscillator = clock.getFrequency();

        // Example: a frequency of 4,000,000 gives 4,000,000 >> 16 = 61 cycles.
        pendingCycles = simOscillator >> 16; // controller reset
      }

      selectLayout(isIplSelected());
    }
      break;
    case 7:
    {
      lastCommand = (char)(data & 255);

      if ((data & 0x80) == 0)
      {
        // Example: 0x0D selects bit 6 and sets it, which chooses the RAM layout; its bit 2 is also
        // set, so the controller resets too.
        int bitPointer = (data >> 1) & 7;
        char modeBit = (char)(1 << bitPointer);

        if ((data & 1) == 1)
        {
          enableMask |= modeBit;
        }
        else
        { // clear bit
          enableMask &= ~modeBit;
        }

        if ((data & 4) == 4)	// reset hardware ...
        {
          floppy.reset();
          floppy.markReady(true);
        }
      }

      selectLayout(isIplSelected());
    }
      break;
    case 8:
      statusByte = data;
      break;
    case 9:
      ioRegister = data;
      break;
    }
  }

  public final void loadData(int drive, byte[] data)
  {
    floppy.loadDisk(drive, data);
  }

  private boolean isIplSelected()
  {
    // Bit 6 clear selects the IPL layout, and bit 6 set selects the all-RAM layout.
    if ((enableMask & (1<<6)) == 0) return true;
    return false;
  }

}

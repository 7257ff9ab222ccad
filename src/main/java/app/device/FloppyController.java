/*
 * Emulates a disk controller that is driven one byte at a time through write() and read(). write()
 * collects a command byte and its parameters into registers, and lengthTable gives how many bytes
 * each command takes. The last byte dispatches writeRegister. Data commands then enter an
 * execution phase in which bytes move between the host and one page of the selected drive's
 * buffer. Commands with results fill outputBuffer, set pendingFlag, and read() hands those bytes
 * back, while statusRegister follows each phase for readStatus().
 */
package app.device;

public final class FloppyController
{
  private static final int driveCount = 2;
  private static final int bankSize = 16;
  private static final int bankCount = 2;

  // bytes of each command, command byte included; 1 for the codes that are no command
  private static final char[] lengthTable = new char[] {
    1, 1, 9, 3, 2, 9, 9, 2, 1, 9, 2, 1, 9, 6, 1, 3,
    1, 9, 1, 1, 1, 1, 1, 1, 1, 9, 1, 1, 1, 9, 1, 1
  };

  /**
   * Set when a command's last byte arrives and by PortBridge; cleared by every read() and by
   * reset().
   */
  private boolean ready = false;

  public final void markReady(boolean value)
  {
    ready = value;
  }

  public final boolean getReady()
  {
    return ready;
  }

  private DriveState drives[];

  public FloppyController()
  {
    drives = new DriveState[driveCount];
    for (int i = 0; i < driveCount; i++)
    {
      drives[i] = new DriveState(this);
    }

    reset();
  }

  private int writeIndex;
  /**
   * Slot 0 holds the command code masked to five bits and slots 1 to 8 hold its parameters; the
   * longest length in lengthTable is 9.
   */
  private int[] registers = new int[9];

  /**
   * Nonzero during an execution phase, when write() bytes go straight to writeRegister and read()
   * returns transfer data; pendingFlag stays set while result bytes remain.
   */
  private char commandFlag;
  private char pendingFlag;

  private int statusRegister;

  private int outputRegister;
  private int status1;

  public final void reset()
  {
    // reset internals
    writeIndex = 0;
    commandFlag = 0;
    pendingFlag = 0;

    statusRegister = 0x80;
    ready = false;

    for (int i = 0; i < 9; i++)
    {
      registers[i] = 0;
    }

    for (int i = 0; i < driveCount; i++)
    {
      drives[i].resetCounters();
    }
  }

  public final void write(char data)
  {
    if (commandFlag == 0)
    {
      if (writeIndex == 0)
      {
        // Masking to five bits keeps the code inside the 32 entries of lengthTable.
        registers[0] = data & 31;
        writeIndex++;
        statusRegister |= 0x10;
      }
      else
      {
        if (writeIndex >= lengthTable[registers[0]]) return;
        registers[writeIndex] = data;
        writeIndex++;
      }
      // For code 6 the length is 9, so the eighth parameter byte dispatches; code 8 has length 1
      // and dispatches on the command byte itself.
      if (writeIndex == lengthTable[registers[0]])
      {
        writeIndex = 0;
        statusRegister |= 0x20;

        writeRegister(data);
        ready = true;
        return;
      }
    }
    else
    {
      writeRegister(data);
    }
  }

  /**
   * Up to seven result bytes; read() returns them from readIndex up to outputLength.
   */
  private int outputBuffer[] = new int[7];
  private int writeIndex1;
  private int driveStatus;
  private int readIndex;

  private int outputLength;

  private int transferIndex;
  private int transferLength;

  private int bankId;
  private int sectorOffset;

  private void writeRegister(char data)
  {
    // Only the low four bits select the handler, so codes sixteen apart share one, though
    // lengthTable gives them different lengths.
    switch (registers[0] & 15)
    {
    case 2:
      drive = registers[1] & 3;
      loadTrackAndHead();

      if (drives[drive].loaded == false)
      {
        outputRegister = 0xd8 | drive;
        finishCommand();
        return;
      }

      loadTrackAndHead();

      commandFlag = 1; // execution phase: the data bytes follow
      bankId = getTrackPage();
      // A registers[4] value of 3 gives (3 - 1) << 9 = 1024.
      sectorOffset = (registers[4] & 15) - 1;
      sectorOffset <<= 9;
      // (2 * 16) << 9 = 16384 bytes; reads past the end of the 4096-byte page return 0.
      transferLength = (bankCount * bankSize) << 9;
      transferIndex = 0;

      statusRegister = 0xf0;
      return;
    case 3:
      return;
    case 4:
      drive = registers[1] & 3;

      driveStatus = registers[1] & 0x7;

      if (drives[drive].loaded) driveStatus |= 0x20;

      if (drives[drive].position == 0) driveStatus |= 0x10;
      if ((driveStatus & 0x04) == 0x04) driveStatus |= 0x08;

      outputLength = 1;
      readIndex = 0;

      outputBuffer[0] = driveStatus;

      commandFlag = 0;
      pendingFlag = 1;

      statusRegister = 0xd0;
      break;
    case 5:
      if (commandFlag == 0)
      {
        drive = registers[1] & 3;
        loadTrackAndHead();
        commandFlag = 1; // execution phase: the data bytes follow
        if (drives[drive].loaded == false)
        {
          outputRegister = 0xd8 | drive;
          finishCommand();
          return;
        }

        bankId = getTrackPage();
        sectorOffset = (registers[4] & 31) - 1;
        sectorOffset <<= 8;

        // Example: registers[4] of 2 and registers[6] of 5 give an offset of 256 and a length of
        // 256 + (3 << 8) = 1024.
        transferLength = 256 + ((registers[6] - registers[4]) << 8);

        transferIndex = 0;
        statusRegister = 0xb0;
        return;
      }
      else
      {
        // Each data byte goes to the start offset plus the running index; the last one ends the
        // command with the drive and head bits as its first result byte.
        drives[drive].buffer.getPage(bankId).write(sectorOffset + transferIndex, data);
        transferIndex++;
        if (transferIndex == transferLength)
        {
          outputRegister = (registers[1] & 7);
          finishCommand();
        }
      }
      return;
    case 6:
      drive = registers[1] & 3;
      loadTrackAndHead();

      if (drives[drive].loaded == false)
      {
        outputRegister = 0xd8 | drive;
        finishCommand();
        return;
      }

      commandFlag = 1; // execution phase: the data bytes follow
      bankId = getTrackPage();
      sectorOffset = (registers[4] & 31) - 1;
      sectorOffset <<= 8;
      transferLength = 256;
      transferIndex = 0;

      statusRegister = 0xf0;
      return;
    case 7:
      writeIndex1 = 0;
      status1 = 0;

      outputRegister = 0;

      drive = registers[1] & 3;
      outputRegister = registers[1] & 7;

      if (drives[drive].loaded == false)
      {
        outputRegister |= 0xd8;
      }
      else
      {
        // Example: position 80 becomes 3 with 0x30 added, and position 40 becomes 0 with 0x20.
        if (drives[drive].position > 77)
        {
          drives[drive].position = drives[drive].position - 77;
          outputRegister |= 0x30;
        }
        else
        {
          drives[drive].position = 0;
          outputRegister |= 0x20;
        }
      }
      statusRegister = 0x80 | (1 << (registers[1] & 3));
      break;
    case 8:
      // No drive is chosen here. This reports the drive and outputRegister left by the previous
      // command, which codes 7 and 15 set without calling finishCommand.
      statusRegister = 0xd0;

      outputLength = 2;
      readIndex = 0;

      if (drives[drive].loaded == false) outputRegister |= 0x08;
      if ((outputRegister & 0x38) == 0) outputRegister |= 0x80;

      outputRegister &= 0x3f;

      outputBuffer[0] = outputRegister;
      outputRegister = 0;
      outputBuffer[1] = drives[drive].position;

      commandFlag = 0;
      pendingFlag = 1;

      return;
    case 10:
      drive = registers[1] & 3;

      drives[drive].head = (registers[1] >> 2) & 1;

      if (drives[drive].loaded == false)
      {
        outputRegister = 0xd8 | drive;
        finishCommand();
        return;
      }

      bankId = getTrackPage();

      outputRegister = registers[1] & 7;
      finishCommand();
      // Replaces the byte that finishCommand copied from registers[4].
      outputBuffer[5] = 0x41;
      break;
    case 15:
      statusRegister = 0x80 | (1 << (registers[1] & 3));

      drive = registers[1] & 3;
      drives[drive].head = (registers[1] >> 2) & 1;

      if (drives[drive].loaded == false)
      {
        outputRegister = 0xd8 | drive;
        finishCommand();
        return;
      }
      drives[drive].position = registers[2];

      if (drives[drive].loaded)
      {
        outputRegister = 0x20 | (registers[1] & 0x7);
      }
      else
      {
        outputRegister = 0x08 | (registers[1] & 0x7);
      }
      break;
    default:
      return;
    }

    // Reached by codes 4, 7, 10 and 15, which end any execution phase here.
    commandFlag = 0;
  }

  private void finishCommand()
  {
    // Result layout: outputRegister, status1, a zero, then parameter bytes 2 to 5.
    outputBuffer[0] = outputRegister;
    outputBuffer[1] = status1;

    outputBuffer[2] = 0;
    outputBuffer[3] = registers[2];
    outputBuffer[4] = registers[3];

    outputBuffer[5] = registers[4];
    outputBuffer[6] = registers[5];
    statusRegister = 0xd0;
    readIndex = 0;

    outputLength = 7;
    writeIndex1 = 0;

    status1 = 0x00;
    outputRegister = 0;
    commandFlag = 0;
    pendingFlag = 1;
  }

  private int drive;

  private void loadTrackAndHead()
  {
    drives[drive].head = (registers[1] >> 2) & 1;
    drives[drive].position = registers[2];
  }

  private int getTrackPage()
  {
    // Example: position 3 with head 1 gives page 4, the same page as position 4 with head 0.
    return drives[drive].position + drives[drive].head;
  }

  public final int read()
  {
    int data = 0;
    ready = false;

    if (commandFlag != 0)
    {
      // Only codes 2 and 6 return data. After their last byte the result starts with 0x40 plus the
      // drive and head bits, and status1 is 0x80.
      switch (registers[0] & 15)
      {
      case 2:
      case 6:
        data = drives[drive].buffer.getPage(bankId).read(sectorOffset + transferIndex);
        transferIndex++;
        if (transferIndex == transferLength)
        {
          outputRegister = 0x40 | (registers[1] & 7);
          status1 = 0x80;
          finishCommand();
        }
        break;
      default:
        break;
      }
      return data;
    }

    // Result phase: once the last byte is taken, the status returns to 0x80 and nothing more is
    // pending.
    if (pendingFlag != 0)
    {
      data = outputBuffer[readIndex++];
      if (readIndex == outputLength)
      {
        statusRegister = 0x80;
        pendingFlag = 0;
      }

      return data;
    }

    return data;
  }

  public final int readStatus()
  {
    return statusRegister & 0xff;
  }

  public final void loadDisk(int drive, byte[] data)
  {
    drives[drive].resetCounters();
    drives[drive].loaded = true;

    MemoryBanks buffer = drives[drive].buffer;

    int position = 0;
    int count = data.length;

    // Copies the image from buffer address 0 as values from 0 to 255. The inner loop consumes
    // every byte, so the outer body runs once, and MemoryBanks.write drops bytes past the 40
    // pages.
    for (int i1 = 0, i2 = position, i3 = count; 0 <= i1 && i1 <= data.length && 0 <= i2 && 0 <= i3; --i3, ++i1, ++i2)
    {
      if (i1 + i3 > data.length) i3 = (((data.length - i1) < 0)?0:data.length - i1);
      for (int i4 = 0; i4 < i3; i4++) buffer.write(position++, (char)(data[i1++] & 0xff));
    }
  }
}

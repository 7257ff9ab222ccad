package app.device;

public final class SoundChip
{
  private static final int channelCount = 2;
  private static final int bankSize = 16;
  private static final int bankCount = 2;

  // bytes of each command, command byte included; 1 for the codes that are no command
  private static final char[] lengthTable = new char[] {
    1, 1, 9, 3, 2, 9, 9, 2, 1, 9, 2, 1, 9, 6, 1, 3,
    1, 9, 1, 1, 1, 1, 1, 1, 1, 9, 1, 1, 1, 9, 1, 1
  };

  private boolean ready = false;

  public final void markReady(boolean value)
  {
    ready = value;
  }

  public final boolean getReady()
  {
    return ready;
  }

  private ChannelState channels[];

  public SoundChip()
  {
    channels = new ChannelState[channelCount];
    for (int i = 0; i < channelCount; i++)
    {
      channels[i] = new ChannelState(this);
    }

    reset();
  }

  private int writeIndex;
  private int[] registers = new int[9];

  private char commandFlag;
  private char pendingFlag;

  private int statusRegister;

  private int outputRegister;
  private int sampleCounter;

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

    for (int i = 0; i < channelCount; i++)
    {
      channels[i].resetCounters();
    }
  }

  public final void write(char data)
  {
    if (commandFlag == 0)
    {
      if (writeIndex == 0)
      {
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

  private int outputBuffer[] = new int[7];
  private int writeIndex1;
  private int writeIndex2;
  private int readIndex;

  private int outputLength;

  private int sampleIndex;
  private int sampleLimit;

  private int bankId;
  private int sampleOffset;

  private void writeRegister(char data)
  {
    switch (registers[0] & 15)
    {
    case 2:
      channelIndex = registers[1] & 3;
      loadChannelMode();

      if (channels[channelIndex].keyOn == false)
      {
        outputRegister = 0xd8 | channelIndex;
        resetChannel();
        return;
      }

      loadChannelMode();

      commandFlag = 1; // load new sound buffer...
      bankId = getChannelLength();
      sampleOffset = (registers[4] & 15) - 1;
      sampleOffset <<= 9;
      sampleLimit = (bankCount * bankSize) << 9;
      sampleIndex = 0;

      statusRegister = 0xf0;
      return;
    case 3:
      return;
    case 4:
      channelIndex = registers[1] & 3;

      writeIndex2 = registers[1] & 0x7;

      if (channels[channelIndex].keyOn) writeIndex2 |= 0x20;

      if (channels[channelIndex].position == 0) writeIndex2 |= 0x10;
      if ((writeIndex2 & 0x04) == 0x04) writeIndex2 |= 0x08;

      outputLength = 1;
      readIndex = 0;

      outputBuffer[0] = writeIndex2;

      commandFlag = 0;
      pendingFlag = 1;

      statusRegister = 0xd0;
      break;
    case 5:
      if (commandFlag == 0)
      {
        channelIndex = registers[1] & 3;
        loadChannelMode();
        commandFlag = 1; // load new sound buffer...
        if (channels[channelIndex].keyOn == false)
        {
          outputRegister = 0xd8 | channelIndex;
          resetChannel();
          return;
        }

        bankId = getChannelLength();
        sampleOffset = (registers[4] & 31) - 1;
        sampleOffset <<= 8;

        sampleLimit = 256 + ((registers[6] - registers[4]) << 8);

        sampleIndex = 0;
        statusRegister = 0xb0;
        return;
      }
      else
      {
        channels[channelIndex].buffer.getPage(bankId).write(sampleOffset + sampleIndex, data);
        sampleIndex++;
        if (sampleIndex == sampleLimit)
        {
          outputRegister = (registers[1] & 7);
          resetChannel();
        }
      }
      return;
    case 6:
      channelIndex = registers[1] & 3;
      loadChannelMode();

      if (channels[channelIndex].keyOn == false)
      {
        outputRegister = 0xd8 | channelIndex;
        resetChannel();
        return;
      }

      commandFlag = 1; // load new sound buffer...
      bankId = getChannelLength();
      sampleOffset = (registers[4] & 31) - 1;
      sampleOffset <<= 8;
      sampleLimit = 256;
      sampleIndex = 0;

      statusRegister = 0xf0;
      return;
    case 7:
      writeIndex1 = 0;
      sampleCounter = 0;

      outputRegister = 0;

      channelIndex = registers[1] & 3;
      outputRegister = registers[1] & 7;

      if (channels[channelIndex].keyOn == false)
      {
        outputRegister |= 0xd8;
      }
      else
      {
        if (channels[channelIndex].position > 77)
        {
          channels[channelIndex].position = channels[channelIndex].position - 77;
          outputRegister |= 0x30;
        }
        else
        {
          channels[channelIndex].position = 0;
          outputRegister |= 0x20;
        }
      }
      statusRegister = 0x80 | (1 << (registers[1] & 3));
      break;
    case 8:
      statusRegister = 0xd0;

      outputLength = 2;
      readIndex = 0;

      if (channels[channelIndex].keyOn == false) outputRegister |= 0x08;
      if ((outputRegister & 0x38) == 0) outputRegister |= 0x80;

      outputRegister &= 0x3f;

      outputBuffer[0] = outputRegister;
      outputRegister = 0;
      outputBuffer[1] = channels[channelIndex].position;

      commandFlag = 0;
      pendingFlag = 1;

      return;
    case 10:
      channelIndex = registers[1] & 3;

      channels[channelIndex].offset = (registers[1] >> 2) & 1;

      if (channels[channelIndex].keyOn == false)
      {
        outputRegister = 0xd8 | channelIndex;
        resetChannel();
        return;
      }

      bankId = getChannelLength();

      outputRegister = registers[1] & 7;
      resetChannel();
      outputBuffer[5] = 0x41;
      break;
    case 15:
      statusRegister = 0x80 | (1 << (registers[1] & 3));

      channelIndex = registers[1] & 3;
      channels[channelIndex].offset = (registers[1] >> 2) & 1;

      if (channels[channelIndex].keyOn == false)
      {
        outputRegister = 0xd8 | channelIndex;
        resetChannel();
        return;
      }
      channels[channelIndex].position = registers[2];

      if (channels[channelIndex].keyOn)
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

    commandFlag = 0;
  }

  private void resetChannel()
  {
    outputBuffer[0] = outputRegister;
    outputBuffer[1] = sampleCounter;

    outputBuffer[2] = 0;
    outputBuffer[3] = registers[2];
    outputBuffer[4] = registers[3];

    outputBuffer[5] = registers[4];
    outputBuffer[6] = registers[5];
    statusRegister = 0xd0;
    readIndex = 0;

    outputLength = 7;
    writeIndex1 = 0;

    sampleCounter = 0x00;
    outputRegister = 0;
    commandFlag = 0;
    pendingFlag = 1;
  }

  private int channelIndex;

  private void loadChannelMode()
  {
    channels[channelIndex].offset = (registers[1] >> 2) & 1;
    channels[channelIndex].position = registers[2];
  }

  private int getChannelLength()
  {
    return channels[channelIndex].position + channels[channelIndex].offset;
  }

  public final int read()
  {
    int data = 0;
    ready = false;

    if (commandFlag != 0)
    {
      switch (registers[0] & 15)
      {
      case 2:
      case 6:
        data = channels[channelIndex].buffer.getPage(bankId).read(sampleOffset + sampleIndex);
        sampleIndex++;
        if (sampleIndex == sampleLimit)
        {
          outputRegister = 0x40 | (registers[1] & 7);
          sampleCounter = 0x80;
          resetChannel();
        }
        break;
      default:
        break;
      }
      return data;
    }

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

  public final void loadSamples(int channelId, byte[] data)
  {
    channels[channelId].resetCounters();
    channels[channelId].keyOn = true;

    MemoryBanks buffer = channels[channelId].buffer;

    int position = 0;
    int count = data.length;

    for (int i1 = 0, i2 = position, i3 = count; 0 <= i1 && i1 <= data.length && 0 <= i2 && 0 <= i3; --i3, ++i1, ++i2)
    {
      if (i1 + i3 > data.length) i3 = (((data.length - i1) < 0)?0:data.length - i1);
      for (int i4 = 0; i4 < i3; i4++) buffer.write(position++, (char)(data[i1++] & 0xff));
    }
  }
}

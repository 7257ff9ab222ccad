package app.device;

public class MemoryMapper extends SoundController
{
  public MemoryMapper()
  {
    super();
  }

  private RomLayout layout = RomLayout.Custom;

  public final void setLayout(RomLayout id)
  {
    if (layout == id) return;

    layout = id;

    switch (layout)
    {
    default:
    case Custom:
      break;

    case Standard8K:
      setChannel(0, bufferA.getPage(0), null);
      setChannel(1, bufferA.getPage(0), null);
      setChannel(2, bufferA.getPage(0), null);
      setChannel(3, bufferA.getPage(0), null);
      setChannel(4, bufferB.getPage(0), bufferB.getPage(0));
      setChannel(5, bufferB.getPage(1), bufferB.getPage(1));
      setChannel(6, bufferB.getPage(2), bufferB.getPage(2));
      setChannel(7, bufferB.getPage(3), bufferB.getPage(3));
      break;
    case Standard16K:
      setChannel(0, bufferA.getPage(0), null);
      setChannel(1, bufferA.getPage(1), null);
      setChannel(2, bufferA.getPage(0), null);
      setChannel(3, bufferA.getPage(1), null);
      setChannel(4, bufferB.getPage(0), bufferB.getPage(0));
      setChannel(5, bufferB.getPage(1), bufferB.getPage(1));
      setChannel(6, bufferB.getPage(2), bufferB.getPage(2));
      setChannel(7, bufferB.getPage(3), bufferB.getPage(3));
      break;
    case Standard32K:
      setChannel(0, bufferA.getPage(0), null);
      setChannel(1, bufferA.getPage(1), null);
      setChannel(2, bufferA.getPage(2), null);
      setChannel(3, bufferA.getPage(3), null);
      setChannel(4, bufferB.getPage(0), bufferB.getPage(0));
      setChannel(5, bufferB.getPage(1), bufferB.getPage(1));
      setChannel(6, bufferB.getPage(2), bufferB.getPage(2));
      setChannel(7, bufferB.getPage(3), bufferB.getPage(3));
      break;
    case Standard40K:
      setChannel(0, bufferA.getPage(0), null);
      setChannel(1, bufferA.getPage(1), null);
      setChannel(2, bufferA.getPage(2), null);
      setChannel(3, bufferA.getPage(3), null);
      setChannel(4, bufferA.getPage(4), null);
      setChannel(5, bufferB.getPage(0), bufferB.getPage(0));
      setChannel(6, bufferB.getPage(1), bufferB.getPage(1));
      setChannel(7, bufferB.getPage(2), bufferB.getPage(2));
      break;

    case SF7000_IPL:
      bufferA.getPage(0).write(0xbe, (char)0x00);
      bufferA.getPage(0).write(0xc0, (char)0x01);

      bufferA.getPage(0).write(0x01d8, (char)0x00);
      bufferA.getPage(0).write(0x01d9, (char)0x00);
      bufferA.getPage(0).write(0x01da, (char)0x00);

      setChannel(0, bufferA.getPage(0), bufferB.getPage(0));
      setChannel(1, bufferA.getPage(0), bufferB.getPage(1));
      setChannel(2, bufferB.getPage(2), bufferB.getPage(2));
      setChannel(3, bufferB.getPage(3), bufferB.getPage(3));
      setChannel(4, bufferB.getPage(4), bufferB.getPage(4));
      setChannel(5, bufferB.getPage(5), bufferB.getPage(5));
      setChannel(6, bufferB.getPage(6), bufferB.getPage(6));
      setChannel(7, bufferB.getPage(7), bufferB.getPage(7));
      break;
    case SF7000_RAM:
      setChannel(0, bufferB.getPage(0), bufferB.getPage(0));
      setChannel(1, bufferB.getPage(1), bufferB.getPage(1));
      setChannel(2, bufferB.getPage(2), bufferB.getPage(2));
      setChannel(3, bufferB.getPage(3), bufferB.getPage(3));
      setChannel(4, bufferB.getPage(4), bufferB.getPage(4));
      setChannel(5, bufferB.getPage(5), bufferB.getPage(5));
      setChannel(6, bufferB.getPage(6), bufferB.getPage(6));
      setChannel(7, bufferB.getPage(7), bufferB.getPage(7));
      break;
    }
  }
}

package app.device;

/* The machine's clock: it runs a frame of scanlines, giving each line's cycles to the port devices,
   the processor's part and the video chip, renders the frame's sound, and keeps the processor's
   interrupt line */
final class ClockSource
{
  static final int frequency = 3579545;
  private static final int lineCount = 262;
  private static final int lineCycles = 228;
  static final int sampleRate = 22050; // AudioOutput's rate, which the Psg is configured with

  /**
   * Static, so every ClockSource shares one interrupt line. Each new instance clears it in its
   * constructor.
   */
  private static boolean interrupt = false;

  private final SlotMap bus;
  private final VideoChip video;
  private final Psg psg;
  private final AudioOutput audio;
  /**
   * 22050 * 262 * 228 = 1,317,178,800, which still fits in an int. Divided by 3579545 and
   * truncated, that is 367 samples per frame.
   */
  private final byte[] samples = new byte[sampleRate * lineCount * lineCycles / frequency];

  public ClockSource(SlotMap bus, VideoChip video, Psg psg, AudioOutput audio)
  {
    this.bus = bus;
    this.video = video;
    this.psg = psg;
    this.audio = audio;
    setInterrupt(false);
  }

  public static void setInterrupt(boolean raised)
  {
    interrupt = raised;
  }

  public static boolean getInterrupt()
  {
    return interrupt;
  }

  public final int getFrequency()
  {
    return frequency;
  }

  /**
   * The line stays raised until something calls setInterrupt(false).
   */
  public final void onResetComplete()
  {
    setInterrupt(true);
  }

  // processor runs its part of each scanline: port and memory accesses, watching the interrupt line
  public final void runFrame(Updatable processor)
  {
    // Each line hands out its cycles in this order: port devices, processor, video chip. Sound is
    // rendered once, after all 262 lines.
    for (int line = 0; line < lineCount; line++)
    {
      bus.dispatch(lineCycles);
      processor.update();
      video.onScanline(this, line);
      video.renderLine(line);
    }
    psg.render(samples, 0, samples.length);
    audio.write(samples);
  }
}

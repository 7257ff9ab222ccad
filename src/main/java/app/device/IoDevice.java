package app.device;

interface IoDevice {

  public boolean restart();

  public char read(char address);

  public void write(char address, char data);

  public boolean reset();

  public void tick(int cycles);

  // fills length signed 8-bit samples from offset; only a sound generator has any
  public default void render(byte[] buffer, int offset, int length) { }

}

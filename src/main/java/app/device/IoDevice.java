package app.device;

interface IoDevice {

  public boolean restart();

  public char read(char address);

  public void write(char address, char data);

  public boolean reset();

  public void tick(int cycles);

}

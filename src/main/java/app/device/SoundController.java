package app.device;

public class SoundController {

    /**
     * Both clocks are 65536, so each buffer is 8192 bytes, one per 8 KB window.
     */
    private static int CLOCK_A = 256 * 256;
    private static int CLOCK_B = 256 * 256;

    private static int BUFFER_A = CLOCK_A / 8;
    private static int BUFFER_B = CLOCK_B / 8;

    protected MemoryBanks bufferA;
    protected MemoryBanks bufferB;

    // Read and write pages for each of the eight 8 KB address windows
    private BankPair[] channels = null;

    public SoundController() {
        this.bufferA = new MemoryBanks(8, BUFFER_A);
        this.bufferB = new MemoryBanks(8, BUFFER_B);
        this.channels = new BankPair[8];
        int i;
        for (i = 0; i < 8; i++) {
            this.channels[i] = new BankPair();
            // Windows start unmapped; reads return 0 and writes are dropped until setChannel
            // assigns pages.
            this.channels[i].setPages(null, null);
        }
        clearBuffers();
        resetBuffers();
    }

    public final void clearBuffers() {
        bufferA.clear();
    }

    public final void resetBuffers() {
        bufferB.clear();
    }

    public final void setChannel(int channel, MemoryPage read, MemoryPage write) {
        channels[channel].setPages(read, write);
    }

    public final void writeData(byte[] input) {
        if (input == null) return;
        for (int i = 0; i < input.length; i++) {
            // Input bytes go to consecutive addresses from 0 and are sign-extended by the char
            // cast, so 0x80 becomes 0xFF80.
            this.bufferA.write((char) i, (char) input[i]);
        }
    }

    public final char readPort(char port) {
        // The top three port bits pick one of eight windows and the low 13 bits give the offset
        // inside it.
        int channel = (port >> 13) & 7;
        char address = (char) (port & 0x1FFF);
        MemoryPage readPage;
        if ((readPage = channels[channel].readPage) == null) {
            return 0;
        }
        return readPage.read(address);
    }

    public final void writePort(char port, char data) {
        int channel = (port >> 13) & 7;
        char address = (char) (port & 0x1FFF);
        MemoryPage writePage;
        if ((writePage = channels[channel].writePage) != null) {
            writePage.write(address, data);
        }
    }
}

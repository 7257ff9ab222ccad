package app.device;

/**
 * Maps a 16-bit address space through eight 8 KB windows. Each window has its own read page and
 * write page, so a window can read one page while writing another, or neither.
 */
public class BankedMemory {

    /**
     * Both memories are 65536 bytes, so each page is 8192 bytes, one per 8 KB window.
     */
    private static int ROM_SIZE = 256 * 256;
    private static int RAM_SIZE = 256 * 256;

    private static int ROM_PAGE_SIZE = ROM_SIZE / 8;
    private static int RAM_PAGE_SIZE = RAM_SIZE / 8;

    protected MemoryBanks rom;
    protected MemoryBanks ram;

    // Read and write pages for each of the eight 8 KB address windows
    private BankPair[] windows = null;

    public BankedMemory() {
        this.rom = new MemoryBanks(8, ROM_PAGE_SIZE);
        this.ram = new MemoryBanks(8, RAM_PAGE_SIZE);
        this.windows = new BankPair[8];
        int i;
        for (i = 0; i < 8; i++) {
            this.windows[i] = new BankPair();
            // Windows start unmapped; reads return 0 and writes are dropped until setWindow
            // assigns pages.
            this.windows[i].setPages(null, null);
        }
        clearRom();
        clearRam();
    }

    public final void clearRom() {
        rom.clear();
    }

    public final void clearRam() {
        ram.clear();
    }

    /**
     * The window must be 0 to 7. A null read page makes the window read 0, and a null write page
     * drops its writes.
     */
    public final void setWindow(int window, MemoryPage read, MemoryPage write) {
        windows[window].setPages(read, write);
    }

    /**
     * Only the ROM is filled, from address 0 upward. A null input is ignored.
     */
    public final void writeData(byte[] input) {
        if (input == null) return;
        for (int i = 0; i < input.length; i++) {
            // Input bytes go to consecutive addresses from 0 and are sign-extended by the char
            // cast, so 0x80 becomes 0xFF80.
            this.rom.write((char) i, (char) input[i]);
        }
    }

    public final char readMemory(char address) {
        // The top three address bits pick one of eight windows and the low 13 bits give the offset
        // inside it.
        int window = (address >> 13) & 7;
        // Example: 0xA123 gives window 5, offset 0x0123.
        char offset = (char) (address & 0x1FFF);
        MemoryPage readPage;
        if ((readPage = windows[window].readPage) == null) {
            return 0;
        }
        return readPage.read(offset);
    }

    /**
     * A write to a window without a write page is dropped without notice.
     */
    public final void writeMemory(char address, char data) {
        int window = (address >> 13) & 7;
        char offset = (char) (address & 0x1FFF);
        MemoryPage writePage;
        if ((writePage = windows[window].writePage) != null) {
            writePage.write(offset, data);
        }
    }
}

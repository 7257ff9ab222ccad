/*
 * Emulates a video display processor whose 16 KB of VRAM and eight registers are reached through
 * two ports: an odd control port and an even data port. write decodes two-byte control sequences
 * into register loads or VRAM address setups, and it derives the table base addresses from the
 * registers; read returns the status byte or streams VRAM. restart must run first, because it
 * sizes the inherited pixel buffer and allocates VRAM. renderLine and paint draw the text,
 * Graphics I, Graphics II and multicolor screens into that buffer. onScanline raises interrupts
 * and sets the frame and collision status flags for a given line.
 */
package app.device;

import java.awt.Component;
import java.awt.Graphics;

final class VideoChip extends RenderBase implements IoDevice {
    private int width = 256;
    private int height = 192;
    
    private Component component = null;
    private char[] vram = null;
    /**
     * Modulus applied to the shifted line number in renderLine, so a line shifted past it wraps
     * back to the top.
     */
    private static int frameLines = 313;
    private int patternBase = 0;
    private int nameBase = 0;
    private int colorBase = 0;
    private int spritePatternBase = 0;
    private int spriteAttrBase = 0;
    private int foreground = 0;
    private int background = 0;
    private int mode = 0;
    private char[] registers = new char[8];
    private char status = 0;
    /**
     * It is 1 while the control port waits for the first byte of a pair and 0 after that byte
     * arrives. Data-port writes are stored only while it is above 0.
     */
    private int latchPending = 0;
    private char latchedData = 0;
    private char writeAddress = 0;
    private char readAddress = 0;
    private ClockSource host;
    // per mode (0 text, 1 Graphics I, 2 Graphics II, 3 multicolor), the bits of registers 2 to 5 that
    // form a table's address; 0 where the mode does not use the table
    private static byte[][] modeMasks = {
	{ 0x0F, 0x00, 0x07, 0x00 },
	{ 0x0F, (byte) 0xFF, 0x07, 0x7F },
	{ 0x0F, (byte) 0x80, 0x04, 0x7F },
	{ 0x0F, 0x00, 0x07, 0x7F }
    };
    
    public VideoChip(Component component) {
	this.component = component;
    }
    
    @Override
    public final String toString() {
	return "Texas Instruments TMS9928A video chip emulation";
    }
    
    public final int readFixed(int n) {
	return this.vram[15762];
    }
    
    public final void tick(final int n) { }

    /**
     * Sizes the pixel buffer and allocates VRAM, which every read, write, reset and render
     * indexes, so this must run before any of them.
     */
    public final boolean restart() {
	super.setSize(this.width, this.height);
	this.vram = new char[16384];
	this.reset();
	return true;
    }
    
    public final char read(final char port) {
	char returnByte;
	
	if ((port & 0x1) == 0x1) {
	    // Reading status rearms the control latch, so the next control byte is taken as the first
	    // of a pair.
	    this.latchPending = 1;
	    returnByte = this.status;
	    // Clears the frame flag 0x80 and the collision flag 0x20 and drops the interrupt line.
	    this.status = (char) ((this.status & ~0x80) & 0xDF);
	    ClockSource.setInterrupt(false);
	} else {
	    // Streams VRAM from readAddress, which advances and wraps at 16 KB: after 0x3FFF is read,
	    // the next read comes from 0.
	    returnByte = this.vram[this.readAddress++];
	    this.readAddress &= 0x3FFF;
	}
	
	return returnByte;
    }

    public final void write(final char port, final char value) {
	if ((port & 0x1) == 0x1) {
	    // The first byte of a pair is only held. The top two bits of the second byte decide its
	    // use: 10 loads a register, 01 sets the write address and 00 sets the read address.
	    if (this.latchPending != 0) {
		this.latchedData = value;
		this.latchPending--;
	    } else {
		this.latchPending++;
		switch (value & 0xc0) {
		    case 128: {
			char latchedData = this.latchedData;
			final char register = (char) (value & 0x7);
			switch (register) {
			    case 0: {
				int mode;
				// Register 0 bits 1 to 3 become bits 0 to 2 and are combined with register 1 bits
				// 3 and 4. The result 0 selects mode 1, 1 selects mode 2, 8 selects mode 3 and 16
				// selects mode 0, and any other value keeps the current mode. For example,
				// register 0 = 0x02 gives 1, which is Graphics II.
				switch ((latchedData & 0xe) >> 1 | (this.registers[1] & 0x18)) {
				    case 0: {
					mode = 1;
					break;
				    }
				    case 1: {
					mode = 2;
					break;
				    }
				    case 8: {
					mode = 3;
					break;
				    }
				    case 16: {
					mode = 0;
					break;
				    }
				    default: {
					mode = this.mode;
					break;
				    }
				}
				this.mode &= 0x3;
				// Table bases are recomputed with the new mode's masks only when the mode changes.
				// For example, register 2 = 0x0E gives nameBase 0x0E << 10 = 0x3800.
				if (mode != this.mode) {
				    this.nameBase = (this.registers[2] & modeMasks[mode][0]) << 10;
				    this.colorBase = (this.registers[3] & modeMasks[mode][1]) << 6;
				    this.patternBase = (this.registers[4] & modeMasks[mode][2]) << 11;
				    this.spriteAttrBase = (this.registers[5] & modeMasks[mode][3]) << 7;
				    this.spritePatternBase = this.registers[6] << 11;
				    this.mode = mode;
				}
				break;
			    }
			    case 1: {
				int mode;
				// Same decode as for register 0, using the stored register 0 and the new register
				// 1 bits. For example, bit 0x10 set with register 0 bits 1 to 3 clear gives 16,
				// which is text mode.
				switch ((this.registers[0] & 0xe) >> 1 | (latchedData & 0x18)) {
				    case 0: {
					mode = 1;
					break;
				    }
				    case 1: {
					mode = 2;
					break;
				    }
				    case 8: {
					mode = 3;
					break;
				    }
				    case 16: {
					mode = 0;
					break;
				    }
				    default: {
					mode = this.mode;
					break;
				    }
				}
				this.mode &= 0x3;
				if (mode != this.mode) {
				    this.nameBase = (this.registers[2] & modeMasks[mode][0]) << 10;
				    this.colorBase = (this.registers[3] & modeMasks[mode][1]) << 6;
				    this.patternBase = (this.registers[4] & modeMasks[mode][2]) << 11;
				    this.spriteAttrBase = (this.registers[5] & modeMasks[mode][3]) << 7;
				    this.spritePatternBase = this.registers[6] << 11;
				    this.mode = mode;
				}
				break;
			    }
			    case 2: {
				// Each base is masked by the current mode's row of modeMasks. In Graphics II,
				// register 3 keeps only bit 0x80, so the color table sits at either 0 or 0x80 << 6
				// = 0x2000.
				this.nameBase = (latchedData & modeMasks[this.mode][0]) << 10;
				break;
			    }
			    case 3: {
				this.colorBase = (latchedData & modeMasks[this.mode][1]) << 6;
				break;
			    }
			    case 4: {
				// In Graphics II only bit 0x04 survives the mask, so the pattern table is at
				// either 0 or 0x04 << 11 = 0x2000.
				this.patternBase = (latchedData & modeMasks[this.mode][2]) << 11;
				break;
			    }
			    case 5: {
				this.spriteAttrBase = (latchedData & modeMasks[this.mode][3]) << 7;
				break;
			    }
			    case 6: {
				latchedData &= 0x3f;
				this.spritePatternBase = latchedData << 11;
				break;
			    }
			    case 7: {
				// The high nibble of register 7 is the text foreground and the low nibble is the
				// background. latchColors then re-points palette entry 0 at the new background.
				this.foreground = latchedData >> 4 & 0xf;
				this.background = latchedData & 0xf;
				this.latchColors();
				break;
			    }
			}
			// The register is stored only after the switch, so the cases above see the old
			// register values, apart from latchedData for the register being written.
			this.registers[register] = (char) (latchedData & 255);
			break;
		    }
		    case 64: {
			// The low byte of the write address comes from the held first byte and the top six
			// bits from this byte. For example, 0x34 followed by 0x41 gives 0x0134.
			this.writeAddress = (char) ((this.writeAddress & 0xff00) | (this.latchedData & 255));
			this.writeAddress = (char) ((this.writeAddress & 255) | ((value & 63) << 8));
			break;
		    }
		    case 0: {
			// The read address is assembled the same way, with the high byte taken from this byte.
			this.readAddress = (char) ((this.readAddress & 0xff00) | (this.latchedData & 255));
			this.readAddress = (char) ((this.readAddress & 255) | (value << 8));
			break;
		    }
		}
	    }
	} else if (this.latchPending > 0) {
	    // Data-port bytes go to VRAM at writeAddress, which wraps at 16 KB; they are dropped while
	    // a first control byte is held.
	    this.vram[this.writeAddress++] = value;
	    this.writeAddress &= 0x3FFF;
	}
    }
    
    /**
     * Zeroes the registers, addresses, colors, status and all of VRAM, and rearms the control
     * latch, leaving mode 0. VRAM must already exist, so restart has to run first.
     */
    public final boolean reset() {
	final char[] defaults = { 0, 0, 0, 0, 0, 0, 0, 0 };
	for (int i = 0; i < 8; ++i) {
	    this.registers[i] = defaults[i];
	}
	this.latchPending = 1;
	this.writeAddress = 0;
	this.readAddress = 0;
	this.status = 0;
	this.foreground = 0;
	this.background = 0;
	this.mode = 0;
	this.patternBase = 0;
	this.nameBase = 0;
	this.colorBase = 0;
	this.spritePatternBase = 0;
	this.spriteAttrBase = 0;
	for (int i = 0; i < this.vram.length; ++i) {
	    this.vram[i] = 0;
	}
	return true;
    }
    
    public final void setHost(final ClockSource host) {
	this.host = host;
    }
    
    public final void paint(final Graphics graphics) {
	final int width = this.width;
	final int[] pixels = this.pixels;
	switch (this.mode) {
	    case 0:
	    case 2: {
		// these modes are drawn line by line in renderLine
		break;
	    }
	    case 1: {
		int i = 0;
		// Bit 0x40 of register 1 enables the display. When it is clear, the whole buffer is filled
		// with the background color.
		if ((this.registers[1] & 0x40) == 0x40) {
		    // Offset that centres the 256x192 area in the buffer; it is 0 when the buffer is
		    // exactly that size.
		    int pos = (width * (this.height - 192) >> 1) + ((this.width - 256) >> 1);
		    int name = this.nameBase;
		    for (int row = 24; row != 0; --row, pos += (width << 3) - 256) {
			for (int column = 0; column < 32; ++column, ++name) {
			    int pattern = this.patternBase + (this.vram[name] << 3);
			    // One color byte serves each group of eight character codes: the high nibble
			    // colors set pattern bits and the low nibble colors clear ones. For example, code
			    // 0x41 uses the byte at colorBase + 8.
			    final char c = this.vram[this.colorBase + (this.vram[name] >> 3)];
			    final int fg = c >> 4;
			    final int bg = c & 0xF;
			    for (int k = 0; k < 8; ++k) {
				final char c2 = this.vram[pattern++];
				pixels[pos++] = (((c2 & 0x80) == 128) ? fg : bg);
				pixels[pos++] = (((c2 & 0x40) == 64) ? fg : bg);
				pixels[pos++] = (((c2 & 0x20) == 32) ? fg : bg);
				pixels[pos++] = (((c2 & 0x10) == 16) ? fg : bg);
				pixels[pos++] = (((c2 & 0x08) == 8) ? fg : bg);
				pixels[pos++] = (((c2 & 0x04) == 4) ? fg : bg);
				pixels[pos++] = (((c2 & 0x02) == 2) ? fg : bg);
				pixels[pos] = (((c2 & 0x01) == 1) ? fg : bg);
				// Steps from the last pixel of this cell row to the first pixel of the cell's next
				// row.
				pos += width - 7;
			    }
			    // After eight rows, moves back up to the cell's top line and eight pixels right,
			    // onto the next cell.
			    pos += 8 - (width << 3);
			}
		    }
		    this.drawSprites(pixels, width);
		    break;
		}
		for (int row = 0; row < this.height; ++row, i += width) {
		    for (int column = 0; column < this.width; ++column) {
			pixels[i + column] = this.background;
		    }
		}
		break;
	    }
	    case 3: {
		int i = 0;
		if ((this.registers[1] & 0x40) == 0x40) {
		    int pos = (width * (this.height - 192) >> 1) + ((this.width - 256) >> 1);
		    int name = this.nameBase;
		    for (int row = 0; row < 24; ++row, pos += (width << 3) - 256) {
			for (int column = 0; column < 32; ++column, ++name) {
			    // Each name byte picks an 8-byte block, and the row modulo 4 picks a pair of bytes
			    // within it. Each byte gives two 4x4 blocks, the left from the high nibble and the
			    // right from the low nibble. For example, row 5 uses bytes 2 and 3.
			    int colors = this.patternBase + (this.vram[name] << 3) + ((row & 0x3) << 1);
			    int left = this.vram[colors] >> 4 & 0xF;
			    int right = this.vram[colors] & 0xF;
			    for (int k = 0; k < 4; ++k) {
				pixels[pos++] = left;
				pixels[pos++] = left;
				pixels[pos++] = left;
				pixels[pos++] = left;
				pixels[pos++] = right;
				pixels[pos++] = right;
				pixels[pos++] = right;
				pixels[pos] = right;
				pos += width - 7;
			    }
			    colors++;
			    int lowerLeft = this.vram[colors] >> 4 & 0xF;
			    int lowerRight = this.vram[colors] & 0xF;
			    for (int k = 0; k < 4; ++k) {
				pixels[pos++] = lowerLeft;
				pixels[pos++] = lowerLeft;
				pixels[pos++] = lowerLeft;
				pixels[pos++] = lowerLeft;
				pixels[pos++] = lowerRight;
				pixels[pos++] = lowerRight;
				pixels[pos++] = lowerRight;
				pixels[pos] = lowerRight;
				pos += width - 7;
			    }
			    // Returns to the top line of the cell and moves right to the next cell, as in
			    // Graphics I.
			    pos += 8 - width * 8;
			}
		    }
		    this.drawSprites(pixels, width);
		    break;
		}
		for (int row = 0; row < this.height; ++row, i += width) {
		    for (int column = 0; column < this.width; ++column) {
			pixels[i + column] = this.background;
		    }
		}
		break;
	    }
	    default: {
		int i = 0;
		// Any other mode value shows only the background color.
		for (int row = 0; row < this.height; ++row, i += width) {
		    for (int column = 0; column < this.width; ++column) {
			pixels[i + column] = this.background;
		    }
		}
		break;
	    }
	}
	super.present(graphics, this.component);
    }
    
    /**
     * Draws one buffer line for text (mode 0) or Graphics II (mode 2); paint draws the other modes
     * as whole frames.
     */
    public final void renderLine(final int line) {
	switch (this.mode) {
	    case 0: {
		final int[] pixels = this.pixels;
		final int width = this.width;
		final boolean visible = (this.registers[1] & 0x40) == 0x40 && line < 192;
		final int screenLine;
		// Shifts the line down by half the spare height, wrapping at frameLines, and draws it only
		// if it lands inside the buffer.
		if ((screenLine = (line + (this.height - 192 >> 1)) % VideoChip.frameLines) < this.height) {
		    int pos = width * screenLine;
		    if (visible) {
			// Text is 40 columns of 6 pixels, 240 wide, and the rest of the width is split into
			// borders. At width 256 each border is 8 pixels.
			final int leftBorder = this.width - 240 >> 1;
			final int rightBorder = this.width - 240 - leftBorder;
			for (int i = 0; i < leftBorder; ++i) {
			    pixels[pos++] = this.background;
			}
			int name = this.nameBase + (line >> 3) * 40;
			final int pattern = this.patternBase + (line & 0x7);
			for (int j = 0; j < 40; ++j, ++name) {
			    final int patternOffset = pattern + (this.vram[name] << 3);
			    // Only the top six bits of each pattern byte are shown.
			    final char c = this.vram[patternOffset];
			    pixels[pos++] = (((c & 0x80) == 128) ? this.foreground : this.background);
			    pixels[pos++] = (((c & 0x40) == 64) ? this.foreground : this.background);
			    pixels[pos++] = (((c & 0x20) == 32) ? this.foreground : this.background);
			    pixels[pos++] = (((c & 0x10) == 16) ? this.foreground : this.background);
			    pixels[pos++] = (((c & 0x08) == 8) ? this.foreground : this.background);
			    pixels[pos++] = (((c & 0x04) == 4) ? this.foreground : this.background);
			}
			for (int k = 0; k < rightBorder; ++k) {
			    pixels[pos++] = this.background;
			}
		    } else {
			for (int l = 0; l < this.width; ++l) {
			    pixels[pos++] = this.background;
			}
		    }
		    break;
		}
		break;
	    }
	    case 2: {
		final int[] pixels = this.pixels;
		final int width = this.width;
		final boolean visible = (this.registers[1] & 0x40) == 0x40 && line < 192;
		final int screenLine;
		if ((screenLine = (line + (this.height - 192 >> 1)) % VideoChip.frameLines) < this.height) {
		    final int bank = screenLine >> 6 << 11;
		    int pos = width * screenLine;
		    if (visible) {
			final int border = this.width - 256 >> 1;
			for (int i = 0; i < border; ++i) {
			    pixels[pos++] = this.background;
			}
			int name = this.nameBase + (line >> 3 << 5);
			final int pattern = this.patternBase + bank + (line & 0x7);
			// Unlike Graphics I, every pattern line has its own color byte, at the same offset in
			// the color table.
			final int color = this.colorBase + bank + (line & 0x7);
			for (int j = 0; j < 32; ++j, ++name) {
			    final int charOffset = this.vram[name] << 3;
			    final int patternOffset = pattern + charOffset;
			    final char c3 = this.vram[color + charOffset];
			    final char c4 = this.vram[patternOffset];
			    final int fg = c3 >> 4 & 0xFF;
			    final int bg = c3 & 0xF;
			    pixels[pos++] = (((c4 & 0x80) == 128) ? fg : bg);
			    pixels[pos++] = (((c4 & 0x40) == 64) ? fg : bg);
			    pixels[pos++] = (((c4 & 0x20) == 32) ? fg : bg);
			    pixels[pos++] = (((c4 & 0x10) == 16) ? fg : bg);
			    pixels[pos++] = (((c4 & 0x08) == 8) ? fg : bg);
			    pixels[pos++] = (((c4 & 0x04) == 4) ? fg : bg);
			    pixels[pos++] = (((c4 & 0x02) == 2) ? fg : bg);
			    pixels[pos++] = (((c4 & 0x01) == 1) ? fg : bg);
			}
			for (int k = 0; k < border; ++k) {
			    pixels[pos++] = this.background;
			}
		    } else {
			for (int l = 0; l < this.width; ++l) {
			    pixels[pos++] = this.background;
			}
		    }
		}
		// Sprites are laid over the finished frame once the last visible line has been drawn.
		if (line == 191) {
		    this.drawSprites(this.pixels, this.width);
		    break;
		}
		break;
	    }
	}
    }
    
    /**
     * Counts attribute entries until one has a first byte of 208 or 32 entries are counted.
     * Entries are then drawn from the last back to the first, so lower-numbered sprites overwrite
     * higher ones where they overlap.
     */
    private void drawSprites(final int[] pixels, final int width) {
	int count = 0;
	int attr = this.spriteAttrBase;
	for (; count < 32 && this.vram[attr] != 208; count++, attr += 4) {
	}
	if ((this.registers[1] & 0x2) != 0x2) {
	    // 8x8 sprites
	    int entry = attr - 4;
	    
	    while (count != 0) {
		// Bit 0x80 of the color byte moves the sprite 32 pixels left. Sprites that then lie left
		// of 0 or past 248, or that have color 0, are skipped.
		final int x = (this.vram[entry + 3] & 0x80) == 128 ? (this.vram[entry + 1] - 32) : this.vram[entry + 1];
		int color = this.vram[entry + 3] & 0xF;
		if (x > 248 || x < 0 || color == 0) {
		    --count;
		    entry -= 4;
		    continue;
		}
		
		int pos = width * (this.height - 192 >> 1) + (this.width - 256 >> 1) + x;
		int pattern = this.spritePatternBase + (this.vram[entry + 2] << 3);
		int lines = this.vram[entry] + 1;
		
		if (lines < 192) {
		    pos += width * lines;
		    lines = ((lines > 184) ? (192 - lines) : 8);
		} else {
		    pattern += 256 - lines;
		    lines -= ((lines > 248) ? 248 : lines);
		}
		
		while (lines != 0) {
		    int bits = this.vram[pattern];
		    for (int bit = 0; bit < 8; ++bit) {
			if ((bits & 0x80) == 128) {
			    pixels[pos] = color;
			}
			bits <<= 1;
			++pos;
		    }
		    --lines;
		    ++pattern;
		    // Moves from the pixel after the sprite row back to the sprite's left edge on the next
		    // line.
		    pos += width - 8;
		}
		--count;
		entry -= 4;
	    }
	} else {
	    // 16x16 sprites
	    for (int entry = attr - 4; count != 0; --count, entry -= 4) {
		final int x = (this.vram[entry + 3] & 0x80) == 128 ? (this.vram[entry + 1] - 32) : this.vram[entry + 1];
		int color = this.vram[entry + 3] & 0xF;
		if (x > 240 || x < 0 || color == 0) {
		    continue;
		}
		
		int pos = width * (this.height - 192 >> 1) + (this.width - 256 >> 1) + x;
		// A 16x16 sprite uses a 32-byte block chosen by its name with the low two bits cleared;
		// the bytes from 16 on hold its right half.
		int pattern = this.spritePatternBase + ((this.vram[entry + 2] & 0xFC) << 3);
		int lines = this.vram[entry] + 1;
		
		if (lines < 192) {
		    pos += width * lines;
		    // Same clipping as for 8x8 sprites, with 16 rows: 176 and 240 replace 184 and 248.
		    lines = ((lines > 176) ? (192 - lines) : 16);
		} else {
		    pattern += 256 - lines;
		    lines -= ((lines > 240) ? 240 : lines);
		}
		
		while (lines != 0) {
		    int leftBits = this.vram[pattern];
		    int rightBits = this.vram[pattern + 16];
		    for (int bit = 0; bit < 8; ++bit) {
			if ((leftBits & 0x80) == 128) {
			    pixels[pos] = color;
			}
			if ((rightBits & 0x80) == 128) {
			    pixels[pos + 8] = color;
			}
			leftBits <<= 1;
			rightBits <<= 1;
			++pos;
		    }
		    --lines;
		    ++pattern;
		    pos += width - 8;
		}
	    }
	}
    }
    
    /**
     * Copies the background color's RGB into palette entry 0, or entry 1's RGB when the background
     * is 0, so pixels of color 0 show the backdrop.
     */
    private void latchColors() {
	if (this.background != 0) {
	    this.red[0] = this.red[this.background];
	    this.green[0] = this.green[this.background];
	    this.blue[0] = this.blue[this.background];
	} else {
	    this.red[0] = this.red[1];
	    this.green[0] = this.green[1];
	    this.blue[0] = this.blue[1];
	}
    }
    
    /* package-private */
    final void onScanline(ClockSource clock, int scanLine) {
	this.latchColors();
	
	if (scanLine < 192) {
	    if ((this.status & 0x40) == 0x40 && (this.registers[0] & 0x10) == 0x10) {
		ClockSource.setInterrupt(true);
	    }	    
	} else {
	    switch (scanLine) {
	    case 193:
		if ((this.registers[1] & 0x20) == 0x20) {
		    ClockSource.setInterrupt(true);
		}
		break;
		
	    case 212:
		this.status |= 0x80;
		
		// The collision search runs only while no collision is recorded. The mask then clears
		// every status bit except the frame flag.
		if ((this.status & 0x20) == 0) {
		    int spritesDrawn = 0;
		    this.status &= 0x80;
		    
		    int spriteAttrs = this.spriteAttrBase;
		    for (spritesDrawn = 0; spritesDrawn < 32 && this.vram[spriteAttrs] != 208; ++spritesDrawn, spriteAttrs += 4) { }
		    
		    if ((this.registers[1] & 0x2) == 0x2) {
			// 16x16 sprites
			for (int i = 0, ptr1 = this.spriteAttrBase; i < spritesDrawn; ++i, ptr1 += 4) {
			    // Only sprites whose color nibble is 15 are compared, and each pair is compared
			    // once.
			    if ((this.vram[ptr1 + 3] & 0xF) == 0xF) {
				for (int j = i + 1, ptr2 = ptr1 + 4; j < spritesDrawn; ++j, ptr2 += 4) {
				    if ((this.vram[ptr2 + 3] & 0xF) == 0xF) {
					// The first-byte and second-byte differences are each wrapped to 0..255, and
					// both must lie within 16 in either direction. For example, 10 and 20 give
					// 246, which is over 240, so the pair overlaps and the difference becomes 10.
					int dX = (this.vram[ptr1] - this.vram[ptr2]) & 0xFF;
					if ((dX < 16 || dX > 240)) {
					    int dY = (this.vram[ptr1 + 1] - this.vram[ptr2 + 1]) & 0xFF;
					    if ((dY < 16 || dY > 240)) {
						// overlapping, collision flag set only if opaque pixels overlap too
						int pxOffset1 = this.spritePatternBase + ((this.vram[ptr1 + 2] & 0xFC) << 3);
						int pxOffset2 = this.spritePatternBase + ((this.vram[ptr2 + 2] & 0xFC) << 3);
						
						// get starting lines and offsets of the shared pixel lines (if any)
						if (dX < 16) {
						    pxOffset2 += dX;
						} else {
						    dX = 256 - dX;
						    pxOffset1 += dX;
						}
						
						// A negative second-byte difference swaps the two sprites, so the shift
						// below is always by a non-negative amount.
						if (dY > 240) {
						    dY = 256 - dY;
						    int swap = pxOffset1;
						    pxOffset1 = pxOffset2;
						    pxOffset2 = swap;
						}
						
						// check to see if any pixels are shared between the sprites
						while (dX < 16) {
						    // sprite 1
						    int pxLines1 = ((this.vram[pxOffset1] << 8) + this.vram[pxOffset1 + 16]);
						    // sprite 2
						    int pxLines2 = ((this.vram[pxOffset2] << 8) + this.vram[pxOffset2 + 16]);
						    
						    if ((pxLines2 & (pxLines1 >> dY)) != 0) {
							break;
						    }
						    
						    ++dX;
						    ++pxOffset1;
						    ++pxOffset2;
						}
						
						// The loop ends early only on a shared set bit, which sets collision flag
						// 0x20 and stops the search.
						if (dX < 16) {
						    this.status |= 0x20;
						    return;
						}
					    }
					}
				    }
				}
			    }
			}
		    } else {
			// 8x8 sprites
			for (int i = 0, ptr1 = this.spriteAttrBase; i < spritesDrawn; ++i, ptr1 += 4) {
			    if ((this.vram[ptr1 + 3] & 0xF) == 0xF) {
				for (int j = i + 1, ptr2 = ptr1 + 4; j < spritesDrawn; ++j, ptr2 += 4) {
				    if ((this.vram[ptr2 + 3] & 0xF) == 0xF) {
					// Same test for 8x8 sprites, with a window of 8 and single-byte pattern lines.
					int dX = (this.vram[ptr1] - this.vram[ptr2]) & 0xFF;
					if ((dX < 8 || dX > 248)) {
					    int dY = (this.vram[ptr1 + 1] - this.vram[ptr2 + 1]) & 0xFF;
					    if ((dY < 8 || dY > 248)) {
						// overlapping, collision flag set only if opaque pixels overlap too
						int pxOffset1 = this.spritePatternBase + (this.vram[ptr1 + 2] << 3);
						int pxOffset2 = this.spritePatternBase + (this.vram[ptr2 + 2] << 3);
						
						// get starting lines and offsets of the shared pixel lines (if any)
						if (dX < 8) {
						    pxOffset2 += dX;
						} else {
						    dX = 256 - dX;
						    pxOffset1 += dX;
						}
						
						if (dY > 248) {
						    dY = 256 - dY;
						    int swap = pxOffset1;
						    pxOffset1 = pxOffset2;
						    pxOffset2 = swap;
						}
						
						// check to see if any pixels are shared between the sprites
						while (dX < 8) {
						    // sprite 1
						    int pxLines1 = this.vram[pxOffset1];
						    // sprite 2
						    int pxLines2 = this.vram[pxOffset2];
						    
						    if ((pxLines2 & (pxLines1 >> dY)) != 0) {
							this.status |= 0x20;
							return;
						    }
						    
						    ++dX;
						    ++pxOffset1;
						    ++pxOffset2;
						}						
					    }
					}
				    }
				}
			    }
			}
		    }
		}
		break;
		
	    case 261:
		// reached end of frame, reset status flags
		this.status &= ~0x40;
		this.status &= ~0x80;
		ClockSource.setInterrupt(false);
		break;
	    }
	}
    }
}

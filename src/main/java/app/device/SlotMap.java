/*
 * Routes 256 I/O port numbers to up to 16 devices. readMap and writeMap hold, for each port, the
 * index of the owning slot, or 0xff when no device owns it. mapRange registers a device and claims
 * a port range for it, and read and write forward each access to the owning device. dispatch
 * passes elapsed cycles to the devices in slot order, and refresh resets every registered device.
 * reset empties both the slots and the maps.
 */
package app.device;

class SlotMap extends MemoryMapper {
    private IoDevice[] slots = null;
    private char[] readMap = null;
    private char[] writeMap = null;
    
    public SlotMap() {
	super();
        this.slots = new IoDevice[16];
	this.readMap = new char[256];
	this.writeMap = new char[256];
    }

    public boolean reset() {
	for (int c = 0; c < 16; c++) {
	    this.slots[c] = null;
	}

	for (int c = 0; c < 256; c++) {
	    this.readMap[c] = 0xff;
	    this.writeMap[c] = 0xff;
	}
	
	return true;
    }

    public void dispatch(int cycles) {
	for (int c = 0; c < 16; c++) {
	    // Stops at the first empty slot, so a device stored after a gap is not ticked.
	    if (this.slots[c] == null) {
		break;
	    }
	    
	    this.slots[c].tick(cycles);
	}
    }

    public boolean refresh() {
	for (int c = 0; c < 16; c++) {
	    if (this.slots[c] == null) {
		continue;
	    }
	    
	    this.slots[c].reset();
	}

	return true;
    }

    public char read(char address) {
	char slot = 0xff;
	
	if ((slot = this.readMap[address]) != 0xff) {
	    return this.slots[slot].read(address);
	}

	return 0xff;
    }

    public void write(char address, char data) {
	char slot = 0xff;
	
	if ((slot = this.writeMap[address]) != 0xff) {
	    this.slots[slot].write(address, data);
	}
    }

    /**
     * Fails without changing anything when neither direction is chosen, when the range runs past
     * port 255, when no slot is free, or when any requested port is already mapped in a chosen
     * direction.
     */
    public boolean mapRange(char offset, char size, IoDevice dev, boolean read, boolean write) {
	char[] map = null;
	boolean found = false;
	int slot = 16;

	if ((!read && !write) || size <= 0 || offset < 0 || ((offset + size) > 256)) {
	    return false;
	}
	
	// Reuses the device's existing slot if it has one, otherwise takes the lowest empty slot.
	for (int c = 0; c < 16; c++) {
	    if (this.slots[c] == dev) {
		slot = c;
		found = true;
		break;
	    } else if (this.slots[c] == null && c < slot) {
		slot = c;
	    }
	}
	
	if (slot >= 16) {
	    return false;
	} else if (read) {
	    for (int c = offset; c < (offset + size); c++) {
		if (this.readMap[c] != 0xff) {
		    return false;
		}
	    }
	}
	
	if (write) {
	    for (int c = offset; c < (offset + size); c++) {
		if (this.writeMap[c] != 0xff) {
		    return false;
		}
	    }
	}

	// A newly added device is restarted before it receives its ports.
	if (!found) {
	    dev.restart();
	    this.slots[slot] = dev;
	}
	
	// The first pass fills the read map and the next pass fills the write map. For example, offset
	// 0x98 and size 2 with both directions set maps ports 0x98 and 0x99 to the slot in both maps.
	while (true) {
	    if (read) {
		map = this.readMap;
	    } else if (write) {
		map = this.writeMap;
	    } else {
		break;
	    }
	    
	    for (int c = offset; c < (offset + size); c++) {
		map[c] = (char) slot;
	    }

	    if (!read && write) {
		write = false;
	    }
	    
	    read = false;
	}
	
	return true;
    }
}

/*
 * Plays raw 8-bit signed mono samples at 22050 Hz through a Java Sound line that open creates
 * once. If opening fails the line stays null, and write then ignores the data and returns 0.
 */
package app.device;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public final class AudioOutput {
    private SourceDataLine line;
    
    public AudioOutput() {
	super();
    }
    
    public final void open() {
	if (this.line != null) {
	    return;
	}
	try {
	    final DataLine.Info info = new DataLine.Info(SourceDataLine.class, new AudioFormat(22050.0f, 8, 1, true, false));
	    (this.line = (SourceDataLine) AudioSystem.getLine(info)).open(new AudioFormat(22050.0f, 8, 1, true, false));
	    this.line.start();
	}
	catch (Exception ex) {
	    this.line = null;
	}
    }
    
    public final int write(final byte[] array) {
	int room = 0;
	if (this.line != null) {
	    final int length = array.length;
	    // A buffer that does not fit in the line's free space is dropped whole rather than split.
	    // The value returned is the free space left afterwards, so a caller can size its next
	    // buffer.
	    if ((room = this.line.available()) >= length) {
		this.line.write(array, 0, length);
	    }
	    room = this.line.available();
	}
	return room;
    }
}

package app.device;

/* Emulator of the programmable sound generator
   This device has three tone channels, one noise channel, and a logarithmic mixer.
*/
public final class Psg implements IoDevice {
    private int phaseStep;
    private int phaseAccum;

    // Registers
    //    0, 2, 4   Tone period of channels 1 to 3 (10 bits)
    //    1, 3, 5   Attenuation of channels 1 to 3 (4 bits)
    //    6         Noise control: bits 0-1 shift rate, bit 2 white noise
    //    7         Attenuation of the noise channel (4 bits)
    private final int[] regs;
    private       int   regSelect;                    // current register

    // Playback state for each channel
    private final int[] channelCounters; // Current position in playback cycle
    private final int[] channelDir;      // 1 for positive part of cycle, -1 for negative
    private final int[] channelDelta;    // Amplitude scale at a mid-sample transition, Integer.MIN_VALUE if none

    // Noise channel state
    private int outputMode;
    private int lfsr;

    // Clock and output rates
    private int clockRate;
    private int sampleRate;

    public Psg() {
        regs            = new int[8];
        channelCounters = new int[4];
        channelDir      = new int[4];
        channelDelta    = new int[3];
    }

    @Override
    public final boolean reset() {
        configure(clockRate, sampleRate);
        return true;
    }

    @Override
    public final boolean restart() {
        reset();
        return true;
    }

    @Override
    public final void tick(int clock) {
    }

    public final void configure(int clockRate, int sampleRate) {
        this.clockRate = clockRate;
        this.sampleRate = sampleRate;
        phaseAccum = 0;
        // Phase is fixed point with 8 fraction bits and one step per 16 input clocks, e.g. clock
        // 3579545 and rate 44100 gives 3579545*256/16/44100 = 1298, about 5.07 steps per sample. A
        // zero sample rate throws ArithmeticException.
        phaseStep = (clockRate * 256 / 16) / sampleRate;
        regSelect = 0;  // channel 1 tone
        lfsr = 0x8000;  // Reset LFSR register to reset value
        // Noise shift period in steps, 16 << rate bits; the value 128 (rate 3) means the noise
        // follows tone channel 3 instead of its own counter.
        outputMode = 16;

        regs[0] = 1;  regs[1] = 0xF;
        channelCounters[0] = 0;             channelDir[0] = 1;      channelDelta[0] = Integer.MIN_VALUE;

        regs[2] = 1;  regs[3] = 0xF;
        channelCounters[1] = 0;             channelDir[1] = 1;      channelDelta[1] = Integer.MIN_VALUE;

        regs[4] = 1;  regs[5] = 0xF;
        channelCounters[2] = 0;             channelDir[2] = 1;      channelDelta[2] = Integer.MIN_VALUE;

        regs[6] = 1;  regs[7] = 0xF;
        channelCounters[3] = 0;             channelDir[3] = 1;
    }

    @Override
    public final void write(char address, char data) {
        // Only ports 14 and 15 within each group of sixteen reach the chip; writes to the other
        // offsets are ignored.
        switch (address & 0xF) {
            case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13:
                break;
            case 14: case 15:   // 0x0E:0x0F
                // Step 1: Select or update register
                if ((data & 0x80) != 0) { // Select
                    // A latch byte carries the register number in bits 4-6 and the low four data
                    // bits, so a later data byte targets that register.
                    regSelect = (data >> 4) & 7;
                    regs[regSelect] = (regs[regSelect] & 0x3F0) | (data & 0xF);  // Four bits of PSG data
                } else { // Update
                    if ((regSelect == 0) || (regSelect == 2) || (regSelect == 4)) {
                        // A data byte on a tone register fills bits 4-9 and keeps the latched low
                        // nibble, giving a 10-bit period.
                        regs[regSelect] = (regs[regSelect] &  0xF) | ((0x3F & data) << 4); // Six bits of PSG data
                    } else {
                        regs[regSelect] = data & 0xF;  // Four bits of PSG data
                    }
                }
                // Step 2: Handle new register value
                switch (regSelect) {
                    case 0: case 2: case 4:
                        // A period of zero is stored as 1 so the counter reload in render never
                        // divides by zero.
                        if (regs[regSelect] == 0) {
                            regs[regSelect] = 1;
                        }
                        break;
                    case 0x06:
                        // Writing noise control restarts the shift register, so rewriting the same
                        // value still resets the noise pattern.
                        outputMode = 16 << (regs[6] & 3);
                        lfsr = 0x8000;  // Reset LFSR register to reset value
                        break;
                    case 1: case 3: case 5: case 7:
                        break;
                }
                break;
        }
    }
    @Override
    public final char read(char address) {
        return (char)0xFF;
    }

    private final int[] mixTerms = new int[4];

    private static final int[] AMPLITUDES = {
        // 2 dB
        0x19, 0x14, 0x10, 0x0d,
        0x0A, 0x08, 0x06, 0x05,
        0x04, 0x03, 0x03, 0x02,
        0x02, 0x01, 0x01, 0x00,
    };

    @Override
    public final void render(byte[] slot, int offset, int length) {
        for (int k = 0; k < length; ++k) {
            // Generate outputs
            for (int channel = 0; channel < 3; ++channel) {
                // If the channel is using the staircase then fix its amplitude
                if (channelDelta[channel] != Integer.MIN_VALUE) {
                    // At a transition inside the sample, delta is a signed fraction scaled by 256,
                    // so the output is a partial level rather than a full swing.
                    mixTerms[channel] = AMPLITUDES[regs[(channel << 1) + 1]] * channelDelta[channel] >> 8;
                } else {
                    mixTerms[channel] = AMPLITUDES[regs[(channel << 1) + 1]] * channelDir[channel];
                }
            }

            // Noise channel output is either zero or its full amplitude
            mixTerms[3] = AMPLITUDES[regs[7]] * (lfsr & 1) << 1;

            // Channel mixing
            int mix = mixTerms[0] + mixTerms[1] + mixTerms[2] + mixTerms[3];
            // Four channels at up to 0x19, noise doubled, can total 125, so the clamp keeps the
            // value within a signed byte.
            if (mix > 127) {
                mix = 127;
            } else if (mix < -128) {
                mix = -128;
            }
            slot[offset + k] = (byte)(mix);

            // Move the samples into and out of the staircase
            phaseAccum += phaseStep;
            // Whole steps elapsed this sample; the fraction remains in phaseAccum for the next
            // sample.
            int step = phaseAccum >> 8;
            int delta = step << 8;
            phaseAccum -= delta;

            channelCounters[0] -= step;
            channelCounters[1] -= step;
            channelCounters[2] -= step;
            if (outputMode == 128) {
                channelCounters[3] = channelCounters[2];
            } else {
                channelCounters[3] -= step;
            }

            for (int channel = 0; channel < 3; ++channel) {
                if (channelCounters[channel] <= 0) {
                    int value = regs[(channel << 1) + 0];
                    // Periods of 6 or less are held at a steady positive level rather than
                    // toggled.
                    if (value > 6) {
                        // Estimates how far into the sample the counter crossed zero, scaled by
                        // 256, so the next output can blend both halves.
                        int max = (delta - phaseAccum + (channelCounters[channel] << 9)) << 8;
                        channelDelta[channel] =  (max * channelDir[channel]) / (delta + phaseAccum);
                        channelDir[channel] = -channelDir[channel];
                    } else {
                        channelDir[channel] = 1;
                        channelDelta[channel] = Integer.MIN_VALUE;
                    }
                    // Reloads by enough whole periods to bring the counter back above zero even
                    // when several periods elapsed in one sample.
                    channelCounters[channel] += value * ((step / value) + 1);
                } else {
                    channelDelta[channel] = Integer.MIN_VALUE;
                }
            }

            if (channelCounters[3] <= 0) {
                channelDir[3] = -channelDir[3];
                if (outputMode != 128) { // Update noise shift counter
                    channelCounters[3] += outputMode * (((step / outputMode) + 1));
                }
                // The shift register advances only on the rising half, so one shift takes two
                // counter expiries.
                if (channelDir[3] == 1) {
                    // Update noise generator
                    int fb;
                    if ((regs[6] & 4) != 0) {
                        // Feedback is the XOR of bits 0 and 3: 1 only when exactly one of them is
                        // set.
                        fb = (((lfsr & 0x0009) != 0) && (((lfsr & 0x0009) ^ 0x0009) != 0)) ? 1 : 0;   // White noise
                    } else {
                        fb = lfsr & 1;                                          // Periodic noise
                    }
                    lfsr = (lfsr >> 1) | (fb << 15);
                }
            }
        }
    }
}

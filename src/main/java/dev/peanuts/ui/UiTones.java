/*
 * Defines short UI sound cues. Each constant lists note frequencies in Hz that play one after
 * another, a duration per note in milliseconds, and a peak level. pcm renders a cue as 16-bit
 * samples at RATE.
 */
package dev.peanuts.ui;

enum UiTones {
    MOVE(new float[] { 2093.0f }, 14, 0.10f),
    TAB(new float[] { 1568.0f }, 22, 0.12f),
    SELECT(new float[] { 1047.0f, 1568.0f }, 34, 0.13f),
    OPEN(new float[] { 784.0f, 1175.0f }, 40, 0.11f),
    BACK(new float[] { 1175.0f, 784.0f }, 34, 0.11f),
    HEAVY(new float[] { 659.0f, 988.0f, 1319.0f }, 36, 0.13f),
    EDGE(new float[] { 523.0f }, 18, 0.07f),
    DONE(new float[] { 1047.0f, 1319.0f, 1568.0f, 2093.0f }, 46, 0.11f),
    REJECT(new float[] { 392.0f, 311.0f }, 46, 0.12f);

    final float[] notes;
    final int ms;
    final float level;

    UiTones(float[] notes, int ms, float level) {
        this.notes = notes;
        this.ms = ms;
        this.level = level;
    }

    static final int RATE = 48000;

    short[] pcm() {
        // Samples per note; for SELECT, 34 * 48000 / 1000 = 1632, so its two notes fill 3264
        // samples.
        int len = ms * RATE / 1000;
        short[] s = new short[len * notes.length];
        for (int n = 0; n < notes.length; n++)
            for (int i = 0; i < len; i++) {
                // Short linear attack, then exponential decay over the note.
                double attack = Math.min(1.0, i / 72.0);
                // The attack ramp reaches full after 72 samples, 1.5 ms at 48 kHz. By the end of a
                // note the decay has fallen to e^-5, about 0.0067 of the peak.
                double decay = Math.exp(-5.0 * i / len);
                // The phase restarts at each note because i starts at 0 again. The peak is level *
                // 32767, about 4260 for 0.13, well inside the short range.
                s[n * len + i] = (short) (Math.sin(
                        2 * Math.PI * notes[n] * (i / (double) RATE))
                        * attack * decay * level * 32767);
            }
        return s;
    }

    /**
     * True only for MOVE and EDGE.
     */
    boolean light() {
        return this == MOVE || this == EDGE;
    }
}

/*
 * Time-stretches 16-bit stereo little-endian PCM by overlap-adding Hann-windowed input grains at a
 * fixed output hop of HS frames. Each grain's input position is chosen near its nominal place, k *
 * HS / speed, as the candidate most correlated with the continuation of the previous grain. The
 * candidates are compared on a decimated, channel-averaged copy of the input. stretch decodes the
 * bytes, places and sums grains using bestMatch and score, divides by the accumulated window
 * weight and re-encodes with 16-bit clamping. Only the window table is shared between calls.
 */
package lg30.silky;

/**
 * Pure-Java Waveform Similarity Overlap-Add time-stretching. Changes playback duration
 * WITHOUT changing pitch. Only the TSM core: no sample-rate conversion, no EQ, no
 * mid/side manipulation - just stereo in, stereo out, rate in. It repositions grains of
 * the real waveform, so the timbre/pitch of the audio is preserved.
 */
final class Wsola {
    private static final int N = 2048;      // STFT-ish frame size
    private static final int HS = N / 2;    // output hop (50% overlap)
    private static final int TOL = N / 4;   // search tolerance around the expected step
    private static final int DECIM = 4;     // decimation for the coarse similarity search
    // Precomputed periodic Hann window - satisfies COLA at 50% overlap.
    private static final float[] WIN = new float[N];

    static {
        for (int i = 0; i < N; i++) {
            // The half-sample offset makes WIN[j] + WIN[j + HS] equal exactly 1, since the two
            // cosines are negatives of each other, so fully overlapped output needs no gain
            // correction.
            WIN[i] = (float) (0.5 - 0.5 * StrictMath.cos(2 * Math.PI * (i + 0.5) / N));
        }
    }

    private Wsola() {
    }

    /**
     * Time-stretch 16-bit stereo little-endian PCM.
     *
     * @param in    16-bit stereo little-endian PCM bytes
     * @param speed length factor: output_frames = round(input_frames * speed)
     *              (2.0 => twice as long; 0.5 => half the length).
     * @return time-stretched 16-bit stereo little-endian PCM.
     */
    static byte[] stretch(byte[] in, double speed) {
        // Trailing bytes that do not complete a four-byte frame are ignored.
        int ai = in.length / 4;               // input frames
        float[] il = new float[ai], ir = new float[ai];
        for (int i = 0; i < ai; i++) {
            // The low byte is masked to unsigned, and the high byte's shift keeps its sign, so the
            // short cast yields the signed sample.
            il[i] = (short) ((in[4 * i] & 0xFF) | (in[4 * i + 1] << 8));
            ir[i] = (short) ((in[4 * i + 2] & 0xFF) | (in[4 * i + 3] << 8));
        }

        // For example, 44100 input frames at speed 1.5 give 66150 output frames; an empty input
        // gives zero.
        int ao = (int) Math.round(ai * speed);   // output frames
        // The 2N padding lets the last grain, which starts below ao, write all N samples without
        // bounds checks.
        float[] ol = new float[ao + 2 * N], or = new float[ao + 2 * N];
        float[] nf = new float[ao + 2 * N];   // window normalization

        // Channel-averaged mono, decimated, used ONLY for similarity search.
        int mCount = ai / DECIM + 1;
        float[] mono = new float[mCount];
        for (int i = 0; i < mCount; i++) {
            int s = i * DECIM;
            if (s < ai) {
                mono[i] = (il[s] + ir[s]) * 0.5f;
            }
        }

        // At speed 2.0 this is 512, so input advances half as fast as output and the result is
        // twice as long.
        double step = HS / speed;  // input-advance per output hop
        int po = 0;                          // previous analysis position (full-rate)
        int k = 0;                           // output hop counter
        int outStart = 0;
        // When ao is 0 no grain is written and the result is empty.
        while (outStart < ao) {
            int sc = (int) Math.round(k * step); // nominal analysis position for this hop
            int analysisPos;
            if (k == 0) {
                analysisPos = 0;
            } else {
                int naiveNext = po + HS;        // position if simply following in time
                int lo = Math.max(0, sc - TOL);
                // This is negative when the input is shorter than N, which forces the fallback
                // below.
                int hi = Math.min(ai - N, sc + TOL);
                if (hi < lo) {
                    // The nominal position is clamped to a valid frame index.
                    analysisPos = Math.max(0, Math.min(ai - 1, sc));
                } else {
                    // pick the candidate near the nominal position that best matches the
                    // natural continuation of the previous grain.
                    analysisPos = bestMatch(mono, naiveNext, lo, hi, ai);
                }
            }
            po = analysisPos;

            // Overlap-add one windowed grain (stereo).
            for (int j = 0; j < N; j++) {
                int srcPos = analysisPos + j;
                int oi = outStart + j;
                float w = WIN[j];
                if (srcPos < ai) {
                    ol[oi] += il[srcPos] * w;
                    or[oi] += ir[srcPos] * w;
                }
                // The weight is added even past the end of the input, so grains overrunning the
                // input fade toward zero instead of being boosted.
                nf[oi] += w;
            }
            outStart += HS;
            k++;
        }

        // Write normalized output: each sample divided by the summed window at its position.
        byte[] out = new byte[ao * 4];
        for (int i = 0; i < ao; i++) {
            // Positions with a negligible window sum are divided by 1 so that no division by zero
            // occurs.
            float nfa = nf[i] > 1e-6f ? nf[i] : 1f;
            int ls = Math.round(ol[i] / nfa);
            int rs = Math.round(or[i] / nfa);
            if (ls > Short.MAX_VALUE) {
                ls = Short.MAX_VALUE;
            } else if (ls < Short.MIN_VALUE) {
                ls = Short.MIN_VALUE;
            }
            if (rs > Short.MAX_VALUE) {
                rs = Short.MAX_VALUE;
            } else if (rs < Short.MIN_VALUE) {
                rs = Short.MIN_VALUE;
            }
            out[4 * i] = (byte) ls;
            out[4 * i + 1] = (byte) (ls >> 8);
            out[4 * i + 2] = (byte) rs;
            out[4 * i + 3] = (byte) (rs >> 8);
        }
        return out;
    }

    /**
     * Search [lo, hi] (full-rate input positions) for the candidate whose (mono, decimated)
     * window has the highest normalized cross-correlation with the reference window at tp.
     * Falls back to tp clamped into [lo, hi] when the reference window does not fit.
     */
    private static int bestMatch(float[] mono, int tp, int lo, int hi, int ai) {
        int nm = N / DECIM;
        // Converts the full-rate reference position into a decimated index.
        int refStart = tp / DECIM;
        // The reference window must lie entirely inside mono; otherwise the clamped target is
        // used.
        if (refStart + nm >= mono.length) {
            return Math.max(lo, Math.min(hi, tp));
        }
        double best = -1e30;
        int bestPos = Math.max(lo, Math.min(hi, tp));
        int step = 2;
        // Rounds up so that every candidate's c * DECIM stays at or above lo.
        int loD = (lo + DECIM - 1) / DECIM;
        int hiD = hi / DECIM;
        // coarse: every other decimated candidate.
        for (int c = loD; c <= hiD; c += step) {
            double s = score(mono, refStart, c, nm); //tp is full-rate, mono is decimated
            if (s > best) {
                best = s;
                bestPos = c * DECIM;
            }
        }
        // fine: check every decimated candidate in a small neighborhood around the best coarse hit.
        int center = bestPos / DECIM;
        // Refines over all decimated candidates within two of the coarse winner, covering the
        // skipped neighbors.
        for (int c = Math.max(loD, center - step); c <= Math.min(hiD, center + step); c++) {
            double s = score(mono, refStart, c, nm);
            if (s > best) {
                best = s;
                bestPos = c * DECIM;
            }
        }
        return Math.max(lo, Math.min(hi, bestPos));
    }

    /** Cross-correlation of the reference window with the candidate window, normalized by the candidate's energy. */
    private static double score(float[] a, int ti, int ci, int nm) {
        // A candidate window running off the end of the array scores far below any real candidate,
        // so it is never chosen over one that fits.
        if (ci + nm >= a.length) {
            return -1e30;
        }
        // Starting the energy at 1e-3 keeps a silent candidate from dividing by zero.
        double s = 0.0, ee = 1e-3;
        for (int i = 0; i < nm; i++) {
            float av = a[ci + i];
            s += (double) a[ti + i] * av;
            ee += (double) av * av;
        }
        return s / Math.sqrt(ee);
    }
}

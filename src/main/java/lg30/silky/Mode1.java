/*
 * Builds a raw 2352-byte Mode 1 sector in place from 2048 data bytes: sync pattern, BCD address,
 * data, a 32-bit checksum, eight zero bytes, then two parity blocks. Lookup tables are filled once
 * at class load and shared by every call.
 */
package lg30.silky;

/**
 * Encodage Mode 1 d'un secteur CD brut de 2352 octets : synchronisation et en-tête
 * (adresse BCD), 2048 octets de données, code EDC 32 bits et codes de correction
 * d'erreurs Reed-Solomon (P et Q).
 */
final class Mode1 {
    private static final int[] ECC_F = new int[256];
    private static final int[] ECC_B = new int[256];
    private static final int[] EDC = new int[256];
    static {
        for (int i = 0; i < 256; i++) {
            // ECC_F[i] is i shifted left once, reduced with 0x11D when bit 7 was set; ECC_B maps
            // ECC_F[i]^i back to i.
            int j = (i << 1) ^ ((i & 0x80) != 0 ? 0x11D : 0);
            ECC_F[i] = j & 0xFF;
            ECC_B[j ^ i] = i;
            int e = i;
            for (int k = 0; k < 8; k++) e = (e >>> 1) ^ ((e & 1) != 0 ? 0xD8018001 : 0);
            EDC[i] = e;
        }
    }

    private Mode1() {}

    /**
     * Packs two decimal digits into one byte, e.g. 59 becomes 0x59.
     */
    private static int bcd(int v) { return (v / 10) << 4 | (v % 10); }

    /**
     * Construit un secteur brut depuis 2048 octets de données utilisateur.
     * {@code out} doit faire 2352 octets ; {@code dataOffset} indique où lire les 2048 octets.
     */
    static void encode(byte[] data, int dataOffset, int sectorIndex, byte[] out) {
        out[0] = 0;
        for (int i = 1; i <= 10; i++) out[i] = (byte) 0xFF;
        out[11] = 0;
        // Example: sector 0 gives address 150, header bytes 00 02 00.
        int a = sectorIndex + 150; // adresse disque = index secteur + 00:02:00
        out[12] = (byte) bcd(a / 4500);
        out[13] = (byte) bcd((a / 75) % 60);
        out[14] = (byte) bcd(a % 75);
        out[15] = 1; // mode 1
        System.arraycopy(data, dataOffset, out, 16, 2048);
        int e = 0;
        // Table-driven checksum over bytes 0..2063, stored low byte first.
        for (int i = 0; i < 2064; i++) e = (e >>> 8) ^ EDC[(e ^ out[i]) & 0xFF];
        out[2064] = (byte) e; out[2065] = (byte) (e >>> 8); out[2066] = (byte) (e >>> 16); out[2067] = (byte) (e >>> 24);
        for (int i = 2068; i < 2076; i++) out[i] = 0;
        // P covers bytes 12..2075 and writes 2076..2247, inside the Q range 12..2247, so P must
        // come first.
        eccBlock(out, 86, 24, 2, 86, 2076); // P : 86 x 24
        eccBlock(out, 52, 43, 86, 88, 2248); // Q : 52 x 43
    }

    private static void eccBlock(byte[] s, int mj, int mi, int major, int minor, int base) {
        int size = mj * mi;
        for (int i = 0; i < mj; i++) {
            // Positions are relative to byte 12; each column steps by minor, wrapping at mj*mi,
            // and its two parity bytes go at base+i and base+i+mj.
            int r = (i >> 1) * major + (i & 1), a = 0, b = 0;
            for (int k = 0; k < mi; k++) {
                int v = s[12 + r] & 0xFF;
                r += minor; if (r >= size) r -= size;
                int t = a ^ v; b ^= v; a = ECC_F[t];
            }
            int v = ECC_B[ECC_F[a] ^ b];
            s[base + i] = (byte) v;
            s[base + i + mj] = (byte) (v ^ b);
        }
    }
}

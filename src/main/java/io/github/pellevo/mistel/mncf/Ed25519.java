/*
 * Verifies Ed25519 signatures using BigInteger arithmetic modulo P on points held in extended
 * projective coordinates (X, Y, Z, T). verify decodes the public key and the signature's R point
 * through decompress and recoverX, and reads S. It hashes R, the key and the message with SHA-512,
 * reduced mod L. It then checks that [S]BASE equals R + [h]A, using mul, add and the
 * cross-multiplied comparison in equal. BASE is computed once in the static initializer from y =
 * 4/5.
 */
package io.github.pellevo.mistel.mncf;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Pure-Java Ed25519 signature verification. */
final class Ed25519 {

    /**
     * The field prime 2^255 - 19; every coordinate is reduced modulo it.
     */
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger TWO = BigInteger.valueOf(2);
    /**
     * The prime order of the base point's subgroup; both the hash and S must lie below it.
     */
    private static final BigInteger L =
            BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
    /**
     * The curve constant d = -121665/121666 mod P in -x^2 + y^2 = 1 + d*x^2*y^2.
     */
    private static final BigInteger D = BigInteger.valueOf(-121665)
            .multiply(inv(BigInteger.valueOf(121666))).mod(P);
    /**
     * 2^((P-1)/4) squares to -1 mod P; recoverX multiplies by it when the first candidate root is
     * wrong.
     */
    private static final BigInteger SQRT_M1 = TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
    /**
     * The identity point (0, 1) with Z = 1 and T = 0; mul starts from it.
     */
    private static final BigInteger[] NEUTRAL =
            {BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO};

    /** Projective extended coordinates (X, Y, Z, T). */
    private static final BigInteger[] BASE;

    static {
        BigInteger y = BigInteger.valueOf(4).multiply(inv(BigInteger.valueOf(5))).mod(P);
        BigInteger x = recoverX(y, 0);
        BASE = new BigInteger[] {x, y, BigInteger.ONE, x.multiply(y).mod(P)};
    }

    private Ed25519() {
    }

    /**
     * Inverse by Fermat's little theorem, x^(P-2) mod P; an input of zero yields zero instead of
     * failing.
     */
    private static BigInteger inv(BigInteger x) {
        return x.modPow(P.subtract(TWO), P);
    }

    /**
     * A unified addition formula for a = -1 that also works when p and q are the same point, which
     * is why mul uses it for doubling. It builds new arrays and never changes its inputs, so the
     * shared NEUTRAL stays intact.
     */
    private static BigInteger[] add(BigInteger[] p, BigInteger[] q) {
        BigInteger x1 = p[0];
        BigInteger y1 = p[1];
        BigInteger z1 = p[2];
        BigInteger t1 = p[3];
        BigInteger x2 = q[0];
        BigInteger y2 = q[1];
        BigInteger z2 = q[2];
        BigInteger t2 = q[3];
        BigInteger a = y1.subtract(x1).multiply(y2.subtract(x2)).mod(P);
        BigInteger b = y1.add(x1).multiply(y2.add(x2)).mod(P);
        BigInteger c = TWO.multiply(t1).multiply(t2).multiply(D).mod(P);
        BigInteger d = TWO.multiply(z1).multiply(z2).mod(P);
        BigInteger e = b.subtract(a);
        BigInteger f = d.subtract(c);
        BigInteger g = d.add(c);
        BigInteger h = b.add(a);
        return new BigInteger[] {
            e.multiply(f).mod(P), g.multiply(h).mod(P), f.multiply(g).mod(P), e.multiply(h).mod(P)
        };
    }

    /**
     * Double-and-add from the least significant bit. For s = 5 (binary 101), result collects point
     * + 4*point. For s = 0 the loop never runs and NEUTRAL comes back.
     */
    private static BigInteger[] mul(BigInteger s, BigInteger[] point) {
        BigInteger[] result = NEUTRAL;
        for (int bit = 0; bit < s.bitLength(); bit++) {
            if (s.testBit(bit)) {
                result = add(result, point);
            }
            point = add(point, point);
        }
        return result;
    }

    /**
     * Compares X/Z and Y/Z by cross-multiplying, so one point held with different Z values still
     * compares equal without an inversion.
     */
    private static boolean equal(BigInteger[] p, BigInteger[] q) {
        return p[0].multiply(q[2]).subtract(q[0].multiply(p[2])).mod(P).signum() == 0
                && p[1].multiply(q[2]).subtract(q[1].multiply(p[2])).mod(P).signum() == 0;
    }

    /**
     * Solves x^2 = (y^2 - 1)/(d*y^2 + 1). The candidate root is the (P+3)/8 power, which fits
     * because P is 5 mod 8. It returns null when y >= P, when no square root exists, or when x = 0
     * comes with an odd sign.
     */
    private static BigInteger recoverX(BigInteger y, int xSign) {
        if (y.compareTo(P) >= 0) {
            return null;
        }
        BigInteger y2 = y.multiply(y);
        BigInteger xx = y2.subtract(BigInteger.ONE).multiply(inv(D.multiply(y2).add(BigInteger.ONE))).mod(P);
        if (xx.signum() == 0) {
            return xSign == 0 ? BigInteger.ZERO : null;
        }
        BigInteger x = xx.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (x.multiply(x).subtract(xx).mod(P).signum() != 0) {
            x = x.multiply(SQRT_M1).mod(P);
        }
        if (x.multiply(x).subtract(xx).mod(P).signum() != 0) {
            return null;
        }
        // P is odd, so P - x flips the low bit and makes the root's parity match xSign.
        if ((x.testBit(0) ? 1 : 0) != xSign) {
            x = P.subtract(x);
        }
        return x;
    }

    /** Bytes to a non-negative number; they arrive least significant first. */
    private static BigInteger littleEndian(byte[] bytes, int offset, int count) {
        // BigInteger reads big-endian, so the bytes are reversed first. For example, bytes 01 02
        // become 0x0201 = 513.
        byte[] reversed = new byte[count];
        for (int i = 0; i < count; i++) {
            reversed[i] = bytes[offset + count - 1 - i];
        }
        return new BigInteger(1, reversed);
    }

    private static BigInteger[] decompress(byte[] data, int offset) {
        BigInteger value = littleEndian(data, offset, 32);
        // The top bit of the 32-byte encoding carries the parity of x; the remaining 255 bits are
        // y.
        int xSign = value.testBit(255) ? 1 : 0;
        BigInteger y = value.clearBit(255);
        BigInteger x = recoverX(y, xSign);
        if (x == null) {
            return null;
        }
        return new BigInteger[] {x, y, BigInteger.ONE, x.multiply(y).mod(P)};
    }

    private static BigInteger hashInt(byte[]... parts) {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-512 is not available", e);
        }
        for (byte[] part : parts) {
            sha.update(part);
        }
        byte[] digest = sha.digest();
        return littleEndian(digest, 0, digest.length).mod(L);
    }

    /** Whether the signature verifies for the public key and message. */
    static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        // Wrong lengths are rejected before any decoding.
        if (publicKey.length != 32 || signature.length != 64) {
            return false;
        }
        BigInteger[] a = decompress(publicKey, 0);
        BigInteger[] r = decompress(signature, 0);
        if (a == null || r == null) {
            return false;
        }
        BigInteger s = littleEndian(signature, 32, 32);
        // Requiring S < L leaves only one valid S for each signature.
        if (s.compareTo(L) >= 0) {
            return false;
        }
        // The hash covers R exactly as it was sent, which is the first 32 signature bytes.
        byte[] rBytes = new byte[32];
        System.arraycopy(signature, 0, rBytes, 0, 32);
        BigInteger h = hashInt(rBytes, publicKey, message);
        BigInteger[] check = mul(s, BASE);
        BigInteger[] rhs = add(r, mul(h, a));
        return equal(check, rhs);
    }
}

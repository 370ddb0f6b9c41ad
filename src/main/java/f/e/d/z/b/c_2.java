package f.e.d.z.b;

import f.e.d.ChecksumException;
import f.e.d.DecodeHintType;
import f.e.d.FormatException;
import f.e.d.x.BitMatrix;
import f.e.d.x.DecoderResult;
import f.e.d.x.n.GenericGF;
import f.e.d.x.n.ReedSolomonDecoder;
import f.e.d.x.n.ReedSolomonException;

import java.util.Map;

/**
 * The main class which implements MaxiCode decoding -- as opposed to locating and extracting
 * the MaxiCode from an image.
 */
public final class c_2 {

  private final ReedSolomonDecoder reedSolomon;

  public c_2() {
    this.reedSolomon = new ReedSolomonDecoder(GenericGF.h);
  }

  private void correctErrors(byte[] codewordBytes,
                             int start,
                             int dataCodewords,
                             int ecCodewords,
                             int mode) throws ChecksumException {
    int codewords = dataCodewords + ecCodewords;

    // in EEC mode mask odd/even bytes
    int divisor = mode == 0 ? 1 : 2;
    // First read into an array of ints
    int[] codewordsInts = new int[codewords / divisor];
    for (int i = 0; i < codewords; i++) {
      // Mode 1 keeps even positions and mode 2 odd ones.
      if (mode == 0 || (i % 2) == (mode - 1)) {
        codewordsInts[i / divisor] = codewordBytes[i + start] & 0xFF;
      }
    }
    try {
      reedSolomon.a(codewordsInts, ecCodewords / divisor);
    } catch (ReedSolomonException ignored) {
      throw ChecksumException.a();
    }
    // Copy back into array of bytes -- only need to worry about the bytes that were data
    // We don't care about errors in the error-correction codeword bytes
    for (int i = 0; i < dataCodewords; i++) {
      if (mode == 0 || (i % 2) == (mode - 1)) {
        codewordBytes[i + start] = (byte) codewordsInts[i / divisor];
      }
    }
  }

  public DecoderResult decode(BitMatrix bits, Map<DecodeHintType,?> hints) throws ChecksumException, FormatException {
    byte[] codewords = new a_2(bits).a();
    // The first 20 codewords (10 data, 10 correction) are corrected before the mode is read from
    // the low 4 bits of codeword 0.
    correctErrors(codewords, 0, 10, 10, 0);
    int mode = codewords[0] & 0x0F;
    byte[] datawords;
    switch (mode) {
      case 2:
      case 3:
      case 4:
        // Both interleaved halves are corrected in place, in the same array.
        correctErrors(codewords, 20, 84, 40, 1);
        correctErrors(codewords, 20, 84, 40, 2);
        datawords = new byte[94];
        break;
      case 5:
        correctErrors(codewords, 20, 68, 56, 1);
        correctErrors(codewords, 20, 68, 56, 2);
        datawords = new byte[78];
        break;
      default:
        throw FormatException.a();
    }
    // Result is the 10 primary data codewords then the secondary data, skipping primary correction
    // at 10-19; 94 = 10 + 84.
    System.arraycopy(codewords, 0, datawords, 0, 10);
    System.arraycopy(codewords, 20, datawords, 10, datawords.length - 10);
    return b_2.a(datawords, mode);
  }
}

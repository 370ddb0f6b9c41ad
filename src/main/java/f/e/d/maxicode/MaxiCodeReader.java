package f.e.d.maxicode;

import f.e.d.BarcodeFormat;
import f.e.d.BinaryBitmap;
import f.e.d.ChecksumException;
import f.e.d.DecodeHintType;
import f.e.d.FormatException;
import f.e.d.NotFoundException;
import f.e.d.Reader;
import f.e.d.Result;
import f.e.d.ResultMetadataType;
import f.e.d.ResultPoint;
import f.e.d.x.BitMatrix;
import f.e.d.x.DecoderResult;
import f.e.d.maxicode.decoder.c_2;

import java.util.Map;

/**
 * This implementation can detect and decode a MaxiCode in an image.
 */
public final class MaxiCodeReader implements Reader {

  /**
   * Shared empty array; pure-image decoding reports no result points.
   */
  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  private final c_2 decoder = new c_2();

  /**
   * Only pure images are supported, so the PURE_BARCODE hint is required.
   *
   * @throws NotFoundException if the hint is missing or no code is found
   * @throws FormatException if a MaxiCode cannot be decoded
   * @throws ChecksumException if error correction fails
   */
  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints)
      throws NotFoundException, ChecksumException, FormatException {
    // Without the hint there is no fallback detector, so a null map is rejected as well.
    if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      throw NotFoundException.a();
    }
    BitMatrix bits = sampleGrid(image.a());
    DecoderResult decoderResult = decoder.decode(bits, hints);
    Result result = new Result(decoderResult.h(),
                               decoderResult.e(),
                               NO_POINTS,
                               BarcodeFormat.MAXICODE);
    String ecLevel = decoderResult.b();
    if (ecLevel != null) {
      result.h(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public void reset() {
    // do nothing
  }

  /**
   * This method detects a code in a "pure" image -- that is, pure monochrome image
   * which contains only an unrotated, unskewed, image of a code, with some white border
   * around it.
   */
  private static BitMatrix sampleGrid(BitMatrix image) throws NotFoundException {
    int[] enclosingRectangle = image.j();
    // A null rectangle means no code region was found.
    if (enclosingRectangle == null) {
      throw NotFoundException.a();
    }
    int left = enclosingRectangle[0];
    int top = enclosingRectangle[1];
    int width = enclosingRectangle[2];
    int height = enclosingRectangle[3];

    // Now just read off the bits
    BitMatrix bits = new BitMatrix(30, 33);
    for (int y = 0; y < 33; y++) {
      // Samples the middle of each of 33 rows, e.g. height 330, y = 0: (0 + 165) / 33 = 5.
      int iy = top + (y * height + height / 2) / 33;
      for (int x = 0; x < 30; x++) {
        // odd rows are shifted by half a module
        int ix = left + (x * width + width / 2 + (y & 0x01) * width / 2) / 30;
        if (image.g(ix, iy)) {
          bits.p(x, y);
        }
      }
    }
    return bits;
  }

}

/*
 * Checks the text and capture helpers that NativeApplication offers the engine, with a running
 * activity. Text measurement and font metrics are checked for an asset font and for the default
 * one. RGBA text bitmaps are checked for alignment, colour, stroke and bold, and screen captures
 * are checked both as a direct result and through numbered engine callbacks. The helpers at the
 * end scan the alpha byte of each pixel to find the inked columns, the total ink and the first
 * pixel with a given alpha.
 */
package com.elredor.core.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.View;
import com.elredor.core.util.Dimension2D;
import com.elredor.core.util.ImageBytes;
import com.elredor.engine.Engine;
import com.elredor.engine.Launcher;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextImageTest {
  private static final String MONO = "fonts/DejaVuSansMono.ttf";
  private ActivityController<NativeApplicationActivity> controller;

  @Before
  public void start() throws InterruptedException {
    Engine.clear();
    controller = Launcher.start();
  }

  @After
  public void finish() {
    controller.pause().stop().destroy();
  }

  @Test
  public void engineMeasuresTextInAnAssetFontOrTheDefaultOne() {
    Dimension2D mono = NativeApplication.measureText("Hello", MONO, 20, Typeface.NORMAL);
    float[] metrics = NativeApplication.getFontMetrics(MONO, 20, Typeface.NORMAL);
    // The font is monospaced, so width grows with length: 11 characters measure 11/5 of the
    // five-character width.
    assertEquals(mono.width / 5 * 11, NativeApplication.measureText("Hello world", MONO, 20, 0).width, 0.01f);
    // Doubling the size from 20 to 40 doubles the width, within half a pixel for rounding.
    assertEquals(2 * mono.width, NativeApplication.measureText("Hello", MONO, 40, 0).width, 0.5f);
    // The measured height equals metrics[2] minus metrics[1]; the next check requires the first
    // two values to be below zero and the last two above it, in rising order.
    assertEquals(metrics[2] - metrics[1], mono.height, 0.01f);
    assertTrue(metrics[0] <= metrics[1] && metrics[1] < 0 && metrics[2] > 0 && metrics[3] >= metrics[2]);

    // An empty font path selects the default font, which is narrower than the monospaced one for
    // this text.
    Dimension2D sans = NativeApplication.measureText("Hello", "", 20, Typeface.NORMAL);
    assertTrue(sans.width < mono.width);
    // A missing font gives the default one.
    assertEquals(sans.width, NativeApplication.measureText("Hello", "fonts/none.ttf", 20, 0).width, 0);
    assertArrayEquals(NativeApplication.getFontMetrics(null, 20, Typeface.NORMAL),
        NativeApplication.getFontMetrics("fonts/none.ttf", 20, Typeface.NORMAL), 0);
  }

  @Test
  public void engineGetsTextAsRgbaPixelsPlacedByAlignmentAndStroke() {
    // As used here, the fifth argument 0, 1 or 2 places the text left, centre or right in a 100 by
    // 30 image, a nonzero eighth argument draws an outline, and the last four are colour parts
    // from 0 to 1, so 1, 0, 0, 1 gives opaque red.
    ImageBytes left = NativeApplication.createTextBitmap("Hi", MONO, 20, 0, 0, 100, 30, 0, 1, 0, 0, 1);
    ImageBytes centre = NativeApplication.createTextBitmap("Hi", MONO, 20, 0, 1, 100, 30, 0, 1, 0, 0, 1);
    ImageBytes right = NativeApplication.createTextBitmap("Hi", "", 26, 0, 2, 100, 30, 0, 0, 0.5f, 1, 0.5f);
    // The image has four bytes per pixel, row after row, with no padding: 100 × 30 × 4 = 12000.
    assertEquals(100 * 30 * 4, left.bytes.length);
    int[] l = columns(left), c = columns(centre), r = columns(right);
    assertTrue(l[0] <= 2 && l[1] < 30);
    // Centred text has its first and last inked columns placed symmetrically about the middle, so
    // the two sum to about the width, within two pixels.
    assertEquals(100, c[0] + c[1], 2);
    assertTrue(r[0] > 70 && r[1] >= 97);
    int solid = indexOfAlpha(left, 255);
    // The first fully opaque pixel of the red text has colour bytes 255, 0, 0 in R, G, B order,
    // ahead of its alpha byte.
    assertArrayEquals(new byte[] {(byte) 255, 0, 0}, new byte[] {left.bytes[solid], left.bytes[solid + 1], left.bytes[solid + 2]});
    // A colour alpha of 0.5 keeps every pixel below 255 and yields some pixels of exactly 127.
    assertEquals(-1, indexOfAlpha(right, 255));
    assertTrue(indexOfAlpha(right, 127) >= 0);
    ImageBytes bold = NativeApplication.createTextBitmap("Hi", MONO, 20, Typeface.BOLD, 0, 100, 30, 0, 1, 0, 0, 1);
    // Bold must add more than a fifth to the ink, which is the summed alpha, of the normal weight.
    assertTrue(ink(bold) > ink(left) * 1.2);

    // U+25A0, a filled square: an outline leaves its middle empty.
    ImageBytes filled = NativeApplication.createTextBitmap("\u25a0", MONO, 40, 0, 0, 30, 50, 0, 0, 1, 0, 1);
    ImageBytes outline = NativeApplication.createTextBitmap("\u25a0", MONO, 40, 0, 0, 30, 50, 3, 0, 1, 0, 1);
    int[] box = columns(outline);
    // This is the offset of the alpha byte two thirds of the way down and halfway between the
    // outline's inked columns. With height 50, width 30 and columns 5 and 24, for example, it is
    // (33 × 30 + 14) × 4 + 3 = 4019.
    int middle = ((filled.height * 2 / 3) * filled.width + (box[0] + box[1]) / 2) * 4 + 3;
    // Bytes are signed, so full alpha 255 reads as -1.
    assertEquals(-1, filled.bytes[middle]);
    assertEquals(0, outline.bytes[middle]);
  }

  @Test
  public void screenIsCapturedForTheEngineSyncAndAsync() throws InterruptedException {
    View screen = controller.get().getWindow().getDecorView();
    ImageBytes image = NativeApplication.captureScreen();
    assertEquals(screen.getWidth(), image.width);
    assertEquals(screen.getHeight(), image.height);
    assertEquals(image.width * image.height * 4, image.bytes.length);
    // A positive ink total shows that the capture holds some pixels that are not transparent.
    assertTrue(ink(image) > 0);

    // Two captures are requested back to back; waiting for the second callback and then checking
    // both shows they arrive in request order, each with its own id.
    NativeApplication.captureScreenAsync(7);
    NativeApplication.captureScreenAsync(8);
    String call = "NativeApplication.nativeScreenCaptureCallback(" + image.width + "x" + image.height;
    Launcher.await(call + ", 8)", 5000);
    assertEquals(List.of(call + ", 7)", call + ", 8)"), Engine.calls("NativeApplication.nativeScreenCaptureCallback"));
  }

  /** The first and last columns of the image with any visible pixel. */
  private static int[] columns(ImageBytes image) {
    // Starting at the width and at -1 means an image with no visible pixel returns {width, -1}; i
    // / 4 is the pixel index, and modulo the width it gives the column.
    int first = image.width;
    int last = -1;
    for (int i = 3; i < image.bytes.length; i += 4) {
      if (image.bytes[i] != 0) {
        first = Math.min(first, i / 4 % image.width);
        last = Math.max(last, i / 4 % image.width);
      }
    }
    return new int[] {first, last};
  }

  /**
   * Sums the alpha bytes, masked with 255 so they count as 0 to 255 rather than as negative
   * numbers.
   */
  private static int ink(ImageBytes image) {
    int sum = 0;
    for (int i = 3; i < image.bytes.length; i += 4) {
      sum += image.bytes[i] & 255;
    }
    return sum;
  }

  /**
   * Returns the byte offset of the first pixel with exactly this alpha, or -1 when no pixel has
   * it.
   */
  private static int indexOfAlpha(ImageBytes image, int alpha) {
    for (int i = 0; i < image.bytes.length; i += 4) {
      if ((image.bytes[i + 3] & 255) == alpha) {
        return i;
      }
    }
    return -1;
  }
}

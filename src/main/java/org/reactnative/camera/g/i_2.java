/*
 * Runs ML Kit text recognition on one camera frame off the UI thread and turns the result into
 * nested React Native maps. The constructor stores the raw image and works out scale factors and
 * padding offsets. doInBackground blocks on the recognizer's task and returns its text blocks.
 * onPostExecute then closes the recognizer and serializes each block, with its lines and elements,
 * into maps whose bounds are scaled to view units. It mirrors those bounds when frame.a() equals
 * the front-facing constant, then calls callback.f with the array (when there is one) and
 * callback.a.
 */
package org.reactnative.camera.g;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.m0;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptions;

import java.util.List;
import java.util.concurrent.ExecutionException;

import lib.vision.frame.Frame;
import lib.vision.frame.FrameFactory;

public class i_2 extends AsyncTask<Void, Void, List<Text.TextBlock>> {

  private byte[] imageData;
  private int imageWidth;
  private int imageHeight;
  private int rotation;
  /**
   * Built from the image size, rotation and facing; its d() and b() feed the scale factors and its
   * a() decides mirroring.
   */
  private org.reactnative.camera.h.a_2 frame;

  private m0 uiManager;
  private j_2 callback;
  private TextRecognizer recognizer;
  /**
   * Factors that multiply image-pixel coordinates into view coordinates; set once in the
   * constructor.
   */
  private double scaleX;
  private double scaleY;

  /**
   * View padding; toBounds applies half of it, integer-divided, so a padding of 5 moves a
   * coordinate by 2.
   */
  private int offsetX;
  private int offsetY;

  public i_2(
    j_2 callback,
    m0 uiManager,
    byte[] imageData,
    int imageWidth,
    int imageHeight,
    int rotation,
    float density,
    int facing,
    int viewWidth,
    int viewHeight,
    int viewPaddingX,
    int viewPaddingY
  ) {
    this.callback = callback;
    this.uiManager = uiManager;

    this.imageData = imageData;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.rotation = rotation;

    this.frame = new org.reactnative.camera.h.a_2(imageWidth, imageHeight, rotation, facing);

    // Example: viewWidth 1080, frame.d() 480 and density 2.25 give 1080 / 1080 = 1.0.
    this.scaleX = (double) (viewWidth) / (frame.d() * density);
    this.scaleY = (double) (viewHeight) / (frame.b() * density);

    this.offsetX = viewPaddingX;
    this.offsetY = viewPaddingY;
  }

  /**
   * Rewrites the origin of this map's bounds and then recurses into every component, so a block's
   * lines and their elements are all mirrored too. Recursion stops at elements, whose components
   * array is empty.
   */
  private WritableMap mirrorMap(WritableMap textBlock) {
    ReadableMap oldOrigin = textBlock.getMap("bounds");
    WritableMap mirroredOrigin = org.reactnative.facedetector.a_2.c(oldOrigin.getMap("origin"), this.frame.d(), this.scaleX);

    double width = oldOrigin.getMap("size").getDouble("width");
    // The origin from the first helper is passed to the second helper with the box's negated
    // width.
    mirroredOrigin = org.reactnative.facedetector.a_2.d(mirroredOrigin, -width);

    WritableMap mirroredBounds = Arguments.createMap();
    mirroredBounds.merge(oldOrigin);
    mirroredBounds.putMap("origin", mirroredOrigin);

    textBlock.putMap("bounds", mirroredBounds);

    // modify nested textBlocks - Android returns textBlock -> line -> words/all elements array
    ReadableArray oldComponents = textBlock.getArray("components");
    WritableArray newComponents = Arguments.createArray();
    for (int i = 0; i < oldComponents.size(); i++) {
      WritableMap component = Arguments.createMap();
      // getMap yields a read-only map, so each component is copied into a writable one. mirrorMap
      // changes that copy in place, which is why its return value can be ignored here.
      component.merge(oldComponents.getMap(i));

      mirrorMap(component);
      newComponents.pushMap(component);
    }

    textBlock.putArray("components", newComponents);
    return textBlock;
  }

  /**
   * Nudges the top-left corner toward the image centre by half the padding, then scales position
   * and size into view units. Width and height get no padding shift.
   */
  private WritableMap toBounds(Rect rect) {
    int x = rect.left;
    int y = rect.top;
    int width = rect.width();
    int height = rect.height();

    // Example: imageWidth 480 and offsetX 20 move x 100 to 110 and x 300 to 290. x exactly 240
    // stays put.
    if (x < (imageWidth / 2)) {
      x+= (offsetX / 2);
    } else if (x > imageWidth / 2) {
      x-= (offsetX / 2);
    }

    // Same rule on the vertical axis, using imageHeight and offsetY.
    if (y < (imageHeight / 2)) {
      y+=(offsetY / 2);
    } else if (y > imageHeight / 2) {
      y-= (offsetY / 2);
    }

    WritableMap topLeft = Arguments.createMap();
    topLeft.putDouble("x", x * scaleX);
    topLeft.putDouble("y", y * scaleY);

    WritableMap size = Arguments.createMap();
    size.putDouble("width", width * scaleX);
    size.putDouble("height", height * scaleY);

    WritableMap bounds = Arguments.createMap();
    bounds.putMap("origin", topLeft);
    bounds.putMap("size", size);
    return bounds;
  }

  /**
   * Leaf level of the block, line, element tree; the type string tells JavaScript which level a
   * map is.
   */
  private WritableMap elementToMap(Text.Element element) {
    WritableMap elementMap = Arguments.createMap();

    // elements have no nested textBlocks
    WritableArray emptyComponents = Arguments.createArray();
    elementMap.putArray("components", emptyComponents);

    // bounds
    Rect boundingBox = element.getBoundingBox();

    elementMap.putString("value", element.getText());
    elementMap.putMap("bounds", toBounds(boundingBox));
    elementMap.putString("type", "element");

    return elementMap;
  }

  /**
   * Middle level: holds one map per element under "components".
   */
  private WritableMap lineToMap(Text.Line textLine) {
    WritableMap lineMap = Arguments.createMap();

    // add elements
    WritableArray elements = Arguments.createArray();
    for (Text.Element e : textLine.getElements()) {
      elements.pushMap(elementToMap(e));
    }
    lineMap.putArray("components", elements);

    // bounds
    Rect boundingBox = textLine.getBoundingBox();

    lineMap.putString("value", textLine.getText());
    lineMap.putMap("bounds", toBounds(boundingBox));
    lineMap.putString("type", "line");

    return lineMap;
  }

  /**
   * Top level: holds one map per line under "components".
   */
  private WritableMap blockToMap(Text.TextBlock text) {
    WritableMap textMap = Arguments.createMap();

    // add lines
    WritableArray lines = Arguments.createArray();
    for (Text.Line l : text.getLines()) {
      lines.pushMap(lineToMap(l));
    }

    textMap.putArray("components", lines);

    Rect boundingBox = text.getBoundingBox();

    textMap.putString("value", text.getText());
    textMap.putMap("bounds", toBounds(boundingBox));
    textMap.putString("type", "block");

    return textMap;
  }

  @Override
  protected List<Text.TextBlock> doInBackground(Void... ignored) {
    // Exits before a recognizer is created, which is why onPostExecute null-checks it.
    if (isCancelled() || callback==null) {
      return null;
    }

    recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    Frame image = FrameFactory.buildFrame(imageData, imageWidth, imageHeight, rotation);

    Task<Text> textTask = recognizer.process(image.getImage());
    try {
      // Blocks this background thread until recognition finishes.
      Text result = Tasks.await(textTask);
      return result.getTextBlocks();
    } catch (ExecutionException | InterruptedException e) {
      // Failure or interruption returns null, so onPostExecute skips serialization.
      return null;
    }
  }

  @Override
  protected void onPostExecute(List<Text.TextBlock> text) {
    super.onPostExecute(text);

    // Releases the recognizer created in doInBackground, whether or not recognition succeeded.
    if (recognizer != null) {
      recognizer.close();
    }

    // With no result, callback.f is not called, but callback.a below still runs.
    if (text != null) {
      WritableArray serializedText = Arguments.createArray();
      for (int i = 0; i < text.size(); i++) {
        WritableMap serializedTextBlock = blockToMap(text.get(i));

        // if front camera, we need to mirror images coordinates
        if (frame.a() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
          serializedTextBlock = mirrorMap(serializedTextBlock);
        }

        serializedText.pushMap(serializedTextBlock);
      }
      callback.f(serializedText);
    }
    callback.a();
  }
}

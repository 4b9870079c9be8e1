/*
 * Picks a camera preview size for a requested view size, computes a YUV buffer length from a frame
 * size, and reads a permission flag from a Camera object by reflection. getOptimalPreviewSize puts
 * the request in landscape order and snaps its ratio to 4:3 or 16:9. It then takes the size of
 * nearly that ratio whose height is closest, falling back to getClosestSizeByHeight when no size
 * has that ratio.
 */
package com.renvivex.camera;

import android.hardware.Camera;

import java.lang.reflect.Field;
import java.util.List;

public class CameraUtils {

  public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {

    // w is made the longer side, so a 720x1280 request becomes w=1280, h=720.
    int w = width;
    int h = height;
    // Ensure the w is larger than height;

    if (height > width) {
      h = width;
      w = height;
    }

    final double ASPECT_TOLERANCE = 0.1;
    double targetRatio = (double) w / h;
    if (sizes == null) {
      return null;
    }

    Camera.Size optimalSize = null;
    double minDiff = Double.MAX_VALUE;

    int targetHeight = h;

    // Try to find an size match w:h ratio with w,h and the min height
    // difference range width and height
    for (Camera.Size size : sizes) {
      final double ratio = (double) size.width / size.height;
      // A target within 0.1 of 4:3 or 16:9 snaps to it exactly, e.g. 1280/720 ≈ 1.778 becomes
      // 16/9; once snapped it stays the same on later passes.
      if (Math.abs(targetRatio - 4.0 / 3) < ASPECT_TOLERANCE) {
        targetRatio = 4.0 / 3;
      } else if (Math.abs(targetRatio - 16.0 / 9) < ASPECT_TOLERANCE) {
        targetRatio = 16.0 / 9;
      }

      // Only sizes within 0.01 of the snapped ratio are candidates.
      if (Math.abs(ratio - targetRatio) > 0.01) {
        continue;
      }

      // The closest height wins, and ties keep the earlier size since the test is strict; a size
      // larger than the request in both dimensions is skipped.
      if (Math.abs(size.height - targetHeight) < minDiff) {
        if (size.width > w && size.height > h) {
          continue;
        }

        optimalSize = size;
        minDiff = Math.abs(size.height - targetHeight);
      }
    }

    // No size matches the aspect ratio; ignore the requirement.
    if (optimalSize == null) {
      // The fallback ignores aspect ratio; it returns null only when sizes is empty.
      optimalSize = getClosestSizeByHeight(sizes, targetHeight);
    }

    return optimalSize;
  }

  /**
   * Scans every size for the height nearest targetHeight, keeping the first on ties; returns null
   * for an empty list.
   */
  private static Camera.Size getClosestSizeByHeight(List<Camera.Size> sizes,
      int targetHeight) {

    double minDiff = Double.MAX_VALUE;

    Camera.Size optimalSize = null;

    for (Camera.Size size : sizes) {
      if (Math.abs(size.height - targetHeight) < minDiff) {
        optimalSize = size;
        minDiff = Math.abs(size.height - targetHeight);
      }
    }

    return optimalSize;
  }

  public static int getYuvBufferSize(int width, int height) {

    // Luma rows are the width rounded up to 16, and chroma rows are half the width rounded up to
    // 16 for half the rows, twice. Width 100 and height 10 give 112*10 = 1120 plus 64*10/2*2 =
    // 640, so 1760.
    int ys = (int) Math.ceil(width / 16.0) * 16 * height;
    int uvs = (int) Math.ceil(width / 32.0) * 16 * height / 2 * 2;

    return ys + uvs;
  }

  public static boolean hasCameraPermission(Camera camera) {
    boolean hasPermission = true;

    try {
      // hasPermission stays true whenever the field cannot be found or read, since every exception
      // is swallowed.
      Field field = camera.getClass().getDeclaredField("mHasPermission");
      field.setAccessible(true);
      hasPermission = (boolean) field.get(camera);
    } catch (Exception e) {
    }

    return hasPermission;
  }
}

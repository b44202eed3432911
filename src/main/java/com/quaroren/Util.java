package com.quaroren;

import android.content.Context;
import android.util.TypedValue;

/**
 * Argument checks and small array and unit helpers for RoadView.
 */
class Util {

  /**
   * Floats closer than this are equal.
   */
  private static final float EPSILON = 0.0001f;

  static void checkIfPositive(float value) {
    if (value <= 0) {
      throw new RoadException("Value must be positive, got %s", String.valueOf(value));
    }
  }

  static void checkIfNotNegative(float value) {
    if (value < 0) {
      throw new RoadException("Value must not be negative, got %s", String.valueOf(value));
    }
  }

  static int calculateSum(int[] values) {
    int sum = 0;
    for (int value : values) {
      sum += value;
    }
    return sum;
  }

  static float calculateSum(float[] values) {
    float sum = 0;
    for (float value : values) {
      sum += value;
    }
    return sum;
  }

  /**
   * The largest value; the array must not be empty.
   */
  static int findMax(int[] values) {
    int max = values[0];
    for (int value : values) {
      max = Math.max(max, value);
    }
    return max;
  }

  static boolean isEqual(float a, float b) {
    return Math.abs(a - b) < EPSILON;
  }

  static float fromDpToPx(Context context, float dp) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }
}

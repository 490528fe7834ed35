/*
 * Stores decimal numbers as longs equal to the value times ten to the power of a scale, and does
 * arithmetic on such longs. Values come in through the convert methods: doubles are rounded,
 * BigDecimals and rescaled longs are truncated, and strings are parsed. The arithmetic helpers
 * convert their second operand through these same methods so that it shares the first operand's
 * scale. The only shared state is the power-of-ten table, filled once when the class loads.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.utils.TypeUtils;

import java.math.BigDecimal;

public class DecimalColumnUtils {

  static final public int MAX_ALLOWED_PRECISION = 19;

  /**
   * Entry i holds ten to the power i and is indexed by scale, so a scale outside
   * 0..MAX_ALLOWED_PRECISION throws ArrayIndexOutOfBoundsException wherever no check comes before
   * the lookup.
   */
  static final long[] MULTIPLIERS = new long[MAX_ALLOWED_PRECISION + 1];
  static final double[] MULTIPLIERS_NEG = new double[MAX_ALLOWED_PRECISION + 1];

  static {
    long val = 1;
    for (int i = 0; i <= MAX_ALLOWED_PRECISION; i++) {
      MULTIPLIERS[i] = val;
      MULTIPLIERS_NEG[i] = 1d / val;
      val *= 10;
    }
  }

  public static void checkPrecisionScale(final int precision, final int scale) {
    if (precision < 0 || precision > MAX_ALLOWED_PRECISION) {
      throw new IllegalArgumentException("Decimal precision for snapshot table must be between 0 and " + MAX_ALLOWED_PRECISION
              + ", but provided " + precision + ".");
    }
    // checkScale passes the maximum precision here, so for it only the range 0..19 of the scale is
    // tested.
    if (scale < 0 || scale > precision) {
      throw new IllegalArgumentException("Decimal scale for snapshot table must be  must be between 0 and current precision value "
              + precision + ", but provided " + scale + ".");
    }
  }

  public static void checkScale(final int scale) {
    checkPrecisionScale(MAX_ALLOWED_PRECISION, scale);
  }

  public static long convertToLongInScale(final long value, final int valueScale, final int scale) {
    // The missing marker is returned unchanged so that it survives rescaling.
    if (value == DecimalColumnImpl.MISSING_VALUE) {
      return value;
    }
    checkScale(scale);
    if (valueScale == scale) {
      return value;
    } else if (valueScale < scale) {
      // For example, 1234 at scale 2 (12.34) becomes 123400 at scale 4, or 123 at scale 1 through
      // the division below, which truncates toward zero.
      return value * MULTIPLIERS[scale - valueScale];
    } else {
      return value / MULTIPLIERS[valueScale - scale];
    }
  }

  public static long convertToLongInScale(final BigDecimal value, final int scale) {
    // Rejects values with more than 19 significant digits; a scale of 0 always passes.
    checkPrecisionScale(value.precision(), 0);
    checkScale(scale);
    if (value.scale() == scale) {
      return value.unscaledValue().longValue();
    } else if (value.scale() > scale) {
      // scaleByPowerOfTen(scale) multiplies by ten to the scale and longValue drops the fraction,
      // so 1.2345 at scale 2 gives 123; this branch and the next compute the same thing.
      return value.scaleByPowerOfTen(scale).longValue();
    } else {
      return value.scaleByPowerOfTen(scale).longValue();
    }
  }

  public static long convertToLongInScale(final double value, final int scale) {
    checkScale(scale);
    return fromDouble0(value, scale);
  }

  private static long fromDouble0(final double value, final int scale) {
    long multiplier = MULTIPLIERS[scale];
    double multiplied = value * multiplier;
    // Rounds half up, so 1.25 at scale 1 becomes 12.5 and then 13.
    long converted = Math.round(multiplied);
    return converted;
  }

  public static long convertFromStringInScale(final String value, final int scale) {
    // Blank or missing-indicator text becomes the DECIMAL missing value; any other text must parse
    // as a BigDecimal or a NumberFormatException is thrown.
    if (TypeUtils.isNullOrEmpty(value) || TypeUtils.MISSING_INDICATORS.contains(value)) {
      return (Long) ColumnType.DECIMAL.getMissingValue();
    }
    return convertToLongInScale(new BigDecimal(value), scale);
  }

  public static long convertFromObjectInScale(final Object value, final int scale) {
    if (value == null || value instanceof String) {
      return convertFromStringInScale((String) value, scale);
    } else if (value instanceof Double) {
      return convertToLongInScale(((Double) value).doubleValue(), scale);
    } else if (value instanceof BigDecimal) {
      return convertToLongInScale((BigDecimal) value, scale);
    } else if (value instanceof Number) {
      // No (long, int) overload exists, so the long widens to double and takes the rounding path
      // as a whole number: Integer 5 at scale 2 gives 500. Float and other non-Double Numbers lose
      // their fraction in longValue first.
      return convertToLongInScale(((Number) value).longValue(), scale);
    }
    return convertFromStringInScale(value.toString(), scale);
  }

  public static String convertToString(final long value, final int scale) {
    checkScale(scale);
    if (scale == 0) {
      return Long.toString(value);
    } else {
      // 12345 at scale 2 prints as 123.45 and never in exponent form.
      return convertToBigDecimal(value, scale).toPlainString();
    }
  }

  public static double convertToDouble(final long value, final int scale) {
    return (double) value / MULTIPLIERS[scale];
  }

  private static BigDecimal convertToBigDecimal(final long value, final int scale) {
    return BigDecimal.valueOf(value, scale);
  }

  public static long sumInScale(final long v1, final double v2, final int scale) {
    return v1 + convertToLongInScale(v2, scale);
  }

  public static long sumInScale(final long v1, final long v2, final int v1Scale, final int v2Scale) {
    // The result keeps v1's scale: 150 (1.50, scale 2) plus 5 (0.5, scale 1) gives 150 + 50 = 200.
    return v1 + convertToLongInScale(v2, v2Scale, v1Scale);
  }

  public static long sumInScale(final long v1, final BigDecimal v2, final int scale) {
    return v1 + convertToLongInScale(v2, scale);
  }

  public static long reminderInScale(final long v1, final long v2, final int scale) {
    // v2 widens to double and is read as a whole number; the remainder takes the sign of v1.
    return v1 % convertToLongInScale(v2, scale);
  }

  public static long reminderInScale(final long v1, final double v2, final int scale) {
    return v1 % convertToLongInScale(v2, scale);
  }

  public static long reminderInScale(final long v1, final long v2, final int v1Scale, final int v2Scale) {
    return v1 % convertToLongInScale(v2, v2Scale, v1Scale);
  }

  public static long reminderInScale(final long v1, final BigDecimal v2, final int scale) {
    return v1 % convertToLongInScale(v2, scale);
  }

  public static long subtractInScale(final long v1, final double v2, final int scale) {
    return v1 - convertToLongInScale(v2, scale);
  }

  public static long subtractInScale(final long v1, final long v2, final int v1Scale, final int v2Scale) {
    return v1 - convertToLongInScale(v2, v2Scale, v1Scale);
  }

  public static long subtractInScale(final long v1, final BigDecimal v2, final int scale) {
    return v1 - convertToLongInScale(v2, scale);
  }

  public static long multiplyInScale(final long v1, final double v2, final int scale) {
    // v2 is a plain factor, so the scale goes unused and the result stays in v1's scale: 150
    // (1.50) times 2.0 gives 300.
    return Math.round(v1 * v2);
  }

  public static long multiplyInScale(final long v1, final long v2, final int v1Scale, final int v2Scale) {
    final long result = v1 * convertToLongInScale(v2, v2Scale, v1Scale);
    // The product carries twice v1Scale, and this division brings it back with truncation: 150
    // (1.50) times 250 (2.50) is 37500, which becomes 375 (3.75).
    return result / MULTIPLIERS[v1Scale];
  }

  public static long multiplyInScale(final long v1, BigDecimal v2, final int scale) {
    // Multiplies as real numbers, so 1.50 times 2.5 is 3.750, which rescales to 375; the product
    // must fit in 19 digits.
    v2 = v2.multiply(convertToBigDecimal(v1, scale));
    return convertToLongInScale(v2, scale);
  }

  public static long divideInScale(final long v1, final double v2, final int scale) {
    return Math.round(v1 / v2);
  }

  public static long divideInScale(final long v1, final long v2, final int v1Scale, final int v2Scale) {
    // A ratio of two values in the same scale has no scale, so it is multiplied back in double:
    // 300 (3.00) over 150 (1.50) is 2.0, which gives 200.
    return Math.round((double) v1 / (double) convertToLongInScale(v2, v2Scale, v1Scale) * MULTIPLIERS[v1Scale]);
  }

  public static long divideInScale(final long v1, final BigDecimal v2, final int scale) {
    // Divides as doubles, so 1.50 over 1.5 is 1.0, which is then rounded back into scale as 100.
    return convertToLongInScale(convertToDouble(v1, scale) / v2.doubleValue(), scale);
  }
}

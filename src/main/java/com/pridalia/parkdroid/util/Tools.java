package com.pridalia.parkdroid.util;

/**
 * Helpers for the bytes that come from the sensor unit.
 */
public final class Tools {

    private Tools() {
    }

    // Java bytes are signed; the unit sends 0..255.
    public static int unsignedInt(byte b) {
        return b & 0xFF;
    }

    public static boolean testBit(int bit, Integer value) {
        return ((value >> bit) & 1) == 1;
    }

    // Index of the first smallest value; an empty array gives 0.
    public static int minimum(int[] arr) {
        int min = 0;
        for (int j = 0; j < arr.length; j++)
            if (arr[j] < arr[min])
                min = j;
        return min;
    }

    /**
     * Distance byte to centimetres. Codes 0..252 are the distance itself; the top codes say that
     * there is no distance: 253 gives 388 (nothing within reach), 254 gives 389 (no reading) and
     * 255 gives 390 (sensor error).
     */
    public static Integer decodeDist(Integer code) {
        if (code >= 253 && code <= 255) {
            return code + 135;
        }
        return code;
    }
}

/*
 * Provides color math for choosing readable colors: contrast is judged by Euclidean distance
 * between colors converted to a Lab-like space together with the gap in weighted-luminance
 * darkness, and brightness checks read the HSV value channel.
 */
package com.melrolin.utils;

import android.content.Context;
import android.graphics.Color;

import com.melrolin.R;

public class ColorUtils {
    /**
     * Scratch array that colorToHSV overwrites in both HSV brightness checks.
     */
    private static final float[] hsv = new float[3];

    public static int adjustAlpha(int color, float factor) {
        // Scales only the alpha channel: alpha 255 with factor 0.5 rounds 127.5 up to 128, while
        // red, green and blue stay as they are.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    // Perceived darkness from weighted luminance, 0 = white, 1 = black.
    private static double darkness(int color) {
        return 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }

    private static double getColorDifference(int color1, int color2) {
        int red1 = Color.red(color1);
        int green1 = Color.green(color1);
        int blue1 = Color.blue(color1);

        int red2 = Color.red(color2);
        int green2 = Color.green(color2);
        int blue2 = Color.blue(color2);

        int[] lab1 = rgb2lab(red1, green1, blue1);
        int[] lab2 = rgb2lab(red2, green2, blue2);

        // Euclidean distance in Lab space
        return Math.sqrt(Math.pow(lab2[0] - lab1[0], 2) + Math.pow(lab2[1] - lab1[1], 2) + Math.pow(lab2[2] - lab1[2], 2));
    }

    public static int getColoredButtonTextColor(Context context, int buttonColor) {
        int whiteColor = context.getResources().getColor(R.color.white);
        // White is returned whenever it passes the contrast test against the button color;
        // otherwise the dark text resource is used.
        if (isEnoughContrast(whiteColor, buttonColor))
            return whiteColor;

        return context.getResources().getColor(R.color.text_color_dark);
    }

    public static boolean isColorVeryDark(int color) {
        Color.colorToHSV(color, hsv);
        // HSV value is the largest channel over 255, so red 40 with green and blue 0 gives about
        // 0.157 and counts as very dark.
        return hsv[2] < 0.2f;
    }

    public static boolean isColorVeryLight(int color) {
        Color.colorToHSV(color, hsv);
        return hsv[2] > 0.9f;
    }

    public static boolean isEnoughContrast(int color1, int color2) {
        double contrast = getColorDifference(color1, color2);
        double darkness1 = darkness(color1);
        double darkness2 = darkness(color2);
        double darknessDiff = Math.max(darkness1, darkness2) - Math.min(darkness1, darkness2);

        // Either test alone suffices: white against black has a Lab distance of 255, and white
        // against gray 128 has a darkness gap of about 0.50, above 0.4.
        return contrast > 80 || darknessDiff > 0.4;
    }

    private static int[] rgb2lab(int R, int G, int B) {
        float var_R = (R / 255f);
        float var_G = (G / 255f);
        float var_B = (B / 255f);

        // Undoes sRGB gamma per channel, with the linear segment covering values at or below
        // 0.04045.
        if (var_R > 0.04045)
            var_R = (float) Math.pow(((var_R + 0.055) / 1.055), 2.4);
        else
            var_R = var_R / 12.92f;

        if (var_G > 0.04045)
            var_G = (float) Math.pow(((var_G + 0.055) / 1.055), 2.4);
        else
            var_G = var_G / 12.92f;

        if (var_B > 0.04045)
            var_B = (float) Math.pow(((var_B + 0.055) / 1.055), 2.4);
        else
            var_B = var_B / 12.92f;

        float X = 0.43605202f * var_R + 0.3850816f * var_G + 0.14308742f * var_B;
        float Y = 0.22249159f * var_R + 0.71688604f * var_G + 0.060621485f * var_B;
        float Z = var_R * 0.013929122f + var_G * 0.097097f + var_B * 0.7141855f;

        X /= 0.964221f;
        Y /= 1.000000f;
        Z /= 0.825211f;

        // Applies the Lab cube-root curve above the threshold and its linear form below, so black
        // maps to 16/116 and yields L = 0.
        if (X > 0.008856452f)
            X = (float) Math.pow(X, 1.0 / 3);
        else
            X = (float) ((X * 903.2963f + 16.0) / 116.0);

        if (Y > 0.008856452f)
            Y = (float) Math.pow(Y, 1.0 / 3);
        else
            Y = (float) ((Y * 903.2963f + 16.0) / 116.0);

        if (Z > 0.008856452f)
            Z = (float) Math.pow(Z, 1.0 / 3);
        else
            Z = (float) ((Z * 903.2963f + 16.0) / 116.0);

        float L = ((116f * Y) - 16f);
        float a = ((X - Y) * 500f);
        float b = ((Y - Z) * 200f);

        // L is scaled from 0..100 to 0..255 before rounding, so white gives 255 while a and b stay
        // unscaled.
        return new int[]{(int) (L * 2.55 + 0.5), (int) (a + 0.5), (int) (b + 0.5)};
    }
}

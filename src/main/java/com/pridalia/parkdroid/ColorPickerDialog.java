/*
 * Builds a dialog of colour swatches in rows of four, with the caller's initial colour placed
 * before the fixed palette. Tapping a swatch passes its colour to the listener given at
 * construction and then dismisses the dialog.
 */
package com.pridalia.parkdroid;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows a few colours as swatches, the initial one first. A tap hands the colour to the listener
 * and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

    /**
     * Receives the tapped swatch's colour as the same ARGB int that was set as its background.
     */
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * The palette shown after the initial colour; an initial colour that is also listed here
     * appears twice.
     */
    private static final int[] COLORS = {
            0xFFCCCCCC, 0xFFFFFFFF, 0xFF212121, 0xFFF44336,
            0xFFFF9800, 0xFFFFEB3B, 0xFF4CAF50, 0xFF2196F3,
            0xFF3F51B5, 0xFF9C27B0, 0xFF795548};

    private final OnColorChangedListener mListener;
    private final int mInitialColor;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        mListener = listener;
        mInitialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swatch side of 48 density-independent pixels turned into physical pixels, e.g. 96 px at
        // density 2; the margins set below are plain pixels.
        int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout grid = new LinearLayout(getContext());
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        int[] colors = new int[COLORS.length + 1];
        colors[0] = mInitialColor;
        System.arraycopy(COLORS, 0, colors, 1, COLORS.length);
        for (int i = 0; i < colors.length; i++) {
            // Twelve colours at four per row give three rows, started at indexes 0, 4 and 8; index
            // 0 always starts one, so row is never null when a swatch is added.
            if (i % 4 == 0) {
                row = new LinearLayout(getContext());
                grid.addView(row);
            }
            // Copied into a final local so each click listener keeps its own colour.
            final int color = colors[i];
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(4, 4, 4, 4);
            swatch.setLayoutParams(lp);
            swatch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mListener.colorChanged(color);
                    dismiss();
                }
            });
            row.addView(swatch);
        }
        setContentView(grid);
    }
}

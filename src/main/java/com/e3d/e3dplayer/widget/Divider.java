/*
 * RecyclerView decoration that reserves space on each item's right and bottom in getItemOffsets.
 * Unless the colour is fully transparent, it paints those strips in onDraw, which runs before the
 * items are drawn. Values come from a fluent Builder whose unset fields stay 0, so an unset colour
 * is transparent and nothing is painted.
 */
package com.e3d.e3dplayer.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item spacing for lists and grids: height pixels below each item, width pixels to its right,
 * both painted in color (transparent leaves plain gaps). Built with Divider.builder().
 */
public class Divider extends RecyclerView.ItemDecoration {

    private final int height;
    private final int width;
    private final Paint paint = new Paint();

    private Divider(Builder builder) {
        this.height = builder.height;
        this.width = builder.width;
        paint.setColor(builder.color);
        paint.setStyle(Paint.Style.FILL);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only the right and bottom get space, so the first row and column have no leading gap;
        // width 10 and height 4 add 10 px to the right of every child and 4 px below it.
        outRect.set(0, 0, width, height);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Skips drawing when alpha is 0, which is the case with the default colour.
        if (paint.getAlpha() == 0) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The bottom strip extends past the child's right edge by width, which fills the
            // corner where the two strips meet.
            c.drawRect(child.getLeft(), child.getBottom(), child.getRight() + width, child.getBottom() + height, paint);
            c.drawRect(child.getRight(), child.getTop(), child.getRight() + width, child.getBottom(), paint);
        }
    }

    public static class Builder {
        private int height;
        private int width;
        private int color;

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder color(int color) {
            this.color = color;
            return this;
        }

        public Divider build() {
            return new Divider(this);
        }
    }
}

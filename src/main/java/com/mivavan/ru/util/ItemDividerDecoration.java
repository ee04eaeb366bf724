/*
 * Reserves one pixel below every item and paints that strip in the divider colour. getItemOffsets
 * makes the gap and onDraw fills it.
 */
package com.mivavan.ru.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belrolia.free.R;

/**
 * A one-pixel divider under each row. In a grid of spanCount columns each cell draws its part.
 */
public class ItemDividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();

    public ItemDividerDecoration(Context context, int spanCount) {
        // The colour is read once here and reused for every row drawn.
        paint.setColor(context.getResources().getColor(R.color.divider));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Adds 1 pixel to each item's bottom inset, so every row is followed by an empty strip
        // that onDraw then paints.
        outRect.set(0, 0, 0, 1);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only attached children are walked, so rows scrolled off screen cost nothing. Each child
        // paints across its own left-to-right span, from its bottom edge to one pixel below it.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + 1, paint);
        }
    }
}

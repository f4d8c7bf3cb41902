/*
 * Draws the line_divider drawable as a horizontal line under every visible child of a
 * RecyclerView. Each line spans the list's width inside its left and right padding.
 */
package com.priverix.sportlinked.util.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.priverix.sportlinked.R;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
  private Drawable divider;

  public SimpleDividerItemDecoration(Context context) {
    // The drawable is loaded once and reused for every row; only its bounds change on each draw.
    divider = context.getResources().getDrawable(R.drawable.line_divider);
  }

  /**
   * Runs after the children are drawn, so the dividers paint over the item content rather than
   * under it.
   */
  @Override
  public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
    int left = parent.getPaddingLeft();
    int right = parent.getWidth() - parent.getPaddingRight();

    int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = parent.getChildAt(i);

      RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

      // The divider starts just below the child's bottom margin and is as tall as the drawable's
      // intrinsic height. For example, a child ending at 200 with a 4 px margin and a 1 px
      // drawable gets bounds 204 to 205.
      int top = child.getBottom() + params.bottomMargin;
      int bottom = top + divider.getIntrinsicHeight();

      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }
}

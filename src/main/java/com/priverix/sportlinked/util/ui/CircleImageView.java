/*
 * Image view that, when it has no padding, draws its bitmap drawable as a circle with a thin
 * border. With any padding it uses ImageView's own drawing. The static getCroppedBitmap scales a
 * bitmap so its shorter side matches the target width, takes the centred square, masks it to a
 * circle and strokes a ring. The nested RecyclerItemClickListener passes RecyclerView touches to a
 * gesture detector to report long presses on child rows, and intercepts a finger lift while the
 * given HomeFragment shows a dialog.
 */
package com.priverix.sportlinked.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.priverix.sportlinked.dashboard.HomeFragment;

public class CircleImageView extends ImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Padding on any side switches to the standard drawing, because the circular path draws at
        // 0,0 and ignores padding.
        if (getPaddingBottom() + getPaddingLeft() + getPaddingRight() + getPaddingTop() > 0) {
            super.onDraw(canvas);
        } else {
            Drawable drawable = getDrawable();

            if (drawable == null || getWidth() == 0 || getHeight() == 0)
                return;

            // The cast requires a BitmapDrawable. On every draw the bitmap is copied as mutable
            // ARGB_8888 and cropped to the view's width, and the view's height plays no part in
            // the size.
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap = getCroppedBitmap(bitmap, getWidth());

            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    public static Bitmap getCroppedBitmap(Bitmap bitmap, int width) {
        // Scales by the shorter side. A 200x100 bitmap for width 50 has factor 2 and becomes
        // 100x50, so its height fits and its width overflows.
        if (bitmap.getWidth() != width || bitmap.getHeight() != width) {
            float smallest = Math.min(bitmap.getWidth(), bitmap.getHeight());
            float factor = smallest / width;
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / factor), (int) (bitmap.getHeight() / factor), false);
        }

        Bitmap output = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        // These offsets centre the square source window. For the 100x50 example, diff is 25 and
        // diffH is 0, which takes columns 25 to 75.
        int diff = (bitmap.getWidth() - width) / 2;
        int diffH = (bitmap.getHeight() - width) / 2;
        final Rect source = new Rect(diff, diffH, width + diff, width + diffH);
        final Rect destination = new Rect(0, 0, width, width);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        int radius = width / 2;

        // The cleared canvas gets an opaque disc. SRC_IN then keeps bitmap pixels only where that
        // disc was drawn, which gives the circular crop.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(radius, radius, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, source, destination, paint);

        Paint borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setFilterBitmap(true);
        borderPaint.setDither(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setColor(-1710619);

        // The ring is inset by one pixel so its 2-pixel stroke stays inside the bitmap.
        canvas.drawCircle(width / 2, width / 2, width / 2 - 1, borderPaint);

        return output;
    }

    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        private OnItemClickListener itemClickListener;
        private GestureDetector gestureDetector;
        private HomeFragment homeFragment;

        public interface OnItemClickListener {
            void onItemLongClick(View childView, int position);
        }

        /**
         * A long press is resolved to the child under the touch point and its adapter position.
         * Nothing is reported when no child is there or the listener is null.
         */
        public RecyclerItemClickListener(Context context,
                                         final RecyclerView recyclerView,
                                         OnItemClickListener itemClickListener,
                                         HomeFragment homeFragment) {
            this.itemClickListener = itemClickListener;
            this.homeFragment = homeFragment;
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public synchronized void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && RecyclerItemClickListener.this.itemClickListener != null) {
                        RecyclerItemClickListener.this.itemClickListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean e) {

        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            // Every event goes to the gesture detector first so long presses are found. Returning
            // true on finger-up while the fragment shows a dialog intercepts that event, and
            // onTouchEvent then ignores it.
            this.gestureDetector.onTouchEvent(e);

            return e.getAction() == MotionEvent.ACTION_UP && homeFragment.showsDialog();
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        }
    }
}

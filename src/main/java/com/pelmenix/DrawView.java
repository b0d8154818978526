/*
 * Freehand drawing surface: each touch-down starts a new Path in _graphics, and moves and lifts
 * extend it. onDraw repaints every stored path inside a border on a white background. saveAsJpg
 * renders a given view into a bitmap, clipped to the area inside the border, and writes it as a
 * JPEG file.
 */
package com.pelmenix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DrawView extends View implements View.OnTouchListener {
    List<Point> points = new ArrayList<Point>();
    Paint paint = new Paint();
    Bitmap mBitmap;
    private Context mContext;

    private Path path;
    private ArrayList<Path> _graphics = new ArrayList<Path>();
    private Paint mPaint;


    public DrawView(Context context) {
        super(context);
        mContext = context;
        setFocusable(true);
        setFocusableInTouchMode(true);

        this.setOnTouchListener(this);

        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);



    }


    /**
     * Ignores the parent's constraints and always measures as 850 by 550 pixels.
     */
    @Override
    public void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        super.onMeasure( 850, 550 );
        this.setMeasuredDimension(850, 550);
    }


    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // The border sits 10 from the left, 60 from the top, 20 from the right and 50 from the
        // bottom; at 850 by 550 it spans x 10 to 830 and y 60 to 500.
        canvas.drawRect(10, 60, this.getWidth()-20, this.getHeight()-50, mPaint);
        for (int i = 0; i < _graphics.size(); i++) {
            Path pp = _graphics.get(i);
            canvas.drawPath(pp, mPaint);
        }
    }

  public void saveAsJpg  (File newFile,View v) {
      int w = this.getWidth();
      int h = this.getHeight();

        // RGB_565 has no alpha, and the bitmap is 64 rows shorter than the view. At 850 by 550 it
        // is 850 by 486, and the clip 16..830 by 64..500 is cut further to y 486 by the bitmap's
        // height. Drawing v at the bitmap origin keeps the view's coordinates, so the lowest 64
        // rows of the view fall outside.
        mBitmap = Bitmap.createBitmap(w, h - 64, Bitmap.Config.RGB_565);

        Canvas c = new Canvas(mBitmap);

        c.clipRect(16, 64, w - 20, h - 50);
        try {

                v.draw(c);
                FileOutputStream fos = new FileOutputStream(newFile);
                try {
                    // Quality 85 on the 0 to 100 scale. The finally block closes the stream even
                    // when compress or flush throws, and any error goes to Alerts.CatchError.
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }


        } catch (Exception ex) {
            new Alerts().CatchError(mContext, ex.getMessage());
        }

    }

        @Override
        public boolean onTouch(View view, MotionEvent event) {

        // Starting with a zero-length segment keeps even a tap in _graphics. MOVE and UP extend
        // only the most recent path, held in path.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            path = new Path();
            path.moveTo(event.getX(), event.getY());
            path.lineTo(event.getX(), event.getY());

            // Save this path in your data structure.
            _graphics.add(path);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            path.lineTo(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            path.lineTo(event.getX(), event.getY());

        }
        // Tells the View to redraw itself. Now draw() will be called.
        invalidate();
        // Returning true consumes the DOWN event, which keeps the following MOVE and UP events
        // coming to this listener.
        return true;

    }
}

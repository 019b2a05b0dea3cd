/*
 * Draws a line graph of a fixed number of float samples inside a view, with one flag per sample.
 * setup sizes the buffers; before it runs, capacity is zero and the graph counts as full. Samples
 * are added until the buffer fills. onDraw joins each pair of neighbouring samples whose flags are
 * both set, using the sample index as x and the value as y. reset empties the graph so it can be
 * filled again.
 */
package com.norledor.forscancore.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class GraphView extends View {
    float[] values;
    boolean[] flags;
    float[] segments;
    int count,capacity;
    float scale,height,strokeWidth;

	public int color;
	Paint paint=null;

    private static void computeBounds(View view, Rect outBounds) {
        outBounds.left = (int) (view.getLeft() + view.getTranslationX());
        outBounds.top = (int) (view.getTop() + view.getTranslationY());
        outBounds.right = outBounds.left + view.getWidth();
        outBounds.bottom = outBounds.top + view.getHeight();
    }

    /**
     * Returns whether room remains after storing; if the buffer is already full, the value is
     * dropped and false is returned.
     */
    public boolean append(float val, boolean flag) {
        if(!isFull()) {
            values[count] = val;
            flags[count] = flag;
            count++;
        }
        return !isFull();
    }

    /**
     * Copies from index ofs of vals and fls until len items are taken or the buffer fills, and
     * returns how many were copied. For example, capacity 5, count 3 and len 4 copies 2 and
     * returns 2.
     */
    public int appendAll(int ofs, float[] vals, boolean[] fls, int len) {
        int i=0;
        while(!isFull() && i < len) {
            values[count] = vals[i+ofs];
            flags[count] = fls[i+ofs];
            count++;
            i++;
        }
        return i;
    }

    public void setup(int samples,float wheight,float wscale, float strokeW) {
        scale = wscale;
        // Holds one more point than samples, so a full buffer forms exactly samples segments of
        // four floats each.
        values=new float[samples+1];
        flags=new boolean[samples+1];
        segments=new float[samples*4];
        capacity=samples+1;
        count=0;
        height=wheight;
        strokeWidth=strokeW;

        if(paint==null) {
            paint=new Paint();
        }

    }

    public boolean isFull() {
        return count>=capacity;
    }

    public boolean intersectBounds(Rect r) {
        Rect my = new Rect();
        int x=(int)getX();
        // The rect is capacity-1 pixels wide starting at the view's x, and height tall;
        // Rect.intersect shrinks r to the overlap and returns whether the two overlap.
        Rect myShort=new Rect(x,0,x+capacity-1,(int)height);
        computeBounds(this, my);
        return r.intersect(myShort);
    }

    /**
     * Fills the first capacity-1 points and flags from v and f starting at ofs, then puts
     * lastValue as the final point and marks the view full.
     */
    public void setValues(int ofs, float[] v, boolean[] f, float lastValue) {
        int i=0;
        while(i < (capacity-1)) {
            values[i]=v[i+ofs];
            flags[i]=f[i+ofs];
            i++;
        }
        values[i]=lastValue;

        count=capacity;
    }

    public float getFirstPoint() {
        return values[0];
    }

    public GraphView(Context context) {
        super(context);

        new Rect();

    }

    /**
     * Only the count is cleared; onDraw returns early when there are fewer than two points, so the
     * invalidated view draws nothing until it is refilled.
     */
    public void reset() {
       count=0;
       invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if(count<2)
            return;

        // skip counts the pairs left out, so kept segments are packed to the front. For example,
        // flags true, true, false, true give skip 2 and one segment from (0, values[0]) to (1,
        // values[1]).
        int skip=0;
        for(int i=0;i<count-1;i++) {
            if(flags[i] && flags[i+1]) {
                segments[(i-skip)*4]=i;
                segments[(i-skip)*4+1]=values[i];
                segments[(i-skip)*4+2]=i+1;
                segments[(i-skip)*4+3]=values[i+1];
            } else {
                skip++;
            }
        }

        // Flip the y axis so that larger values are drawn higher
        canvas.translate(0.0f, canvas.getHeight());
        canvas.scale(1.0f, -1.0f);

        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(strokeWidth*scale);

        // (count-skip-1)*4 floats cover exactly the packed segments, so entries left over from
        // earlier draws are ignored.
        canvas.drawLines(segments,0,(count-skip-1)*4,paint);
    }
}

/*
 * Builds a pie chart as a layered drawable. Each data value gets a filled arc and a stroked border
 * arc, and an inner filled disc and a white ring sit on top, inset from the edges. Slices start at
 * the top (-90 degrees) and run round by each value's share of the total. Callers pass color
 * resources or get a fixed palette, and they pick the inner disc's color by an index into that
 * list.
 */
package com.priverix.sportlinked.util.ui;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.OvalShape;

import com.priverix.sportlinked.R;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends LayerDrawable {

    private static final int[] defaultColors = {
            R.color.green_alert,
            R.color.yellow_dark,
            R.color.red_alert,
            R.color.grey_background_johan,
            R.color.white
    };

    public static PieChart create(Resources resources, List<Integer> data, List<Integer> colorResource, int bottomDrawable) {
        return create(resources, data, colorResource, bottomDrawable, 8);
    }

    public static PieChart create(Resources resources, List<Integer> data, int bottomDrawable, int stroke) {
        return create(resources, data, null, bottomDrawable, stroke);
    }

    public static PieChart create(Resources resources, List<Integer> data, int bottomDrawable) {
        return create(resources, data, null, bottomDrawable, 8);
    }

    public static PieChart create(Resources resources, List<Integer> data, List<Integer> colorResource, int bottomDrawable, int stroke) {
        // The color list needs an entry for every data value and for the bottomDrawable index.
        if (colorResource == null) {
            colorResource = new ArrayList<>();
            for (int res : defaultColors)
                colorResource.add(res);
        }

        // Two layers per value, plus the disc and the ring, so 3 values give 8 layers.
        int length = data.size() + data.size() + 2;

        Drawable[] layers = new Drawable[length];


        float total = 0;

        for (int i = 0; i < data.size(); i++) {
            total += data.get(i);
        }

        // When the total is zero, the first value in the caller's list is replaced with 1 so the
        // first slice fills the circle. The retry uses the default stroke of 8.
        if (total == 0) {
            data.remove(0);
            data.add(0, 1);
            return create(resources, data, colorResource, bottomDrawable);
        }

        float startValue = -90;
        for (int i = 0; i < data.size(); i++) {
            float curSweepAngle = 0;
            // Example: values 1, 1 and 2 give sweeps of 90, 90 and 180 degrees, starting at -90, 0
            // and 90.
            if (data.get(i) != 0)
                curSweepAngle = data.get(i) * 360f / total;

            ShapeDrawable pieshape = new ShapeDrawable(new ArcShape(startValue, curSweepAngle));
            pieshape.getPaint().setColor(resources.getColor(colorResource.get(i)));
            ShapeDrawable border = new ShapeDrawable(new ArcShape(startValue, curSweepAngle));
            // Zero slices get a transparent border, so no line is drawn for them.
            border.getPaint().setColor(resources.getColor(curSweepAngle == 0 ? R.color.transparent : R.color.white));
            border.getPaint().setStrokeWidth(stroke);
            border.getPaint().setStyle(Paint.Style.STROKE);
            // Layers go fill then border for each slice, so border i sits just above fill i and
            // below later slices.
            layers[0 + i + i] = pieshape;
            layers[1 + i + i] = border;

            startValue += curSweepAngle;
        }
        ShapeDrawable shapeBottom = new ShapeDrawable(new OvalShape());
        shapeBottom.getPaint().setColor(resources.getColor(colorResource.get(bottomDrawable)));
        shapeBottom.getPaint().setStyle(Paint.Style.FILL);
        shapeBottom.getPaint().setStrokeWidth(stroke);
        shapeBottom.getPaint().setAntiAlias(true);
        layers[data.size() + data.size()] = shapeBottom;

        ShapeDrawable border = new ShapeDrawable(new OvalShape());
        border.getPaint().setColor(resources.getColor(R.color.white));
        border.getPaint().setStyle(Paint.Style.STROKE);
        border.getPaint().setStrokeWidth(stroke);
        border.getPaint().setAntiAlias(true);
        layers[data.size() + data.size() + 1] = border;


        PieChart layerDrawable = new PieChart(layers);
        // The disc and ring are inset by twice the stroke on every side, which leaves the slices
        // visible as an outer band.
        layerDrawable.setLayerInset(data.size() + data.size(), stroke * 2, stroke * 2, stroke * 2, stroke * 2);
        layerDrawable.setLayerInset(data.size() + data.size() + 1, stroke * 2, stroke * 2, stroke * 2, stroke * 2);

        return layerDrawable;
    }

    private PieChart(Drawable[] layers) {
        super(layers);

    }
    public int getPaddingForImage() {
        return 16;
    }
}

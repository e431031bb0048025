// Stand-in for HintCase (com.joanfuentes:HintCase): a rectangle around the target.
package com.joanfuentes.hintcase;

import android.graphics.Path;
import android.graphics.RectF;

public class RectangularShape extends Shape {
    @Override
    protected void addOutline(Path path, RectF target) {
        path.addRect(target, Path.Direction.CW);
    }
}

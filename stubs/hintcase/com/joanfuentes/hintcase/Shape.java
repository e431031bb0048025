// Stand-in for HintCase (com.joanfuentes:HintCase): the outline left clear around a hint's target.
package com.joanfuentes.hintcase;

import android.graphics.Path;
import android.graphics.RectF;

public abstract class Shape {
    protected abstract void addOutline(Path path, RectF target);
}

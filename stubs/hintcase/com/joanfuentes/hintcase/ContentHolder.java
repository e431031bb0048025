// Stand-in for HintCase (com.joanfuentes:HintCase): makes the view with a hint's content.
package com.joanfuentes.hintcase;

import android.content.Context;
import android.view.ViewGroup;
import android.view.View;

public abstract class ContentHolder {
    public abstract View getView(Context context, ViewGroup parent);
}

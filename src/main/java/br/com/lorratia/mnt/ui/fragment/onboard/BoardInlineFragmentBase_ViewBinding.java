/*
 * Attaches a slide fragment's image, text and title views. The constructor finds each view by id
 * as a required view of the expected type and writes it into the fragment. unbind nulls the same
 * three fields and throws if it has already run.
 */
package br.com.lorratia.mnt.ui.fragment.onboard;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds the image, text and title of a slide. Every slide fragment uses this binding, because
 * only the base class has annotations.
 */
public class BoardInlineFragmentBase_ViewBinding implements Unbinder {
  private BoardInlineFragmentBase target;

  @UiThread
  public BoardInlineFragmentBase_ViewBinding(BoardInlineFragmentBase target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.text, "field 'textView'", TextView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
  }

  /**
   * CallSuper means a subclass overriding unbind must call this method, or the three base fields
   * keep their views.
   */
  @Override
  @CallSuper
  public void unbind() {
    BoardInlineFragmentBase target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.textView = null;
    target.titleView = null;
  }
}

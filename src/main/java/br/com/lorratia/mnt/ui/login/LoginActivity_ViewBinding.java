/*
 * Wires the login screen's password field. The one-argument constructor searches from the window's
 * decor view. The listener forwards only the action id to onPasswordEdit. unbind drops the target
 * and the listener, throwing if called twice.
 */
package br.com.lorratia.mnt.ui.login;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Sends the password field's editor actions to onPasswordEdit; unbind removes the listener.
 */
public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View view7f0a0151;

  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.password, "method 'onPasswordEdit'");
    // Kept so unbind can detach the listener from the same field.
    view7f0a0151 = view;
    // The handler's result tells the field whether the action was consumed.
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        return target.onPasswordEdit(p1);
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    ((TextView) view7f0a0151).setOnEditorActionListener(null);
    view7f0a0151 = null;
  }
}

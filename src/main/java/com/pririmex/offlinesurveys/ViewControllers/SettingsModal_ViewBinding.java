/*
 * Binds SettingsModal's keyword field by view ID and attaches a TextWatcher that forwards each
 * finished edit to SettingsModal.textChanged. unbind undoes this by clearing the field, removing
 * the watcher and dropping every reference.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pririmex.offlinesurveys.R;

/**
 * Class needed only for the Butterknife OnTextChangeViewBinding of one EditText field
 */
public class SettingsModal_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the bindings as cleared.
   */
  private SettingsModal target;

  private View view2131165294;

  private TextWatcher view2131165294TextWatcher;

  @UiThread
  public SettingsModal_ViewBinding(SettingsModal target) {
    // Searches the activity's whole decor view for the bound view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsModal_ViewBinding(final SettingsModal target, View source) {
    this.target = target;

    View view;
    // Finds the view that must be present; the description string is used in the error raised when
    // it is absent.
    view = Utils.findRequiredView(source, R.id.keyword, "field 'keyword' and method 'textChanged'");
    target.keyword = Utils.castView(view, R.id.keyword, "field 'keyword'", EditText.class);
    view2131165294 = view;
    view2131165294TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
        // Only afterTextChanged forwards the edit, so the handler sees the final text once per
        // change.
        target.textChanged(p0);
      }
    };
    ((TextView) view).addTextChangedListener(view2131165294TextWatcher);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsModal target = this.target;
    // A second call to unbind throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.keyword = null;

    ((TextView) view2131165294).removeTextChangedListener(view2131165294TextWatcher);
    view2131165294TextWatcher = null;
    view2131165294 = null;
  }
}

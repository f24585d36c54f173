/*
 * Connects EmbeddedDataTrackingModal's recycler and keyword fields to the layout. It adds a
 * TextWatcher that passes each finished edit of the keyword field to textChanged, and wires the
 * back button to back through a debouncing click listener. The one-argument constructor uses the
 * activity's decor view as the root for every lookup. unbind nulls the fields and detaches the
 * watcher and listener, throwing if called twice.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pririmex.offlinesurveys.R;

public class EmbeddedDataTrackingModal_ViewBinding implements Unbinder {
  private EmbeddedDataTrackingModal target;

  private View view2131165294;

  private TextWatcher view2131165294TextWatcher;

  private View view2131165227;

  public EmbeddedDataTrackingModal_ViewBinding(EmbeddedDataTrackingModal target) {
    this(target, target.getWindow().getDecorView());
  }

  public EmbeddedDataTrackingModal_ViewBinding(final EmbeddedDataTrackingModal target,
      View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);
    // One view serves as both the keyword field and the source of textChanged calls, so it is
    // looked up once and then cast.
    view = Utils.findRequiredView(source, R.id.keyword, "field 'keyword' and method 'textChanged'");
    target.keyword = Utils.castView(view, R.id.keyword, "field 'keyword'", EditText.class);
    view2131165294 = view;
    // Only afterTextChanged forwards, so textChanged receives the complete Editable once per
    // change.
    view2131165294TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
        target.textChanged(p0);
      }
    };
    ((TextView) view).addTextChangedListener(view2131165294TextWatcher);
    view = Utils.findRequiredView(source, R.id.back, "method 'back'");
    view2131165227 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back(p0);
      }
    });
  }

  @Override
  public void unbind() {
    EmbeddedDataTrackingModal target = this.target;
    // A second unbind call fails here instead of removing the watcher twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.keyword = null;

    ((TextView) view2131165294).removeTextChangedListener(view2131165294TextWatcher);
    // The watcher is removed before this reference is dropped, so later edits no longer reach the
    // cleared activity fields.
    view2131165294TextWatcher = null;
    view2131165294 = null;

    view2131165227.setOnClickListener(null);
    view2131165227 = null;
  }
}

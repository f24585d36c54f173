/*
 * Connects a list row holder's five optional view fields to views found by id in the row's view,
 * and clears them again on unbind; any id the row layout lacks leaves that field null instead of
 * failing.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pririmex.offlinesurveys.R;

public class ListModal$ListHolder_ViewBinding implements Unbinder {
  private ListModal.ListHolder target;

  @UiThread
  public ListModal$ListHolder_ViewBinding(ListModal.ListHolder target, View source) {
    this.target = target;

    target.name = Utils.findOptionalViewAsType(source, R.id.nameText, "field 'name'", TextView.class);
    target.editSelector = Utils.findOptionalViewAsType(source, R.id.edit_selector, "field 'editSelector'", ImageView.class);
    target.count = Utils.findOptionalViewAsType(source, R.id.count, "field 'count'", TextView.class);
    target.indicator = Utils.findOptionalViewAsType(source, R.id.indicator, "field 'indicator'", TextView.class);
    target.showButton = Utils.findOptionalViewAsType(source, R.id.showButton, "field 'showButton'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ListModal.ListHolder target = this.target;
    // A second unbind call fails here, because the first call already set the target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.editSelector = null;
    target.count = null;
    target.indicator = null;
    target.showButton = null;
  }
}

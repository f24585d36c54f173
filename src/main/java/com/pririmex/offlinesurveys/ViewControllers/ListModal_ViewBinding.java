/*
 * Fills a list activity's recycler and search fields from its view tree and clears them on unbind.
 * Both views are required, so a layout missing either id fails during construction instead of
 * leaving a null field.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pririmex.offlinesurveys.R;

public class ListModal_ViewBinding implements Unbinder {
  private ListModal target;

  @UiThread
  public ListModal_ViewBinding(ListModal activity) {
    // This form searches the activity's whole decor view.
    this(activity, activity.getWindow().getDecorView());
  }

  @UiThread
  public ListModal_ViewBinding(ListModal target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.lists_recycler, "field 'recyclerView'", RecyclerView.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.search, "field 'searchView'", SearchView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ListModal target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.searchView = null;
  }
}

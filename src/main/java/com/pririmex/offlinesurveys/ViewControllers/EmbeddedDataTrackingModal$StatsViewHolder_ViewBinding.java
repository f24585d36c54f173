/*
 * Sets the name and value TextViews of one stats row on an
 * EmbeddedDataTrackingModal.StatsViewHolder. unbind nulls both fields and throws if called a
 * second time.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pririmex.offlinesurveys.R;

public class EmbeddedDataTrackingModal$StatsViewHolder_ViewBinding implements Unbinder {
  private EmbeddedDataTrackingModal.StatsViewHolder target;

  public EmbeddedDataTrackingModal$StatsViewHolder_ViewBinding(
      EmbeddedDataTrackingModal.StatsViewHolder target, View source) {
    this.target = target;

    // Both ids are required; a missing or mistyped view makes the constructor throw.
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.value = Utils.findRequiredViewAsType(source, R.id.value, "field 'value'", TextView.class);
  }

  @Override
  public void unbind() {
    EmbeddedDataTrackingModal.StatsViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.value = null;
  }
}

/*
 * Fills EditableTopBarFragment's title, editing title and both bar views from the inflated layout.
 * It gives each of the five action buttons a debouncing click listener that calls the fragment
 * method of the same name. Each button view is kept in a field so unbind can remove its listener
 * later. The buttons list holds only cancelEdit, edit and back, so refresh and delete do not get
 * the typeface the fragment applies to that list.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pririmex.offlinesurveys.R;

public class EditableTopBarFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null target marks the bindings as already cleared.
   */
  private EditableTopBarFragment target;

  private View view2131165227;

  private View view2131165233;

  private View view2131165254;

  private View view2131165263;

  private View view2131165359;

  public EditableTopBarFragment_ViewBinding(final EditableTopBarFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws an exception naming the field if the layout lacks the id or the
    // view has the wrong type.
    target.titleText = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleText'", TextView.class);
    target.editingTitleText = Utils.findRequiredViewAsType(source, R.id.editingTitle, "field 'editingTitleText'", TextView.class);
    target.topbar = Utils.findRequiredView(source, R.id.regularBar, "field 'topbar'");
    target.editTopbar = Utils.findRequiredView(source, R.id.editBar, "field 'editTopbar'");
    view = Utils.findRequiredView(source, R.id.edit, "method 'edit'");
    // Kept so unbind can detach this button's listener; the same holds for the four other view
    // fields.
    view2131165263 = view;
    // DebouncingOnClickListener ignores a click that arrives before the previous one has been
    // handled, so a quick double tap calls edit only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.edit(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cancelEdit, "method 'cancelEdit'");
    view2131165233 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelEdit(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.back, "method 'back'");
    view2131165227 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.refresh, "method 'refresh'");
    view2131165359 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.refresh(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.delete, "method 'delete'");
    view2131165254 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.delete(p0);
      }
    });
    // The same views as the edit, cancelEdit and back click targets, collected in a list so the
    // fragment can style them in one loop.
    target.buttons = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.cancelEdit, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.edit, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.back, "field 'buttons'", Button.class));
  }

  @Override
  public void unbind() {
    EditableTopBarFragment target = this.target;
    // A second unbind call fails here instead of touching the already cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleText = null;
    target.editingTitleText = null;
    target.topbar = null;
    target.editTopbar = null;
    target.buttons = null;

    // Removing each listener stops later taps from calling into a fragment whose views were
    // released.
    view2131165263.setOnClickListener(null);
    view2131165263 = null;
    view2131165233.setOnClickListener(null);
    view2131165233 = null;
    view2131165227.setOnClickListener(null);
    view2131165227 = null;
    view2131165359.setOnClickListener(null);
    view2131165359 = null;
    view2131165254.setOnClickListener(null);
    view2131165254 = null;
  }
}

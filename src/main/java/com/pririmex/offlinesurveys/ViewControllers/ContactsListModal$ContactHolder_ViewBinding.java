/*
 * Attaches the contact row's email TextView to a ContactsListModal.ContactHolder, on top of the
 * row fields the ListModal superclass binding fills, and clears it again on unbind.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.pririmex.offlinesurveys.R;

public class ContactsListModal$ContactHolder_ViewBinding extends ListModal$ListHolder_ViewBinding {
  private ContactsListModal.ContactHolder target;

  public ContactsListModal$ContactHolder_ViewBinding(ContactsListModal.ContactHolder target,
      View source) {
    super(target, source);

    this.target = target;

    target.email = Utils.findRequiredViewAsType(source, R.id.email, "field 'email'", TextView.class);
  }

  @Override
  public void unbind() {
    ContactsListModal.ContactHolder target = this.target;
    // A second unbind call fails here instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.email = null;

    super.unbind();
  }
}

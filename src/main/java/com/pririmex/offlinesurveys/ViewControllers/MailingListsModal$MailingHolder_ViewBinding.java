/*
 * Binds the count TextView of a MailingListsModal.MailingHolder on top of the views its parent
 * binding attaches, and releases both again in unbind, after which a second unbind throws.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.pririmex.offlinesurveys.R;

public class MailingListsModal$MailingHolder_ViewBinding extends ListModal$ListHolder_ViewBinding {
  private MailingListsModal.MailingHolder target;

  public MailingListsModal$MailingHolder_ViewBinding(MailingListsModal.MailingHolder target,
      View source) {
    super(target, source);

    this.target = target;

    // ButterKnife throws if the row layout has no R.id.count view, so the mailing list row layout
    // must contain it.
    target.count = Utils.findRequiredViewAsType(source, R.id.count, "field 'count'", TextView.class);
  }

  @Override
  public void unbind() {
    MailingListsModal.MailingHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.count = null;

    super.unbind();
  }
}

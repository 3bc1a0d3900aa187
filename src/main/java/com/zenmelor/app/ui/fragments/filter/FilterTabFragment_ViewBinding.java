/*
 * Binds and unbinds FilterTabFragment's two view fields: the constructor looks up the search box
 * and the list in the inflated view, and unbind sets both fields back to null.
 */
package com.zenmelor.app.ui.fragments.filter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenmelor.app.R;

public class FilterTabFragment_ViewBinding implements Unbinder {
  private FilterTabFragment target;

  @UiThread
  public FilterTabFragment_ViewBinding(FilterTabFragment target, View source) {
    this.target = target;

    // Throws if no view has this id or the view is of another type; the quoted text names the
    // field in that error.
    target.editSearch = Utils.findRequiredViewAsType(source, R.id.edit_search, "field 'editSearch'", EditText.class);
    target.recyclerViewOptions = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerViewOptions'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FilterTabFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped before its fields are cleared, so a second unbind fails with the
    // exception above.
    this.target = null;

    target.editSearch = null;
    target.recyclerViewOptions = null;
  }
}

package com.zenmelor.app.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenmelor.app.R;

/**
 * Looks up the search field, the progress bar and the address list when the fragment binds. Each
 * lookup fails with an exception if the id is missing or the view has the wrong type.
 */
public class UserAddressFragment_ViewBinding implements Unbinder {
  private UserAddressFragment target;

  @UiThread
  public UserAddressFragment_ViewBinding(UserAddressFragment target, View source) {
    this.target = target;

    target.editLocation = Utils.findRequiredViewAsType(source, R.id.edit_location, "field 'editLocation'", EditText.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
    target.recyclerViewLocations = Utils.findRequiredViewAsType(source, R.id.recent_addrs_rv, "field 'recyclerViewLocations'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UserAddressFragment target = this.target;
    // unbind may run only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editLocation = null;
    target.progressBar = null;
    target.recyclerViewLocations = null;
  }
}

/*
 * Looks up the fragment's three layouts in the inflated view and stores them in its fields,
 * throwing if any id is missing or has the wrong type. unbind sets those fields and the stored
 * target to null, and calling it a second time throws IllegalStateException.
 */
package com.zenmelor.app.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenmelor.app.R;

public class ProfilePhotosFragment_ViewBinding implements Unbinder {
  private ProfilePhotosFragment target;

  @UiThread
  public ProfilePhotosFragment_ViewBinding(ProfilePhotosFragment target, View source) {
    this.target = target;

    target.progressLayout = Utils.findRequiredViewAsType(source, R.id.progressLayout, "field 'progressLayout'", RelativeLayout.class);
    target.layout_no_images = Utils.findRequiredViewAsType(source, R.id.layout_no_images, "field 'layout_no_images'", RelativeLayout.class);
    target.layout_images = Utils.findRequiredViewAsType(source, R.id.layout_photos, "field 'layout_images'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The local copy keeps the fragment reachable for clearing its fields after the target field
    // itself is set to null.
    ProfilePhotosFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressLayout = null;
    target.layout_no_images = null;
    target.layout_images = null;
  }
}

/*
 * Connects the dialog's accept button to its onBtnLoginClick handler and removes that link again
 * in unbind. If btn_accept is absent from the source view, the constructor throws through
 * findRequiredView. unbind may run only once; a second call throws IllegalStateException.
 */
package com.zenmelor.app.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenmelor.app.R;

public class ProfilePhotoTutorialDialog_ViewBinding implements Unbinder {
  private ProfilePhotoTutorialDialog target;

  private View view2131296343;

  @UiThread
  public ProfilePhotoTutorialDialog_ViewBinding(final ProfilePhotoTutorialDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_accept, "method 'onBtnLoginClick'");
    view2131296343 = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a fast double tap
    // does not fire the dialog callback twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnLoginClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131296343.setOnClickListener(null);
    view2131296343 = null;
  }
}

/*
 * Connects the two click handlers of LoginInitFragment to its views. The constructor finds the
 * sign-in and close views in source and gives each a DebouncingOnClickListener that forwards the
 * click to the fragment. unbind removes those listeners and clears every reference.
 */
package com.zenmelor.app.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenmelor.app.R;

public class LoginInitFragment_ViewBinding implements Unbinder {
  private LoginInitFragment target;

  private View signInButtonView;
  private View imgBtnCloseView;

  @UiThread
  public LoginInitFragment_ViewBinding(final LoginInitFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from source, and the string names the method for
    // its error message.
    view = Utils.findRequiredView(source, R.id.signInButton, "method 'onBtnSigninClick'");
    signInButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onBtnSigninClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_btn_close, "method 'onBtnCloseClick'");
    imgBtnCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onBtnCloseClick(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // target is cleared on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    signInButtonView.setOnClickListener(null);
    signInButtonView = null;
    imgBtnCloseView.setOnClickListener(null);
    imgBtnCloseView = null;
  }
}

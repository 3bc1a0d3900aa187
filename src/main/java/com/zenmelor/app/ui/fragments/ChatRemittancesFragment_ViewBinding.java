/*
 * Connects the fragment's attachment button to onBtnAttachmentClick through a ButterKnife
 * DebouncingOnClickListener. The constructor looks the button up with findRequiredView, which
 * fails when the layout lacks btn_attachment. unbind detaches the listener and drops both
 * references, and a second call throws IllegalStateException because target is already null.
 */
package com.zenmelor.app.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenmelor.app.R;

public class ChatRemittancesFragment_ViewBinding implements Unbinder {
  private ChatRemittancesFragment target;

  private View view2131296344;

  @UiThread
  public ChatRemittancesFragment_ViewBinding(final ChatRemittancesFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_attachment, "method 'onBtnAttachmentClick'");
    view2131296344 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnAttachmentClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;


    view2131296344.setOnClickListener(null);
    view2131296344 = null;
  }
}

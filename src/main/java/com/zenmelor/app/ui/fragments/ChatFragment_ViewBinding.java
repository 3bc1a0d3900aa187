/*
 * Connects the attachment button in a ChatFragment's view to onBtnAttachmentClick, and removes
 * that connection again on unbind.
 */
package com.zenmelor.app.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenmelor.app.R;

public class ChatFragment_ViewBinding implements Unbinder {
  private ChatFragment target;

  private View view2131296344;

  @UiThread
  public ChatFragment_ViewBinding(final ChatFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the layout lacks btn_attachment; the string names the bound method for that error
    // message.
    view = Utils.findRequiredView(source, R.id.btn_attachment, "method 'onBtnAttachmentClick'");
    view2131296344 = view;
    // The debouncing listener ignores a click that follows another too quickly.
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
    // A second unbind throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131296344.setOnClickListener(null);
    view2131296344 = null;
  }
}

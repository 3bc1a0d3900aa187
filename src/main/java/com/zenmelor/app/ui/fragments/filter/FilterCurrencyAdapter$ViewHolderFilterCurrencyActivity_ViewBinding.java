/*
 * Connects a currency row's name label and switch to the matching fields of the row holder, and
 * clears them again on unbind. The constructor finds each view by id and type, and ButterKnife's
 * findRequiredViewAsType throws if a view is absent or has a different type.
 */
package com.zenmelor.app.ui.fragments.filter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenmelor.app.R;

public class FilterCurrencyAdapter$ViewHolderFilterCurrencyActivity_ViewBinding implements Unbinder {
  private FilterCurrencyAdapter.ViewHolderFilterCurrencyActivity target;

  @UiThread
  public FilterCurrencyAdapter$ViewHolderFilterCurrencyActivity_ViewBinding(
      FilterCurrencyAdapter.ViewHolderFilterCurrencyActivity target, View source) {
    this.target = target;

    target.currencyName = Utils.findRequiredViewAsType(source, R.id.currency_name, "field 'currencyName'", TextView.class);
    target.aSwitch = Utils.findRequiredViewAsType(source, R.id.currency_switch, "field 'aSwitch'", Switch.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FilterCurrencyAdapter.ViewHolderFilterCurrencyActivity target = this.target;
    // Dropping the target reference first means a second unbind call fails here instead of
    // silently clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.currencyName = null;
    target.aSwitch = null;
  }
}

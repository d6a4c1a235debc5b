/*
 * Wraps the menu_text layout, whose root TextView is also its only bound view and is returned by
 * getRoot.
 */
package com.ixbelor.pro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.ixbelor.pro.R;

public final class MenuTextBinding implements ViewBinding {
  private final TextView rootView;

  private MenuTextBinding(TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  public TextView getRoot() {
    return rootView;
  }

  public static MenuTextBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static MenuTextBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.menu_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static MenuTextBinding bind(View rootView) {
    // There are no children to look up, so this explicit check is what rejects a null root.
    // Without it, the cast below would let null through into the binding.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other view type throws ClassCastException.
    return new MenuTextBinding((TextView) rootView);
  }
}

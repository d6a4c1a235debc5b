/*
 * Binds the item_suggestion layout, a RelativeLayout root with a search icon ImageView and a
 * suggestion title TextView, through the same inflate-then-bind path.
 */
package com.ixbelor.pro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.ixbelor.pro.R;

/** 绑定类 */
public final class ItemSuggestionBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final ImageView searchIcon;

  public final TextView suggestionTitle;

  private ItemSuggestionBinding(RelativeLayout rootView, ImageView searchIcon,
      TextView suggestionTitle) {
    this.rootView = rootView;
    this.searchIcon = searchIcon;
    this.suggestionTitle = suggestionTitle;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static ItemSuggestionBinding inflate(LayoutInflater inflater) {
    // A null parent is passed, so the root is created without a container's layout parameters and
    // stays detached.
    return inflate(inflater, null, false);
  }

  public static ItemSuggestionBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_suggestion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemSuggestionBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.search_icon;
      ImageView searchIcon = rootView.findViewById(id);
      if (searchIcon == null) {
        break missingId;
      }

      id = R.id.suggestion_title;
      TextView suggestionTitle = rootView.findViewById(id);
      if (suggestionTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a RelativeLayout, even when
      // both children were found.
      return new ItemSuggestionBinding((RelativeLayout) rootView, searchIcon, suggestionTitle);
    }
    // id still holds the lookup that failed. getResourceName turns it into a readable
    // package:type/name string for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

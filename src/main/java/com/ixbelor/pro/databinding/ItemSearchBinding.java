/*
 * Binds the views of the item_search layout to typed final fields: a ConstraintLayout root, three
 * MaterialButtons, a divider View, a thumbnail ImageView and a title TextView. The inflate
 * overloads build the tree from R.layout.item_search and pass it to bind. bind looks up each child
 * by ID and fails fast if any is absent, so a returned binding never holds a null field.
 */
package com.ixbelor.pro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.ixbelor.pro.R;

public final class ItemSearchBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final MaterialButton buttonMusic;

  public final MaterialButton buttonPlay;

  public final MaterialButton buttonVideo;

  public final View divider;

  public final ImageView thumbnail;

  public final TextView title;

  private ItemSearchBinding(ConstraintLayout rootView, MaterialButton buttonMusic,
      MaterialButton buttonPlay, MaterialButton buttonVideo, View divider, ImageView thumbnail,
      TextView title) {
    this.rootView = rootView;
    this.buttonMusic = buttonMusic;
    this.buttonPlay = buttonPlay;
    this.buttonVideo = buttonVideo;
    this.divider = divider;
    this.thumbnail = thumbnail;
    this.title = title;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ItemSearchBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemSearchBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The layout is always inflated with attachToRoot false, so the returned view is the layout
    // root itself. A non-null parent still supplies layout parameters, and attaching is done by
    // hand below. Passing true for attachToParent with a null parent throws NullPointerException
    // at addView.
    View root = inflater.inflate(R.layout.item_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemSearchBinding bind(View rootView) {
    // id is set before each lookup, so after a break it names the first ID that was not found. The
    // checks run in field order: if button_music exists but button_play does not, the message
    // names button_play.
    int id;
    missingId: {
      id = R.id.button_music;
      MaterialButton buttonMusic = rootView.findViewById(id);
      if (buttonMusic == null) {
        break missingId;
      }

      id = R.id.button_play;
      MaterialButton buttonPlay = rootView.findViewById(id);
      if (buttonPlay == null) {
        break missingId;
      }

      id = R.id.button_video;
      MaterialButton buttonVideo = rootView.findViewById(id);
      if (buttonVideo == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.thumbnail;
      ImageView thumbnail = rootView.findViewById(id);
      if (thumbnail == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      return new ItemSearchBinding((ConstraintLayout) rootView, buttonMusic, buttonPlay,
          buttonVideo, divider, thumbnail, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the mini_player layout to final fields: a LinearLayout root, close and play/pause
 * ImageViews, a title TextView and a ConstraintLayout found by ID. Inflation goes through bind,
 * which checks each looked-up child in turn and throws on the first absent ID.
 */
package com.ixbelor.pro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.ixbelor.pro.R;

/** 迷你播放窗口 */
public final class MiniPlayerBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final ImageView closePlayer;

  /**
   * Always the same object as rootView, because bind casts the root instead of looking it up by
   * ID. container and getRoot() are therefore interchangeable. A root that is not a LinearLayout
   * fails with ClassCastException.
   */
  public final LinearLayout container;

  public final TextView musicTitle;

  public final ConstraintLayout parentContainer;

  public final ImageView playPauseButton;

  private MiniPlayerBinding(LinearLayout rootView, ImageView closePlayer, LinearLayout container,
      TextView musicTitle, ConstraintLayout parentContainer, ImageView playPauseButton) {
    this.rootView = rootView;
    this.closePlayer = closePlayer;
    this.container = container;
    this.musicTitle = musicTitle;
    this.parentContainer = parentContainer;
    this.playPauseButton = playPauseButton;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static MiniPlayerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static MiniPlayerBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view the layout root. When
    // attachToParent is true the root is added to parent afterwards, which throws
    // NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.mini_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static MiniPlayerBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.close_player;
      ImageView closePlayer = rootView.findViewById(id);
      if (closePlayer == null) {
        break missingId;
      }

      // 根布局本身即为容器
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.music_title;
      TextView musicTitle = rootView.findViewById(id);
      if (musicTitle == null) {
        break missingId;
      }

      id = R.id.parent_container;
      // findViewById also searches descendants at any depth, so this view need not be a direct
      // child of the root.
      ConstraintLayout parentContainer = rootView.findViewById(id);
      if (parentContainer == null) {
        break missingId;
      }

      id = R.id.play_pause_button;
      ImageView playPauseButton = rootView.findViewById(id);
      if (playPauseButton == null) {
        break missingId;
      }

      return new MiniPlayerBinding((LinearLayout) rootView, closePlayer, container, musicTitle,
          parentContainer, playPauseButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

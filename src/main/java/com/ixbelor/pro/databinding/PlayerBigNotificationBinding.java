/*
 * Binds the player_big_notification layout to final fields: a LinearLayout root, album art, close,
 * pause and play ImageViews, album, author and song TextViews, and a ProgressBar. The inflate
 * overloads create the tree and pass it to bind. bind checks all eight children in field order and
 * throws NullPointerException naming the first one missing, so callers can use every field without
 * null checks.
 */
package com.ixbelor.pro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.ixbelor.pro.R;

public final class PlayerBigNotificationBinding implements ViewBinding {
  /**
   * Private; getRoot returns it typed as LinearLayout rather than the plain View of the
   * ViewBinding interface.
   */
  private final LinearLayout rootView;

  public final ImageView playerAlbumArt;

  public final TextView playerAlbumTitle;

  public final TextView playerAuthorName;

  public final ImageView playerClose;

  public final ImageView playerPause;

  public final ImageView playerPlay;

  public final ProgressBar playerProgressBar;

  public final TextView playerSongName;

  private PlayerBigNotificationBinding(LinearLayout rootView, ImageView playerAlbumArt,
      TextView playerAlbumTitle, TextView playerAuthorName, ImageView playerClose,
      ImageView playerPause, ImageView playerPlay, ProgressBar playerProgressBar,
      TextView playerSongName) {
    this.rootView = rootView;
    this.playerAlbumArt = playerAlbumArt;
    this.playerAlbumTitle = playerAlbumTitle;
    this.playerAuthorName = playerAuthorName;
    this.playerClose = playerClose;
    this.playerPause = playerPause;
    this.playerPlay = playerPlay;
    this.playerProgressBar = playerProgressBar;
    this.playerSongName = playerSongName;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static PlayerBigNotificationBinding inflate(LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  public static PlayerBigNotificationBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.player_big_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PlayerBigNotificationBinding bind(View rootView) {
    int id;
    // Each step stores the ID before its lookup and breaks out of this block on null; the code
    // after the block runs only after such a break. With player_album_art present and
    // player_album_title missing, id equals R.id.player_album_title at the break, and the message
    // reports that name.
    missingId: {
      id = R.id.player_album_art;
      ImageView playerAlbumArt = rootView.findViewById(id);
      if (playerAlbumArt == null) {
        break missingId;
      }

      id = R.id.player_album_title;
      TextView playerAlbumTitle = rootView.findViewById(id);
      if (playerAlbumTitle == null) {
        break missingId;
      }

      id = R.id.player_author_name;
      TextView playerAuthorName = rootView.findViewById(id);
      if (playerAuthorName == null) {
        break missingId;
      }

      id = R.id.player_close;
      ImageView playerClose = rootView.findViewById(id);
      if (playerClose == null) {
        break missingId;
      }

      id = R.id.player_pause;
      ImageView playerPause = rootView.findViewById(id);
      if (playerPause == null) {
        break missingId;
      }

      id = R.id.player_play;
      ImageView playerPlay = rootView.findViewById(id);
      if (playerPlay == null) {
        break missingId;
      }

      id = R.id.player_progress_bar;
      ProgressBar playerProgressBar = rootView.findViewById(id);
      if (playerProgressBar == null) {
        break missingId;
      }

      id = R.id.player_song_name;
      TextView playerSongName = rootView.findViewById(id);
      if (playerSongName == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded. The root cast throws ClassCastException for
      // a root that is not a LinearLayout.
      return new PlayerBigNotificationBinding((LinearLayout) rootView, playerAlbumArt,
          playerAlbumTitle, playerAuthorName, playerClose, playerPause, playerPlay,
          playerProgressBar, playerSongName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

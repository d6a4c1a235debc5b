/*
 * Binds the player_small_notification layout: a RelativeLayout root with album art, close, pause
 * and play ImageViews and author and song TextViews. Unlike the big notification binding, it has
 * no album-title or progress-bar fields. bind requires all six children to be present and throws
 * on the first missing one.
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

public final class PlayerSmallNotificationBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final ImageView playerAlbumArt;

  public final TextView playerAuthorName;

  public final ImageView playerClose;

  public final ImageView playerPause;

  public final ImageView playerPlay;

  public final TextView playerSongName;

  private PlayerSmallNotificationBinding(RelativeLayout rootView, ImageView playerAlbumArt,
      TextView playerAuthorName, ImageView playerClose, ImageView playerPause,
      ImageView playerPlay, TextView playerSongName) {
    this.rootView = rootView;
    this.playerAlbumArt = playerAlbumArt;
    this.playerAuthorName = playerAuthorName;
    this.playerClose = playerClose;
    this.playerPause = playerPause;
    this.playerPlay = playerPlay;
    this.playerSongName = playerSongName;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static PlayerSmallNotificationBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static PlayerSmallNotificationBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent, when given, only supplies layout parameters here. The root is attached
    // separately below, so the method always returns the layout root. Passing true for
    // attachToParent with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.player_small_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PlayerSmallNotificationBinding bind(View rootView) {
    // Holds the ID of the current lookup, so the exception after the labeled block can name the
    // one that failed.
    int id;
    missingId: {
      id = R.id.player_album_art;
      // A null rootView fails at this first call with a plain NullPointerException, not the
      // missing-ID message.
      ImageView playerAlbumArt = rootView.findViewById(id);
      if (playerAlbumArt == null) {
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

      id = R.id.player_song_name;
      TextView playerSongName = rootView.findViewById(id);
      if (playerSongName == null) {
        break missingId;
      }

      return new PlayerSmallNotificationBinding((RelativeLayout) rootView, playerAlbumArt,
          playerAuthorName, playerClose, playerPause, playerPlay, playerSongName);
    }
    // getResourceName resolves the integer ID to its package:type/name form for the message. The
    // exception thrown is a NullPointerException, not a resource exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

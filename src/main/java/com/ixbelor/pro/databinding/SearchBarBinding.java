/*
 * Binds the search_bar layout, whose views are inflated straight into a caller-supplied parent
 * that then serves as the binding's root. bind looks up the card, close button, logo, linear
 * layout and SearchEditText beneath that root and throws on the first absent one.
 */
package com.ixbelor.pro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;
import com.ixbelor.pro.R;
import com.ixbelor.pro.ui.widget.SearchEditText;

/** 搜索框 */
public final class SearchBarBinding implements ViewBinding {
  /**
   * Typed as plain View because inflate uses the caller's parent as the root rather than a view
   * created by the layout.
   */
  private final View rootView;

  /** 卡片背景 */
  public final MaterialCardView searchCardView;

  /** 退出按钮 */
  public final ImageView searchCloseBtn;

  public final ImageView searchImageViewLogo;

  public final LinearLayout searchLinearLayout;

  /** 前台输入框 */
  public final SearchEditText searchSearchEditText;

  private SearchBarBinding(View rootView, MaterialCardView searchCardView, ImageView searchCloseBtn,
      ImageView searchImageViewLogo, LinearLayout searchLinearLayout,
      SearchEditText searchSearchEditText) {
    this.rootView = rootView;
    this.searchCardView = searchCardView;
    this.searchCloseBtn = searchCloseBtn;
    this.searchImageViewLogo = searchImageViewLogo;
    this.searchLinearLayout = searchLinearLayout;
    this.searchSearchEditText = searchSearchEditText;
  }

  @Override
  public View getRoot() {
    return rootView;
  }

  public static SearchBarBinding inflate(LayoutInflater inflater, ViewGroup parent) {
    // A parent is required because the layout is always attached into it; this class has no
    // overload without one.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent. Its return value is ignored
    // and bind searches parent instead, so the binding's root is parent itself.
    inflater.inflate(R.layout.search_bar, parent);
    return bind(parent);
  }

  public static SearchBarBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.search_cardView;
      MaterialCardView searchCardView = rootView.findViewById(id);
      if (searchCardView == null) {
        break missingId;
      }

      id = R.id.search_close_btn;
      ImageView searchCloseBtn = rootView.findViewById(id);
      if (searchCloseBtn == null) {
        break missingId;
      }

      id = R.id.search_imageView_logo;
      ImageView searchImageViewLogo = rootView.findViewById(id);
      if (searchImageViewLogo == null) {
        break missingId;
      }

      id = R.id.search_linearLayout;
      LinearLayout searchLinearLayout = rootView.findViewById(id);
      if (searchLinearLayout == null) {
        break missingId;
      }

      id = R.id.search_searchEditText;
      SearchEditText searchSearchEditText = rootView.findViewById(id);
      if (searchSearchEditText == null) {
        break missingId;
      }

      // rootView is passed uncast, so no root type is enforced; only the five children must exist.
      return new SearchBarBinding(rootView, searchCardView, searchCloseBtn, searchImageViewLogo,
          searchLinearLayout, searchSearchEditText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

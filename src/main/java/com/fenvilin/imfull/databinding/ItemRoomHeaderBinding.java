/*
 * Binds the item_room_header layout, whose root is a single TextView. bind needs no id lookups
 * here, because the root itself serves both as getRoot() and as roomHeaderTitle.
 */
package com.fenvilin.imfull.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenvilin.imfull.R;

public final class ItemRoomHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * Always the same object as rootView.
   */
  @NonNull
  public final TextView roomHeaderTitle;

  private ItemRoomHeaderBinding(@NonNull TextView rootView, @NonNull TextView roomHeaderTitle) {
    this.rootView = rootView;
    this.roomHeaderTitle = roomHeaderTitle;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRoomHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRoomHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_room_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRoomHeaderBinding bind(@NonNull View rootView) {
    // The @NonNull annotation is not enforced at runtime. This explicit check turns a null
    // argument into an exception with the message "rootView" instead of a binding that holds null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the view passed in is not a TextView.
    TextView roomHeaderTitle = (TextView) rootView;

    return new ItemRoomHeaderBinding((TextView) rootView, roomHeaderTitle);
  }
}

/*
 * Gives typed access to the item_room_row layout: a LinearLayout root with the Button roomAction
 * and the text views roomSub and roomTitle. The inflate overloads create the tree and pass the new
 * root to bind. bind resolves the three children in order and throws on the first absent one, so a
 * returned binding never holds a null field.
 */
package com.fenvilin.imfull.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvilin.imfull.R;

public final class ItemRoomRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as Button; if the view under this id is some other type, the assignment from the
   * generic lookup throws ClassCastException.
   */
  @NonNull
  public final Button roomAction;

  @NonNull
  public final TextView roomSub;

  @NonNull
  public final TextView roomTitle;

  private ItemRoomRowBinding(@NonNull LinearLayout rootView, @NonNull Button roomAction,
      @NonNull TextView roomSub, @NonNull TextView roomTitle) {
    this.rootView = rootView;
    this.roomAction = roomAction;
    this.roomSub = roomSub;
    this.roomTitle = roomTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRoomRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRoomRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here while still passing the parent lets the root take the parent's layout
    // parameters without being added to it yet.
    View root = inflater.inflate(R.layout.item_room_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRoomRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump past the return to the shared error code
    // below. The block cannot end normally, because its last statement returns.
    missingId: {
      id = R.id.roomAction;
      Button roomAction = ViewBindings.findChildViewById(rootView, id);
      if (roomAction == null) {
        break missingId;
      }

      id = R.id.roomSub;
      TextView roomSub = ViewBindings.findChildViewById(rootView, id);
      if (roomSub == null) {
        break missingId;
      }

      id = R.id.roomTitle;
      TextView roomTitle = ViewBindings.findChildViewById(rootView, id);
      if (roomTitle == null) {
        break missingId;
      }

      return new ItemRoomRowBinding((LinearLayout) rootView, roomAction, roomSub, roomTitle);
    }
    // id still holds the value assigned just before the failed lookup, for example R.id.roomSub
    // when roomAction was found but roomSub was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

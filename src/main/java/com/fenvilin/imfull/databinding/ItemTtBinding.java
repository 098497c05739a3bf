/*
 * Binds the item_tt layout, a LinearLayout root with the two text views ttSub and ttTitle. Both
 * inflate overloads inflate detached, optionally attach, then call bind. bind checks ttSub before
 * ttTitle and throws, naming whichever one it finds missing first.
 */
package com.fenvilin.imfull.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvilin.imfull.R;

public final class ItemTtBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ttSub;

  @NonNull
  public final TextView ttTitle;

  private ItemTtBinding(@NonNull LinearLayout rootView, @NonNull TextView ttSub,
      @NonNull TextView ttTitle) {
    this.rootView = rootView;
    this.ttSub = ttSub;
    this.ttTitle = ttTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTtBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, so the returned root is a detached view with no
    // parent layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTtBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_tt, parent, false);
    // Inflating detached and then calling addView builds the same tree as inflating attached. The
    // difference is that the value returned by inflate stays the item root rather than the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTtBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // If both views are missing, only ttSub is reported, because the first failure breaks out
      // before ttTitle is tried.
      id = R.id.ttSub;
      TextView ttSub = ViewBindings.findChildViewById(rootView, id);
      if (ttSub == null) {
        break missingId;
      }

      id = R.id.ttTitle;
      TextView ttTitle = ViewBindings.findChildViewById(rootView, id);
      if (ttTitle == null) {
        break missingId;
      }

      // The root is cast without a check, so a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ItemTtBinding((LinearLayout) rootView, ttSub, ttTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

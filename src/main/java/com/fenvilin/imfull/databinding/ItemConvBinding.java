/*
 * Wraps the item_conv layout and exposes the views convBadge, convSub and convTitle as final
 * fields that are fixed at construction. Both inflate methods lead into bind. bind checks the ids
 * in that order and either builds the binding or throws, naming the first absent id.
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

public final class ItemConvBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView convBadge;

  @NonNull
  public final TextView convSub;

  @NonNull
  public final TextView convTitle;

  private ItemConvBinding(@NonNull LinearLayout rootView, @NonNull TextView convBadge,
      @NonNull TextView convSub, @NonNull TextView convTitle) {
    this.rootView = rootView;
    this.convBadge = convBadge;
    this.convSub = convSub;
    this.convTitle = convTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConvBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form passes a null parent, so the root gets no layout parameters from a
    // container and is not attached to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_conv, parent, false);
    if (attachToParent) {
      // The parent must be non-null here; a null parent with attachToParent true throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConvBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.convBadge;
      // ViewBindings.findChildViewById searches only below rootView and never matches rootView
      // itself. A null result therefore means no descendant carries this id.
      TextView convBadge = ViewBindings.findChildViewById(rootView, id);
      if (convBadge == null) {
        break missingId;
      }

      id = R.id.convSub;
      TextView convSub = ViewBindings.findChildViewById(rootView, id);
      if (convSub == null) {
        break missingId;
      }

      id = R.id.convTitle;
      TextView convTitle = ViewBindings.findChildViewById(rootView, id);
      if (convTitle == null) {
        break missingId;
      }

      return new ItemConvBinding((LinearLayout) rootView, convBadge, convSub, convTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName turns the int id into its resource name for the message. The exception type
    // is NullPointerException even though nothing null was dereferenced.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps an inflated item_canteen layout and holds typed references to its head text, image and
 * time views, so callers can reach them without looking each one up. Both inflate paths end in
 * bind, which finds every required child under the root and fails with a NullPointerException
 * naming the first one it cannot find.
 */
package com.fenvilin.imfull.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvilin.imfull.R;

public final class ItemCanteenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView canteenHead;

  @NonNull
  public final ImageView canteenImage;

  @NonNull
  public final TextView canteenTime;

  private ItemCanteenBinding(@NonNull LinearLayout rootView, @NonNull TextView canteenHead,
      @NonNull ImageView canteenImage, @NonNull TextView canteenTime) {
    this.rootView = rootView;
    this.canteenHead = canteenHead;
    this.canteenImage = canteenImage;
    this.canteenTime = canteenTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCanteenBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes get no parent layout params, so the caller's
    // container decides its size.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCanteenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and adds the view separately, so when attachToParent is true,
    // parent must not be null or addView throws.
    View root = inflater.inflate(R.layout.item_canteen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCanteenBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its ID kept for the error message.
    int id;
    missingId: {
      id = R.id.canteenHead;
      TextView canteenHead = ViewBindings.findChildViewById(rootView, id);
      if (canteenHead == null) {
        break missingId;
      }

      id = R.id.canteenImage;
      ImageView canteenImage = ViewBindings.findChildViewById(rootView, id);
      if (canteenImage == null) {
        break missingId;
      }

      id = R.id.canteenTime;
      TextView canteenTime = ViewBindings.findChildViewById(rootView, id);
      if (canteenTime == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; binding any other root view throws
      // ClassCastException.
      return new ItemCanteenBinding((LinearLayout) rootView, canteenHead, canteenImage,
          canteenTime);
    }
    // Turns the integer ID into its full resource name so the error says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

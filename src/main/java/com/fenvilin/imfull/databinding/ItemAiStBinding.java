/*
 * Holds typed references to the three text views stDir, stOrigin and stTrans of the item_ai_st
 * layout, so callers can reach them without repeated lookups. Either inflate overload builds the
 * view tree and hands its root to bind. A caller that already has an inflated view can call bind
 * directly. bind finds each child by id and throws if any is absent, so a returned binding never
 * holds a null field.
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

public final class ItemAiStBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView stDir;

  @NonNull
  public final TextView stOrigin;

  @NonNull
  public final TextView stTrans;

  private ItemAiStBinding(@NonNull LinearLayout rootView, @NonNull TextView stDir,
      @NonNull TextView stOrigin, @NonNull TextView stTrans) {
    this.rootView = rootView;
    this.stDir = stDir;
    this.stOrigin = stOrigin;
    this.stTrans = stTrans;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAiStBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAiStBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false, so the parent only supplies layout parameters and the
    // explicit addView below does the attaching. Passing true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.item_ai_st, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAiStBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id before searching, so a break leaves id holding the first id that
    // was not found. For example, a missing stOrigin skips the stTrans check, and the message
    // names stOrigin.
    missingId: {
      id = R.id.stDir;
      TextView stDir = ViewBindings.findChildViewById(rootView, id);
      if (stDir == null) {
        break missingId;
      }

      id = R.id.stOrigin;
      TextView stOrigin = ViewBindings.findChildViewById(rootView, id);
      if (stOrigin == null) {
        break missingId;
      }

      id = R.id.stTrans;
      TextView stTrans = ViewBindings.findChildViewById(rootView, id);
      if (stTrans == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new ItemAiStBinding((LinearLayout) rootView, stDir, stOrigin, stTrans);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the item_ai_qa layout: a text bubble inside a wrapper, a horizontally
 * scrolling strip holding an image row, and the LinearLayout root, also exposed as qaRow. inflate
 * builds the tree and defers to bind, which checks the four children in order and throws on the
 * first absent one. Only a tree with all of them becomes a binding, and its fields never change
 * afterwards.
 */
package com.fenvilin.imfull.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvilin.imfull.R;

public final class ItemAiQaBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind stores the same object in qaRow.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView qaBubble;

  @NonNull
  public final LinearLayout qaBubbleWrap;

  /**
   * A LinearLayout found separately from qaImageScroll, so callers can add image views to it
   * without reaching through the scroll view.
   */
  @NonNull
  public final LinearLayout qaImageRow;

  @NonNull
  public final HorizontalScrollView qaImageScroll;

  /**
   * Set by casting the root, not by lookup, so it never causes a missing-view error.
   */
  @NonNull
  public final LinearLayout qaRow;

  /**
   * Private; reached only from bind once all four lookups have returned views.
   */
  private ItemAiQaBinding(@NonNull LinearLayout rootView, @NonNull TextView qaBubble,
      @NonNull LinearLayout qaBubbleWrap, @NonNull LinearLayout qaImageRow,
      @NonNull HorizontalScrollView qaImageScroll, @NonNull LinearLayout qaRow) {
    this.rootView = rootView;
    this.qaBubble = qaBubble;
    this.qaBubbleWrap = qaBubbleWrap;
    this.qaImageRow = qaImageRow;
    this.qaImageScroll = qaImageScroll;
    this.qaRow = qaRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAiQaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAiQaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for the root's layout parameters; attaching happens below so that bind
    // gets the item root.
    View root = inflater.inflate(R.layout.item_ai_qa, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks qaBubble, qaBubbleWrap, qaImageRow and qaImageScroll in that order; a tree missing both
   * image views reports qaImageRow.
   */
  @NonNull
  public static ItemAiQaBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the first missing one is reported.
    int id;
    missingId: {
      id = R.id.qaBubble;
      TextView qaBubble = ViewBindings.findChildViewById(rootView, id);
      if (qaBubble == null) {
        break missingId;
      }

      id = R.id.qaBubbleWrap;
      LinearLayout qaBubbleWrap = ViewBindings.findChildViewById(rootView, id);
      if (qaBubbleWrap == null) {
        break missingId;
      }

      id = R.id.qaImageRow;
      LinearLayout qaImageRow = ViewBindings.findChildViewById(rootView, id);
      if (qaImageRow == null) {
        break missingId;
      }

      id = R.id.qaImageScroll;
      // The lookup result is cast on assignment, so a view with this id that is not a
      // HorizontalScrollView throws ClassCastException.
      HorizontalScrollView qaImageScroll = ViewBindings.findChildViewById(rootView, id);
      if (qaImageScroll == null) {
        break missingId;
      }

      // Taken after the last lookup, so id still holds qaImageScroll; a root of another type
      // throws ClassCastException.
      LinearLayout qaRow = (LinearLayout) rootView;

      return new ItemAiQaBinding((LinearLayout) rootView, qaBubble, qaBubbleWrap, qaImageRow,
          qaImageScroll, qaRow);
    }
    // The resource name of the failed id is looked up only on this path, so successful binds never
    // perform it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

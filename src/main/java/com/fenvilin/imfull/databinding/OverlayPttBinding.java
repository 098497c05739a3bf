/*
 * Binds the overlay_ptt layout, a LinearLayout root holding five text views. The inflate overloads
 * build and optionally attach the tree, then pass it to bind. bind resolves pttCancelOpt, pttHint,
 * pttMic, pttSeconds and pttTextOpt by id and takes pttPanel from the root. If any lookup fails,
 * it throws with the name of the first missing id.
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

public final class OverlayPttBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pttCancelOpt;

  @NonNull
  public final TextView pttHint;

  @NonNull
  public final TextView pttMic;

  /**
   * This is the same object as rootView, so getRoot() and this field always refer to one view.
   */
  @NonNull
  public final LinearLayout pttPanel;

  @NonNull
  public final TextView pttSeconds;

  @NonNull
  public final TextView pttTextOpt;

  private OverlayPttBinding(@NonNull LinearLayout rootView, @NonNull TextView pttCancelOpt,
      @NonNull TextView pttHint, @NonNull TextView pttMic, @NonNull LinearLayout pttPanel,
      @NonNull TextView pttSeconds, @NonNull TextView pttTextOpt) {
    this.rootView = rootView;
    this.pttCancelOpt = pttCancelOpt;
    this.pttHint = pttHint;
    this.pttMic = pttMic;
    this.pttPanel = pttPanel;
    this.pttSeconds = pttSeconds;
    this.pttTextOpt = pttTextOpt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayPttBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayPttBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; a true attachToParent with a null parent
    // throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.overlay_ptt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayPttBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The three lookups before the panel step run first. For example, if pttMic is absent, the
      // error names pttMic and the root is never cast.
      id = R.id.pttCancelOpt;
      TextView pttCancelOpt = ViewBindings.findChildViewById(rootView, id);
      if (pttCancelOpt == null) {
        break missingId;
      }

      id = R.id.pttHint;
      TextView pttHint = ViewBindings.findChildViewById(rootView, id);
      if (pttHint == null) {
        break missingId;
      }

      id = R.id.pttMic;
      TextView pttMic = ViewBindings.findChildViewById(rootView, id);
      if (pttMic == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because findChildViewById searches only below
      // rootView. id is left unchanged, and a root that is not a LinearLayout throws
      // ClassCastException here, after three lookups have succeeded.
      LinearLayout pttPanel = (LinearLayout) rootView;

      id = R.id.pttSeconds;
      TextView pttSeconds = ViewBindings.findChildViewById(rootView, id);
      if (pttSeconds == null) {
        break missingId;
      }

      id = R.id.pttTextOpt;
      TextView pttTextOpt = ViewBindings.findChildViewById(rootView, id);
      if (pttTextOpt == null) {
        break missingId;
      }

      // pttPanel and the first argument are the same root, cast twice.
      return new OverlayPttBinding((LinearLayout) rootView, pttCancelOpt, pttHint, pttMic, pttPanel,
          pttSeconds, pttTextOpt);
    }
    // Control reaches this line only through a break, so id always names the lookup that returned
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

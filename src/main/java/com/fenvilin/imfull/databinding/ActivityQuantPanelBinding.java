/*
 * Gives typed access to the activity_quant_panel layout: a back button, a WebView and the
 * LinearLayout root, which is also exposed as quantRoot. inflate creates the tree and bind checks
 * both children before any binding exists, throwing on the first that is absent.
 */
package com.fenvilin.imfull.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvilin.imfull.R;

public final class ActivityQuantPanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button quantBackBtn;

  /**
   * The same view as rootView, taken by cast in bind rather than found by id.
   */
  @NonNull
  public final LinearLayout quantRoot;

  @NonNull
  public final WebView quantWeb;

  private ActivityQuantPanelBinding(@NonNull LinearLayout rootView, @NonNull Button quantBackBtn,
      @NonNull LinearLayout quantRoot, @NonNull WebView quantWeb) {
    this.rootView = rootView;
    this.quantBackBtn = quantBackBtn;
    this.quantRoot = quantRoot;
    this.quantWeb = quantWeb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQuantPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQuantPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done below rather than by the inflater, so bind always receives the layout
    // root.
    View root = inflater.inflate(R.layout.activity_quant_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks quantBackBtn before quantWeb; if both are missing, the message names quantBackBtn.
   */
  @NonNull
  public static ActivityQuantPanelBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the first missing one is reported.
    int id;
    missingId: {
      id = R.id.quantBackBtn;
      Button quantBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (quantBackBtn == null) {
        break missingId;
      }

      // The root is not matched by the child lookup, so it is cast directly; a root of another
      // type throws ClassCastException and leaves id unchanged.
      LinearLayout quantRoot = (LinearLayout) rootView;

      id = R.id.quantWeb;
      // A view with this id that is not a WebView fails the implicit cast instead of being
      // reported as missing.
      WebView quantWeb = ViewBindings.findChildViewById(rootView, id);
      if (quantWeb == null) {
        break missingId;
      }

      return new ActivityQuantPanelBinding((LinearLayout) rootView, quantBackBtn, quantRoot,
          quantWeb);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the activity_second_screen layout: six buttons, a frame container with its
 * text, hint, title and status texts, and the LinearLayout root. The inflate methods build the
 * tree and pass its root to bind. bind looks up each required child in a fixed order and throws on
 * the first absent id, so a binding exists only when every view was found. All fields are final,
 * so one binding serves one tree for its whole life; the root is reachable through both getRoot
 * and secondScreenRoot.
 */
package com.fenvilin.imfull.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvilin.imfull.R;

public final class ActivitySecondScreenBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind stores the same object in secondScreenRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button backBtn;

  @NonNull
  public final Button btnDenied;

  @NonNull
  public final Button btnFailed;

  @NonNull
  public final Button btnFrame;

  @NonNull
  public final Button btnOffline;

  @NonNull
  public final Button btnPairing;

  /**
   * Typed as FrameLayout, so the view with this id must be a FrameLayout or a subclass, or bind
   * fails with ClassCastException.
   */
  @NonNull
  public final FrameLayout frameBox;

  @NonNull
  public final TextView frameText;

  @NonNull
  public final TextView hintText;

  /**
   * Set by casting the root rather than by lookup, so it never appears in a missing-view message.
   */
  @NonNull
  public final LinearLayout secondScreenRoot;

  @NonNull
  public final TextView ssTitle;

  @NonNull
  public final TextView statusText;

  /**
   * Private so that instances only come from bind, once every lookup has returned a view.
   */
  private ActivitySecondScreenBinding(@NonNull LinearLayout rootView, @NonNull Button backBtn,
      @NonNull Button btnDenied, @NonNull Button btnFailed, @NonNull Button btnFrame,
      @NonNull Button btnOffline, @NonNull Button btnPairing, @NonNull FrameLayout frameBox,
      @NonNull TextView frameText, @NonNull TextView hintText,
      @NonNull LinearLayout secondScreenRoot, @NonNull TextView ssTitle,
      @NonNull TextView statusText) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.btnDenied = btnDenied;
    this.btnFailed = btnFailed;
    this.btnFrame = btnFrame;
    this.btnOffline = btnOffline;
    this.btnPairing = btnPairing;
    this.frameBox = frameBox;
    this.frameText = frameText;
    this.hintText = hintText;
    this.secondScreenRoot = secondScreenRoot;
    this.ssTitle = ssTitle;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySecondScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySecondScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout parameters only; the root is added separately so the returned view is
    // the layout root, not the parent.
    View root = inflater.inflate(R.layout.activity_second_screen, parent, false);
    if (attachToParent) {
      // parent must not be null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Takes any inflated tree with a LinearLayout root. Because ids are checked in a fixed order, a
   * tree missing btnOffline and hintText reports btnOffline, and the later lookups are never run.
   */
  @NonNull
  public static ActivitySecondScreenBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the first missing one is reported.
    int id;
    // Each break skips the constructor and lands on the throw below; the block is left normally
    // only through its return.
    missingId: {
      id = R.id.backBtn;
      Button backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.btnDenied;
      Button btnDenied = ViewBindings.findChildViewById(rootView, id);
      if (btnDenied == null) {
        break missingId;
      }

      id = R.id.btnFailed;
      Button btnFailed = ViewBindings.findChildViewById(rootView, id);
      if (btnFailed == null) {
        break missingId;
      }

      id = R.id.btnFrame;
      Button btnFrame = ViewBindings.findChildViewById(rootView, id);
      if (btnFrame == null) {
        break missingId;
      }

      id = R.id.btnOffline;
      Button btnOffline = ViewBindings.findChildViewById(rootView, id);
      if (btnOffline == null) {
        break missingId;
      }

      id = R.id.btnPairing;
      Button btnPairing = ViewBindings.findChildViewById(rootView, id);
      if (btnPairing == null) {
        break missingId;
      }

      id = R.id.frameBox;
      // The result is cast on assignment, so a view with this id but an unrelated class throws
      // ClassCastException here.
      FrameLayout frameBox = ViewBindings.findChildViewById(rootView, id);
      if (frameBox == null) {
        break missingId;
      }

      id = R.id.frameText;
      TextView frameText = ViewBindings.findChildViewById(rootView, id);
      if (frameText == null) {
        break missingId;
      }

      id = R.id.hintText;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      // The child lookup does not consider the root itself, so the root is cast instead; id keeps
      // the last searched value, and a non-LinearLayout root throws ClassCastException.
      LinearLayout secondScreenRoot = (LinearLayout) rootView;

      id = R.id.ssTitle;
      TextView ssTitle = ViewBindings.findChildViewById(rootView, id);
      if (ssTitle == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // rootView and secondScreenRoot receive the same object from two casts of one argument.
      return new ActivitySecondScreenBinding((LinearLayout) rootView, backBtn, btnDenied,
          btnFailed, btnFrame, btnOffline, btnPairing, frameBox, frameText, hintText,
          secondScreenRoot, ssTitle, statusText);
    }
    // id is reassigned before each search, so it names exactly the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

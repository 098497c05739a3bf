/*
 * Holds typed references to every view in the activity_dsh layout, so callers use fields instead
 * of repeated id lookups. The inflate methods build the tree and pass its root to bind. bind finds
 * each required child by id and throws on the first one that is absent; only after every lookup
 * succeeds does it call the private constructor. All fields are final and set once, so a binding
 * describes one fixed tree, and a new tree needs a new binding. The root LinearLayout is reachable
 * both through getRoot and through dshRoot.
 */
package com.fenvilin.imfull.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvilin.imfull.R;

public final class ActivityDshBinding implements ViewBinding {
  /**
   * Top of the bound tree, returned by getRoot; bind stores the same object in dshRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button backBtn;

  @NonNull
  public final TextView contextText;

  /**
   * Not found by id: bind sets it by casting the root, so it and rootView always refer to one
   * view.
   */
  @NonNull
  public final LinearLayout dshRoot;

  @NonNull
  public final TextView dshTitle;

  @NonNull
  public final LinearLayout historyList;

  @NonNull
  public final EditText inputEdit;

  @NonNull
  public final LinearLayout instanceList;

  @NonNull
  public final Button newSessionBtn;

  @NonNull
  public final Button pickBtn;

  @NonNull
  public final TextView refText;

  @NonNull
  public final Button refreshBtn;

  @NonNull
  public final Button sendBtn;

  @NonNull
  public final TextView statusText;

  /**
   * Private so that every instance comes from bind, which has already checked each argument for
   * null.
   */
  private ActivityDshBinding(@NonNull LinearLayout rootView, @NonNull Button backBtn,
      @NonNull TextView contextText, @NonNull LinearLayout dshRoot, @NonNull TextView dshTitle,
      @NonNull LinearLayout historyList, @NonNull EditText inputEdit,
      @NonNull LinearLayout instanceList, @NonNull Button newSessionBtn, @NonNull Button pickBtn,
      @NonNull TextView refText, @NonNull Button refreshBtn, @NonNull Button sendBtn,
      @NonNull TextView statusText) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.contextText = contextText;
    this.dshRoot = dshRoot;
    this.dshTitle = dshTitle;
    this.historyList = historyList;
    this.inputEdit = inputEdit;
    this.instanceList = instanceList;
    this.newSessionBtn = newSessionBtn;
    this.pickBtn = pickBtn;
    this.refText = refText;
    this.refreshBtn = refreshBtn;
    this.sendBtn = sendBtn;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDshBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent lets the inflater derive the root's layout parameters from it, even when
   * attachToParent is false.
   */
  @NonNull
  public static ActivityDshBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is kept out of the inflater so that it returns the layout root rather than the
    // parent, which is the view bind expects.
    View root = inflater.inflate(R.layout.activity_dsh, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must not be null; the nullable annotation holds only when
      // attachToParent is false.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any inflated tree whose root is a LinearLayout. Views are checked in a fixed order,
   * so when several are absent the message names the earliest: a tree lacking both inputEdit and
   * sendBtn reports inputEdit.
   */
  @NonNull
  public static ActivityDshBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the first missing one is reported.
    int id;
    // Breaking out of this block skips the constructor and falls through to the throw below; the
    // block is only left normally by returning.
    missingId: {
      id = R.id.backBtn;
      // The lookup result is cast to the declared type on assignment, so a view with this id but
      // another class fails here with ClassCastException rather than at a later use.
      Button backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.contextText;
      TextView contextText = ViewBindings.findChildViewById(rootView, id);
      if (contextText == null) {
        break missingId;
      }

      // The child lookup does not match the root itself, so the root is taken by cast. id is left
      // unchanged because this step cannot report a missing view; a root of another type throws
      // ClassCastException instead.
      LinearLayout dshRoot = (LinearLayout) rootView;

      id = R.id.dshTitle;
      TextView dshTitle = ViewBindings.findChildViewById(rootView, id);
      if (dshTitle == null) {
        break missingId;
      }

      id = R.id.historyList;
      LinearLayout historyList = ViewBindings.findChildViewById(rootView, id);
      if (historyList == null) {
        break missingId;
      }

      id = R.id.inputEdit;
      EditText inputEdit = ViewBindings.findChildViewById(rootView, id);
      if (inputEdit == null) {
        break missingId;
      }

      id = R.id.instanceList;
      LinearLayout instanceList = ViewBindings.findChildViewById(rootView, id);
      if (instanceList == null) {
        break missingId;
      }

      id = R.id.newSessionBtn;
      Button newSessionBtn = ViewBindings.findChildViewById(rootView, id);
      if (newSessionBtn == null) {
        break missingId;
      }

      id = R.id.pickBtn;
      Button pickBtn = ViewBindings.findChildViewById(rootView, id);
      if (pickBtn == null) {
        break missingId;
      }

      id = R.id.refText;
      TextView refText = ViewBindings.findChildViewById(rootView, id);
      if (refText == null) {
        break missingId;
      }

      id = R.id.refreshBtn;
      Button refreshBtn = ViewBindings.findChildViewById(rootView, id);
      if (refreshBtn == null) {
        break missingId;
      }

      id = R.id.sendBtn;
      Button sendBtn = ViewBindings.findChildViewById(rootView, id);
      if (sendBtn == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The root is cast again for the rootView field, so rootView and dshRoot share one object.
      return new ActivityDshBinding((LinearLayout) rootView, backBtn, contextText, dshRoot,
          dshTitle, historyList, inputEdit, instanceList, newSessionBtn, pickBtn, refText,
          refreshBtn, sendBtn, statusText);
    }
    // getResourceName turns the failed id into its full resource name, so the message names the
    // layout id rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the item_admin_row layout, a LinearLayout holding two texts and four
 * buttons. inflate builds one row and bind checks every child before making the binding, so each
 * row gets its own binding over its own views. No field is set after construction, so a binding
 * cannot be moved to another row's views.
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

public final class ItemAdminRowBinding implements ViewBinding {
  /**
   * Returned by getRoot; unlike the activity layouts, this root has no alias field.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView adminSub;

  @NonNull
  public final TextView adminTitle;

  @NonNull
  public final Button btnBan;

  @NonNull
  public final Button btnRdp;

  @NonNull
  public final Button btnSend;

  @NonNull
  public final Button btnUnban;

  /**
   * Private; bind calls it only after all six lookups succeed.
   */
  private ItemAdminRowBinding(@NonNull LinearLayout rootView, @NonNull TextView adminSub,
      @NonNull TextView adminTitle, @NonNull Button btnBan, @NonNull Button btnRdp,
      @NonNull Button btnSend, @NonNull Button btnUnban) {
    this.rootView = rootView;
    this.adminSub = adminSub;
    this.adminTitle = adminTitle;
    this.btnBan = btnBan;
    this.btnRdp = btnRdp;
    this.btnSend = btnSend;
    this.btnUnban = btnUnban;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAdminRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a row with no parent, so any layout parameters on its root are not applied until a
    // container adds it.
    return inflate(inflater, null, false);
  }

  /**
   * When rows are built for a container, passing that container as parent lets the inflater apply
   * the root's layout parameters from it; attachToParent then decides whether the row is added at
   * once.
   */
  @NonNull
  public static ItemAdminRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the row itself, so it returns the row root and bind receives the
    // right view.
    View root = inflater.inflate(R.layout.item_admin_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks adminSub, adminTitle, btnBan, btnRdp, btnSend and btnUnban in that order. A row missing
   * btnRdp and btnUnban reports btnRdp.
   */
  @NonNull
  public static ItemAdminRowBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the first missing one is reported.
    int id;
    // Breaking out of this block leads to the exception; the block is left normally only through
    // its return.
    missingId: {
      id = R.id.adminSub;
      // The found view is cast on assignment, so a view with this id but another class throws
      // ClassCastException instead of being reported missing.
      TextView adminSub = ViewBindings.findChildViewById(rootView, id);
      if (adminSub == null) {
        break missingId;
      }

      id = R.id.adminTitle;
      TextView adminTitle = ViewBindings.findChildViewById(rootView, id);
      if (adminTitle == null) {
        break missingId;
      }

      id = R.id.btnBan;
      Button btnBan = ViewBindings.findChildViewById(rootView, id);
      if (btnBan == null) {
        break missingId;
      }

      id = R.id.btnRdp;
      Button btnRdp = ViewBindings.findChildViewById(rootView, id);
      if (btnRdp == null) {
        break missingId;
      }

      id = R.id.btnSend;
      Button btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btnUnban;
      Button btnUnban = ViewBindings.findChildViewById(rootView, id);
      if (btnUnban == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after all children were
      // found.
      return new ItemAdminRowBinding((LinearLayout) rootView, adminSub, adminTitle, btnBan, btnRdp,
          btnSend, btnUnban);
    }
    // id holds the lookup that failed, since it is assigned before each search.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

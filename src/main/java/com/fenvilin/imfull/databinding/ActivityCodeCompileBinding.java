/*
 * Binds the views of the activity_code_compile layout to typed fields. inflate builds the tree
 * from that layout, and bind finds each required child by id and passes them to the private
 * constructor. Any absent view ends in an exception that names it. The LinearLayout root serves
 * both as getRoot and as cppRoot.
 */
package com.fenvilin.imfull.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvilin.imfull.R;

public final class ActivityCodeCompileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cppBackBtn;

  @NonNull
  public final EditText cppCode;

  @NonNull
  public final Button cppGoBtn;

  @NonNull
  public final TextView cppNotice;

  @NonNull
  public final TextView cppResult;

  @NonNull
  public final TextView cppResultLabel;

  @NonNull
  public final LinearLayout cppRoot;

  @NonNull
  public final Button cppRunBtn;

  @NonNull
  public final Spinner cppStdSpinner;

  @NonNull
  public final EditText cppStdin;

  @NonNull
  public final TextView cppTitle;

  private ActivityCodeCompileBinding(@NonNull LinearLayout rootView, @NonNull Button cppBackBtn,
      @NonNull EditText cppCode, @NonNull Button cppGoBtn, @NonNull TextView cppNotice,
      @NonNull TextView cppResult, @NonNull TextView cppResultLabel, @NonNull LinearLayout cppRoot,
      @NonNull Button cppRunBtn, @NonNull Spinner cppStdSpinner, @NonNull EditText cppStdin,
      @NonNull TextView cppTitle) {
    // Each field is final and assigned once here, so a binding always refers to the views of the
    // one tree bind was given; inflating again yields a new binding.
    this.rootView = rootView;
    this.cppBackBtn = cppBackBtn;
    this.cppCode = cppCode;
    this.cppGoBtn = cppGoBtn;
    this.cppNotice = cppNotice;
    this.cppResult = cppResult;
    this.cppResultLabel = cppResultLabel;
    this.cppRoot = cppRoot;
    this.cppRunBtn = cppRunBtn;
    this.cppStdSpinner = cppStdSpinner;
    this.cppStdin = cppStdin;
    this.cppTitle = cppTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCodeCompileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCodeCompileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so that parent only supplies layout params. Attaching, if requested,
    // happens in the next step, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_code_compile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCodeCompileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // Lookups run in field order, and on the first null, id keeps that view's id for the message
      // below. If cppStdin is missing, for instance, cppBackBtn through cppStdSpinner are found,
      // the break leaves id as R.id.cppStdin, and the exception names id/cppStdin.
      id = R.id.cppBackBtn;
      Button cppBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (cppBackBtn == null) {
        break missingId;
      }

      id = R.id.cppCode;
      EditText cppCode = ViewBindings.findChildViewById(rootView, id);
      if (cppCode == null) {
        break missingId;
      }

      id = R.id.cppGoBtn;
      Button cppGoBtn = ViewBindings.findChildViewById(rootView, id);
      if (cppGoBtn == null) {
        break missingId;
      }

      id = R.id.cppNotice;
      TextView cppNotice = ViewBindings.findChildViewById(rootView, id);
      if (cppNotice == null) {
        break missingId;
      }

      id = R.id.cppResult;
      TextView cppResult = ViewBindings.findChildViewById(rootView, id);
      if (cppResult == null) {
        break missingId;
      }

      id = R.id.cppResultLabel;
      TextView cppResultLabel = ViewBindings.findChildViewById(rootView, id);
      if (cppResultLabel == null) {
        break missingId;
      }

      // cppRoot is the root itself rather than a child lookup. A root of another view type fails
      // this cast with ClassCastException, and only after the first six lookups have succeeded.
      LinearLayout cppRoot = (LinearLayout) rootView;

      id = R.id.cppRunBtn;
      Button cppRunBtn = ViewBindings.findChildViewById(rootView, id);
      if (cppRunBtn == null) {
        break missingId;
      }

      id = R.id.cppStdSpinner;
      // If a widget other than a Spinner carries this id, the assignment throws
      // ClassCastException, because findChildViewById is generic and the cast happens here.
      Spinner cppStdSpinner = ViewBindings.findChildViewById(rootView, id);
      if (cppStdSpinner == null) {
        break missingId;
      }

      id = R.id.cppStdin;
      EditText cppStdin = ViewBindings.findChildViewById(rootView, id);
      if (cppStdin == null) {
        break missingId;
      }

      id = R.id.cppTitle;
      TextView cppTitle = ViewBindings.findChildViewById(rootView, id);
      if (cppTitle == null) {
        break missingId;
      }

      return new ActivityCodeCompileBinding((LinearLayout) rootView, cppBackBtn, cppCode, cppGoBtn,
          cppNotice, cppResult, cppResultLabel, cppRoot, cppRunBtn, cppStdSpinner, cppStdin,
          cppTitle);
    }
    // Reached only through a break, so id is always the id of an absent view; getResourceName
    // converts it to a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the four required children of the activity_login layout, whose root is a
 * ScrollView. inflate builds the tree and defers to bind, and bind throws on the first missing
 * child before the constructor ever runs, so a returned binding always has every field set.
 */
package com.fenvilin.imfull.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvilin.imfull.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * A ScrollView root has no alias field here, so getRoot is the only way to reach it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final Button loginBtn;

  @NonNull
  public final EditText nameInput;

  @NonNull
  public final EditText sidInput;

  /**
   * Reached only from bind, after all four lookups have succeeded.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull TextView errorText,
      @NonNull Button loginBtn, @NonNull EditText nameInput, @NonNull EditText sidInput) {
    this.rootView = rootView;
    this.errorText = errorText;
    this.loginBtn = loginBtn;
    this.nameInput = nameInput;
    this.sidInput = sidInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout parameters only; attaching happens separately so that bind
    // receives the ScrollView itself.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks errorText, loginBtn, nameInput and sidInput in that order. If only nameInput and
   * sidInput are absent, the message names nameInput.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the first missing one is reported.
    int id;
    missingId: {
      id = R.id.errorText;
      // A view with this id but another class fails the implicit cast with ClassCastException
      // instead of being reported as missing.
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.loginBtn;
      Button loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      id = R.id.nameInput;
      EditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.sidInput;
      EditText sidInput = ViewBindings.findChildViewById(rootView, id);
      if (sidInput == null) {
        break missingId;
      }

      // A root that is not a ScrollView throws ClassCastException here, after all the children
      // have already been found.
      return new ActivityLoginBinding((ScrollView) rootView, errorText, loginBtn, nameInput,
          sidInput);
    }
    // id still holds the lookup that failed, because each step assigns it just before searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

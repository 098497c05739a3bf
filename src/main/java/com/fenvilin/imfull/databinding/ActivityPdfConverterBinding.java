/*
 * Gives typed access to the views of the activity_pdf_converter layout: five buttons, a status
 * text and the root LinearLayout. The inflate methods create the tree and defer to bind. bind
 * searches the root's descendants in a fixed order and throws as soon as one is absent, and
 * otherwise builds the binding through the private constructor. No field changes after
 * construction, so the binding stays tied to the tree it was made from.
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

public final class ActivityPdfConverterBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind also stores this same object in pdfRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button pdfBackBtn;

  @NonNull
  public final Button pdfImagesBtn;

  @NonNull
  public final Button pdfPdfBtn;

  /**
   * Set from the root by cast rather than by lookup, so it is never the cause of a missing-view
   * error.
   */
  @NonNull
  public final LinearLayout pdfRoot;

  @NonNull
  public final TextView pdfStatus;

  @NonNull
  public final Button pdfTableBtn;

  @NonNull
  public final Button pdfWordBtn;

  /**
   * Private; the only caller is bind, which has already checked every view for null.
   */
  private ActivityPdfConverterBinding(@NonNull LinearLayout rootView, @NonNull Button pdfBackBtn,
      @NonNull Button pdfImagesBtn, @NonNull Button pdfPdfBtn, @NonNull LinearLayout pdfRoot,
      @NonNull TextView pdfStatus, @NonNull Button pdfTableBtn, @NonNull Button pdfWordBtn) {
    this.rootView = rootView;
    this.pdfBackBtn = pdfBackBtn;
    this.pdfImagesBtn = pdfImagesBtn;
    this.pdfPdfBtn = pdfPdfBtn;
    this.pdfRoot = pdfRoot;
    this.pdfStatus = pdfStatus;
    this.pdfTableBtn = pdfTableBtn;
    this.pdfWordBtn = pdfWordBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPdfConverterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPdfConverterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only to compute layout parameters. Adding the root is left to the
    // check below so that the returned view is always the layout root.
    View root = inflater.inflate(R.layout.activity_pdf_converter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires a tree whose root is a LinearLayout and whose descendants carry all six button and
   * status ids. The lookup order is fixed, so with pdfImagesBtn and pdfWordBtn both absent the
   * error names pdfImagesBtn.
   */
  @NonNull
  public static ActivityPdfConverterBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the first missing one is reported.
    int id;
    // Leaving this block by break goes straight to the exception; success leaves only through the
    // return inside it.
    missingId: {
      id = R.id.pdfBackBtn;
      Button pdfBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (pdfBackBtn == null) {
        break missingId;
      }

      id = R.id.pdfImagesBtn;
      Button pdfImagesBtn = ViewBindings.findChildViewById(rootView, id);
      if (pdfImagesBtn == null) {
        break missingId;
      }

      id = R.id.pdfPdfBtn;
      Button pdfPdfBtn = ViewBindings.findChildViewById(rootView, id);
      if (pdfPdfBtn == null) {
        break missingId;
      }

      // The child lookup skips the root, so the root is taken by cast. This step does not touch
      // id, and a root of another class fails here with ClassCastException.
      LinearLayout pdfRoot = (LinearLayout) rootView;

      id = R.id.pdfStatus;
      TextView pdfStatus = ViewBindings.findChildViewById(rootView, id);
      if (pdfStatus == null) {
        break missingId;
      }

      id = R.id.pdfTableBtn;
      Button pdfTableBtn = ViewBindings.findChildViewById(rootView, id);
      if (pdfTableBtn == null) {
        break missingId;
      }

      id = R.id.pdfWordBtn;
      Button pdfWordBtn = ViewBindings.findChildViewById(rootView, id);
      if (pdfWordBtn == null) {
        break missingId;
      }

      // rootView and pdfRoot receive the same object, so either can be used to reach the root.
      return new ActivityPdfConverterBinding((LinearLayout) rootView, pdfBackBtn, pdfImagesBtn,
          pdfPdfBtn, pdfRoot, pdfStatus, pdfTableBtn, pdfWordBtn);
    }
    // The message carries the resource name of the id last assigned, which is the lookup that
    // returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

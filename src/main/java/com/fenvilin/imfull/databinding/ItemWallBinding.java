/*
 * Binds the item_wall layout. It exposes the text views delBtn, editBtn, likeBtn, replyBtn,
 * wallBody, wallName and wallTime, plus the LinearLayout repliesBox, all under a LinearLayout
 * root. The inflate methods create the tree and delegate to bind, which looks up the eight
 * children in that order and builds the binding only when all of them exist. The fields are final,
 * so a binding always refers to the views of the one tree it was bound to.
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

public final class ItemWallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView delBtn;

  @NonNull
  public final TextView editBtn;

  @NonNull
  public final TextView likeBtn;

  /**
   * Typed as LinearLayout, unlike the other children; a view of another type under this id makes
   * the assignment from the lookup throw ClassCastException.
   */
  @NonNull
  public final LinearLayout repliesBox;

  @NonNull
  public final TextView replyBtn;

  @NonNull
  public final TextView wallBody;

  @NonNull
  public final TextView wallName;

  @NonNull
  public final TextView wallTime;

  private ItemWallBinding(@NonNull LinearLayout rootView, @NonNull TextView delBtn,
      @NonNull TextView editBtn, @NonNull TextView likeBtn, @NonNull LinearLayout repliesBox,
      @NonNull TextView replyBtn, @NonNull TextView wallBody, @NonNull TextView wallName,
      @NonNull TextView wallTime) {
    this.rootView = rootView;
    this.delBtn = delBtn;
    this.editBtn = editBtn;
    this.likeBtn = likeBtn;
    this.repliesBox = repliesBox;
    this.replyBtn = replyBtn;
    this.wallBody = wallBody;
    this.wallName = wallName;
    this.wallTime = wallTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and leaves attaching to the addView call below, so the root
    // returned by inflate is the item view itself.
    View root = inflater.inflate(R.layout.item_wall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWallBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The order of the lookups decides which id an error names. If wallBody and wallTime are
      // both absent, the five earlier lookups succeed, id becomes R.id.wallBody, and the break
      // means wallTime is never checked.
      id = R.id.delBtn;
      TextView delBtn = ViewBindings.findChildViewById(rootView, id);
      if (delBtn == null) {
        break missingId;
      }

      id = R.id.editBtn;
      TextView editBtn = ViewBindings.findChildViewById(rootView, id);
      if (editBtn == null) {
        break missingId;
      }

      id = R.id.likeBtn;
      TextView likeBtn = ViewBindings.findChildViewById(rootView, id);
      if (likeBtn == null) {
        break missingId;
      }

      id = R.id.repliesBox;
      LinearLayout repliesBox = ViewBindings.findChildViewById(rootView, id);
      if (repliesBox == null) {
        break missingId;
      }

      id = R.id.replyBtn;
      TextView replyBtn = ViewBindings.findChildViewById(rootView, id);
      if (replyBtn == null) {
        break missingId;
      }

      id = R.id.wallBody;
      TextView wallBody = ViewBindings.findChildViewById(rootView, id);
      if (wallBody == null) {
        break missingId;
      }

      id = R.id.wallName;
      TextView wallName = ViewBindings.findChildViewById(rootView, id);
      if (wallName == null) {
        break missingId;
      }

      id = R.id.wallTime;
      TextView wallTime = ViewBindings.findChildViewById(rootView, id);
      if (wallTime == null) {
        break missingId;
      }

      // Reaching this point means all eight lookups returned non-null views, so every field of the
      // new binding is set.
      return new ItemWallBinding((LinearLayout) rootView, delBtn, editBtn, likeBtn, repliesBox,
          replyBtn, wallBody, wallName, wallTime);
    }
    // id is the one whose lookup failed. getResourceName throws Resources.NotFoundException
    // instead if the id has no name in these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

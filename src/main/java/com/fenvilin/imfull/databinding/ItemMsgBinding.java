/*
 * Binds the item_msg layout: a LinearLayout root holding an image view, a nested LinearLayout and
 * four text views. Inflation always ends in bind. bind resolves the six children by id and takes
 * msgRow straight from the root, then returns a binding whose fields stay fixed for its lifetime.
 * Any absent child stops the search and raises an exception naming that id.
 */
package com.fenvilin.imfull.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvilin.imfull.R;

public final class ItemMsgBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView bubbleImage;

  @NonNull
  public final LinearLayout bubbleRow;

  @NonNull
  public final TextView bubbleText;

  @NonNull
  public final TextView bubbleVoice;

  /**
   * This is the same object as rootView and getRoot(); bind assigns it by casting the root rather
   * than by a lookup.
   */
  @NonNull
  public final LinearLayout msgRow;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView timeText;

  private ItemMsgBinding(@NonNull LinearLayout rootView, @NonNull ImageView bubbleImage,
      @NonNull LinearLayout bubbleRow, @NonNull TextView bubbleText,
      @NonNull TextView bubbleVoice, @NonNull LinearLayout msgRow, @NonNull TextView nameText,
      @NonNull TextView timeText) {
    this.rootView = rootView;
    this.bubbleImage = bubbleImage;
    this.bubbleRow = bubbleRow;
    this.bubbleText = bubbleText;
    this.bubbleVoice = bubbleVoice;
    this.msgRow = msgRow;
    this.nameText = nameText;
    this.timeText = timeText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsgBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout parameters here; attaching happens only through
    // the addView call that follows.
    View root = inflater.inflate(R.layout.item_msg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.bubbleImage;
      // Children are looked up in field order. For example, if bubbleVoice is absent, bubbleImage
      // through bubbleText resolve, id is set to bubbleVoice, and the break skips nameText and
      // timeText.
      ImageView bubbleImage = ViewBindings.findChildViewById(rootView, id);
      if (bubbleImage == null) {
        break missingId;
      }

      id = R.id.bubbleRow;
      LinearLayout bubbleRow = ViewBindings.findChildViewById(rootView, id);
      if (bubbleRow == null) {
        break missingId;
      }

      id = R.id.bubbleText;
      TextView bubbleText = ViewBindings.findChildViewById(rootView, id);
      if (bubbleText == null) {
        break missingId;
      }

      id = R.id.bubbleVoice;
      TextView bubbleVoice = ViewBindings.findChildViewById(rootView, id);
      if (bubbleVoice == null) {
        break missingId;
      }

      // msgRow is the root itself, which findChildViewById never returns because it searches only
      // below rootView. This step does not touch id, and it throws ClassCastException for a root
      // that is not a LinearLayout.
      LinearLayout msgRow = (LinearLayout) rootView;

      id = R.id.nameText;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.timeText;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      // rootView is cast again here, so the same object fills both the root slot and the msgRow
      // slot.
      return new ItemMsgBinding((LinearLayout) rootView, bubbleImage, bubbleRow, bubbleText,
          bubbleVoice, msgRow, nameText, timeText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

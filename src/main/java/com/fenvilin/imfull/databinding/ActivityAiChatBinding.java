/*
 * Binds the views of the activity_ai_chat layout to typed fields, so an activity can use them
 * without repeated lookups. Either inflate overload builds the view tree from that layout and
 * passes it to bind. bind looks up every required child by its R.id value, casts it to its widget
 * type and passes all of them to the private constructor. If the layout lacks any one of them,
 * bind throws rather than returning a partly filled binding. The root must be a LinearLayout, and
 * the same object is exposed both through getRoot and as aiRoot.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvilin.imfull.R;

public final class ActivityAiChatBinding implements ViewBinding {
  /**
   * This is the same LinearLayout instance stored in aiRoot, because bind casts rootView for both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button aiClearBtn;

  @NonNull
  public final EditText aiInput;

  @NonNull
  public final LinearLayout aiRoot;

  @NonNull
  public final Button aiSendBtn;

  @NonNull
  public final TextView aiTitle;

  @NonNull
  public final Button backBtn;

  @NonNull
  public final LinearLayout chipRow;

  @NonNull
  public final Button imgBtn;

  @NonNull
  public final Button micBtn;

  @NonNull
  public final Button modeQaBtn;

  @NonNull
  public final Button modeStBtn;

  @NonNull
  public final Button qaContinueBtn;

  @NonNull
  public final TextView qaContinueHint;

  @NonNull
  public final LinearLayout qaContinueRow;

  @NonNull
  public final androidx.recyclerview.widget.RecyclerView qaList;

  @NonNull
  public final LinearLayout qaPanel;

  @NonNull
  public final androidx.recyclerview.widget.RecyclerView stList;

  @NonNull
  public final TextView stMeta;

  @NonNull
  public final LinearLayout stPanel;

  @NonNull
  public final TextView stStatus;

  @NonNull
  public final Button stToggleBtn;

  /**
   * Private so that instances come only from bind, which has already checked that every argument
   * was found and is non-null before storing it.
   */
  private ActivityAiChatBinding(@NonNull LinearLayout rootView, @NonNull Button aiClearBtn,
      @NonNull EditText aiInput, @NonNull LinearLayout aiRoot, @NonNull Button aiSendBtn,
      @NonNull TextView aiTitle, @NonNull Button backBtn, @NonNull LinearLayout chipRow,
      @NonNull Button imgBtn, @NonNull Button micBtn, @NonNull Button modeQaBtn,
      @NonNull Button modeStBtn, @NonNull Button qaContinueBtn, @NonNull TextView qaContinueHint,
      @NonNull LinearLayout qaContinueRow,
      @NonNull androidx.recyclerview.widget.RecyclerView qaList, @NonNull LinearLayout qaPanel,
      @NonNull androidx.recyclerview.widget.RecyclerView stList, @NonNull TextView stMeta,
      @NonNull LinearLayout stPanel, @NonNull TextView stStatus, @NonNull Button stToggleBtn) {
    this.rootView = rootView;
    this.aiClearBtn = aiClearBtn;
    this.aiInput = aiInput;
    this.aiRoot = aiRoot;
    this.aiSendBtn = aiSendBtn;
    this.aiTitle = aiTitle;
    this.backBtn = backBtn;
    this.chipRow = chipRow;
    this.imgBtn = imgBtn;
    this.micBtn = micBtn;
    this.modeQaBtn = modeQaBtn;
    this.modeStBtn = modeStBtn;
    this.qaContinueBtn = qaContinueBtn;
    this.qaContinueHint = qaContinueHint;
    this.qaContinueRow = qaContinueRow;
    this.qaList = qaList;
    this.qaPanel = qaPanel;
    this.stList = stList;
    this.stMeta = stMeta;
    this.stPanel = stPanel;
    this.stStatus = stStatus;
    this.stToggleBtn = stToggleBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAiChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree: with no parent, the inflater has no container to derive layout
    // params from, so whoever later adds getRoot to a window or group supplies them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAiChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when attachToParent is true. A non-null
    // parent is still used to build matching layout params, and the attach itself happens in the
    // next step.
    View root = inflater.inflate(R.layout.activity_ai_chat, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly; when it is false a null parent is accepted.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so a missing view is reported only after the root has already
    // been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityAiChatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labeled block lets every failed lookup jump to the single error path after it; only the
    // final return leaves the block normally.
    missingId: {
      // id is reassigned before each lookup, so on a break it still holds the id of the view that
      // was not found. Lookups run in field order, and the first missing view decides the message.
      id = R.id.aiClearBtn;
      Button aiClearBtn = ViewBindings.findChildViewById(rootView, id);
      if (aiClearBtn == null) {
        break missingId;
      }

      id = R.id.aiInput;
      EditText aiInput = ViewBindings.findChildViewById(rootView, id);
      if (aiInput == null) {
        break missingId;
      }

      // aiRoot is not searched for but taken from rootView itself. If the inflated root is another
      // kind of view, this cast throws ClassCastException rather than the missing-view exception,
      // and only after aiClearBtn and aiInput were found.
      LinearLayout aiRoot = (LinearLayout) rootView;

      id = R.id.aiSendBtn;
      Button aiSendBtn = ViewBindings.findChildViewById(rootView, id);
      if (aiSendBtn == null) {
        break missingId;
      }

      id = R.id.aiTitle;
      TextView aiTitle = ViewBindings.findChildViewById(rootView, id);
      if (aiTitle == null) {
        break missingId;
      }

      id = R.id.backBtn;
      Button backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.chipRow;
      LinearLayout chipRow = ViewBindings.findChildViewById(rootView, id);
      if (chipRow == null) {
        break missingId;
      }

      id = R.id.imgBtn;
      Button imgBtn = ViewBindings.findChildViewById(rootView, id);
      if (imgBtn == null) {
        break missingId;
      }

      id = R.id.micBtn;
      Button micBtn = ViewBindings.findChildViewById(rootView, id);
      if (micBtn == null) {
        break missingId;
      }

      id = R.id.modeQaBtn;
      Button modeQaBtn = ViewBindings.findChildViewById(rootView, id);
      if (modeQaBtn == null) {
        break missingId;
      }

      id = R.id.modeStBtn;
      Button modeStBtn = ViewBindings.findChildViewById(rootView, id);
      if (modeStBtn == null) {
        break missingId;
      }

      id = R.id.qaContinueBtn;
      Button qaContinueBtn = ViewBindings.findChildViewById(rootView, id);
      if (qaContinueBtn == null) {
        break missingId;
      }

      id = R.id.qaContinueHint;
      TextView qaContinueHint = ViewBindings.findChildViewById(rootView, id);
      if (qaContinueHint == null) {
        break missingId;
      }

      id = R.id.qaContinueRow;
      LinearLayout qaContinueRow = ViewBindings.findChildViewById(rootView, id);
      if (qaContinueRow == null) {
        break missingId;
      }

      id = R.id.qaList;
      // findChildViewById is generic, so the result is assigned as RecyclerView without an
      // explicit cast. A view of another class under this id would fail with ClassCastException at
      // this assignment.
      androidx.recyclerview.widget.RecyclerView qaList = ViewBindings.findChildViewById(rootView, id);
      if (qaList == null) {
        break missingId;
      }

      id = R.id.qaPanel;
      LinearLayout qaPanel = ViewBindings.findChildViewById(rootView, id);
      if (qaPanel == null) {
        break missingId;
      }

      id = R.id.stList;
      androidx.recyclerview.widget.RecyclerView stList = ViewBindings.findChildViewById(rootView, id);
      if (stList == null) {
        break missingId;
      }

      id = R.id.stMeta;
      TextView stMeta = ViewBindings.findChildViewById(rootView, id);
      if (stMeta == null) {
        break missingId;
      }

      id = R.id.stPanel;
      LinearLayout stPanel = ViewBindings.findChildViewById(rootView, id);
      if (stPanel == null) {
        break missingId;
      }

      id = R.id.stStatus;
      TextView stStatus = ViewBindings.findChildViewById(rootView, id);
      if (stStatus == null) {
        break missingId;
      }

      id = R.id.stToggleBtn;
      Button stToggleBtn = ViewBindings.findChildViewById(rootView, id);
      if (stToggleBtn == null) {
        break missingId;
      }

      // The root is cast again for the rootView parameter, so aiRoot and the value returned by
      // getRoot are one object.
      return new ActivityAiChatBinding((LinearLayout) rootView, aiClearBtn, aiInput, aiRoot,
          aiSendBtn, aiTitle, backBtn, chipRow, imgBtn, micBtn, modeQaBtn, modeStBtn, qaContinueBtn,
          qaContinueHint, qaContinueRow, qaList, qaPanel, stList, stMeta, stPanel, stStatus, stToggleBtn);
    }
    // getResourceName turns the numeric id into its package:type/name form. For example, if stMeta
    // is absent, id holds R.id.stMeta and the message ends in id/stMeta instead of showing the
    // number 2131231277.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Maps the views of the activity_main layout onto typed, final fields so callers can reach each
 * widget without doing their own findViewById calls and casts. The two inflate methods build the
 * view tree from R.layout.activity_main and hand its root to bind. bind looks up every required ID
 * under that root, in a fixed order, and calls the private constructor only when all of them were
 * found. If any ID is absent, it throws a NullPointerException naming that ID instead of returning
 * a partly filled binding. After construction the object only holds references; it never changes
 * any view's state.
 */
package com.fenvilin.imfull.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvilin.imfull.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated layout, reachable only through getRoot. bind casts the same root object
   * into drawerLayout, so both fields always refer to one view.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every public view field is final and set once by the constructor. bind reaches the constructor
   * only after each lookup returned non-null, so callers can use these fields without null checks
   * for the life of the binding.
   */
  @NonNull
  public final Button actionBtn;

  /**
   * RecyclerView fields hold only the widget. Nothing here sets an adapter or layout manager, so
   * the caller must attach both before the list shows any rows.
   */
  @NonNull
  public final RecyclerView adminList;

  @NonNull
  public final LinearLayout adminPanel;

  @NonNull
  public final Button aiChatBtn;

  /**
   * The checked state is whatever the layout declares at inflate time; this class never reads or
   * writes it.
   */
  @NonNull
  public final CheckBox anonCheck;

  @NonNull
  public final Button ballToggleBtn;

  @NonNull
  public final LinearLayout chatPanel;

  @NonNull
  public final Button checkUpdateBtn;

  @NonNull
  public final LinearLayout contentRoot;

  @NonNull
  public final RecyclerView convList;

  @NonNull
  public final Button cppBtn;

  @NonNull
  public final RecyclerView directList;

  @NonNull
  public final LinearLayout directPanel;

  @NonNull
  public final EditText directSearch;

  @NonNull
  public final LinearLayout drawerControls;

  /**
   * Not looked up by ID. bind assigns the root view itself here, so drawerLayout == getRoot(), and
   * any change made through one reference shows through the other.
   */
  @NonNull
  public final FrameLayout drawerLayout;

  @NonNull
  public final LinearLayout drawerPanel;

  @NonNull
  public final Button dshBtn;

  @NonNull
  public final Button imgBtn;

  @NonNull
  public final LinearLayout inputBar;

  @NonNull
  public final EditText inputText;

  @NonNull
  public final Button logoutBtn;

  /**
   * Declared as ImageButton, unlike the other buttons. The field type must match the widget class
   * in the layout, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ImageButton menuBtn;

  @NonNull
  public final Button micBtn;

  @NonNull
  public final RecyclerView msgList;

  @NonNull
  public final Button pdfConvBtn;

  @NonNull
  public final Button quantBtn;

  @NonNull
  public final Button rdpAuthBtn;

  /**
   * The rdp-prefixed views are found in the same single pass as all the others. Each is matched by
   * its own ID, not by its place in the tree, so moving them between containers in the layout
   * keeps bind working as long as the IDs and widget classes stay the same.
   */
  @NonNull
  public final LinearLayout rdpAuthView;

  @NonNull
  public final FrameLayout rdpCanvasWrap;

  @NonNull
  public final LinearLayout rdpDesktop;

  @NonNull
  public final TextView rdpErr;

  @NonNull
  public final ImageView rdpImage;

  @NonNull
  public final LinearLayout rdpListContainer;

  @NonNull
  public final ScrollView rdpListPanel;

  @NonNull
  public final Button rdpLogout;

  @NonNull
  public final Button rdpManualAuth;

  @NonNull
  public final LinearLayout rdpPanel;

  @NonNull
  public final EditText rdpPwd;

  @NonNull
  public final TextView rdpStatus;

  @NonNull
  public final EditText rdpUser;

  @NonNull
  public final Button refreshBtn;

  @NonNull
  public final RecyclerView roomsList;

  @NonNull
  public final LinearLayout roomsPanel;

  /**
   * Typed as plain View, so the lookup succeeds for a widget of any class that carries this ID.
   */
  @NonNull
  public final View scrim;

  @NonNull
  public final Button secondScreenBtn;

  @NonNull
  public final Button sendBtn;

  @NonNull
  public final TextView subText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final Button toolGroupBtn;

  @NonNull
  public final LinearLayout toolGroupContainer;

  @NonNull
  public final LinearLayout trainPanel;

  @NonNull
  public final Button trainPickBtn;

  @NonNull
  public final TextView trainStatus;

  @NonNull
  public final Button ttAddBtn;

  @NonNull
  public final Button ttClearBtn;

  @NonNull
  public final Button ttImageBtn;

  /**
   * The strip and its inner list are bound separately, each by its own ID. Code that fills the
   * strip should add children to ttImageStripList, which this class gives no children of its own.
   */
  @NonNull
  public final HorizontalScrollView ttImageStrip;

  @NonNull
  public final LinearLayout ttImageStripList;

  @NonNull
  public final RecyclerView ttList;

  @NonNull
  public final LinearLayout ttPanel;

  @NonNull
  public final TextView userIdText;

  @NonNull
  public final TextView userNameText;

  @NonNull
  public final EditText wallInput;

  @NonNull
  public final RecyclerView wallList;

  @NonNull
  public final LinearLayout wallPanel;

  @NonNull
  public final LinearLayout wallPostBar;

  /**
   * Last field. Field order, constructor parameter order and lookup order in bind all follow the
   * same alphabetical sequence of IDs. Adding a view means adding it consistently in all three
   * places.
   */
  @NonNull
  public final Button wallPostBtn;

  /**
   * Private, so bind is the only way to build an instance. Many parameters share a type (Button,
   * LinearLayout, TextView). Swapping two same-typed arguments still compiles but binds the wrong
   * widget to a field, so parameter order must match the call in bind exactly.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull Button actionBtn,
      @NonNull RecyclerView adminList, @NonNull LinearLayout adminPanel,
      @NonNull Button aiChatBtn, @NonNull CheckBox anonCheck, @NonNull Button ballToggleBtn,
      @NonNull LinearLayout chatPanel, @NonNull Button checkUpdateBtn,
      @NonNull LinearLayout contentRoot, @NonNull RecyclerView convList, @NonNull Button cppBtn,
      @NonNull RecyclerView directList, @NonNull LinearLayout directPanel,
      @NonNull EditText directSearch, @NonNull LinearLayout drawerControls,
      @NonNull FrameLayout drawerLayout, @NonNull LinearLayout drawerPanel, @NonNull Button dshBtn,
      @NonNull Button imgBtn, @NonNull LinearLayout inputBar, @NonNull EditText inputText,
      @NonNull Button logoutBtn, @NonNull ImageButton menuBtn, @NonNull Button micBtn,
      @NonNull RecyclerView msgList, @NonNull Button pdfConvBtn, @NonNull Button quantBtn,
      @NonNull Button rdpAuthBtn, @NonNull LinearLayout rdpAuthView,
      @NonNull FrameLayout rdpCanvasWrap, @NonNull LinearLayout rdpDesktop,
      @NonNull TextView rdpErr, @NonNull ImageView rdpImage,
      @NonNull LinearLayout rdpListContainer, @NonNull ScrollView rdpListPanel,
      @NonNull Button rdpLogout, @NonNull Button rdpManualAuth, @NonNull LinearLayout rdpPanel,
      @NonNull EditText rdpPwd, @NonNull TextView rdpStatus, @NonNull EditText rdpUser,
      @NonNull Button refreshBtn, @NonNull RecyclerView roomsList,
      @NonNull LinearLayout roomsPanel, @NonNull View scrim, @NonNull Button secondScreenBtn,
      @NonNull Button sendBtn, @NonNull TextView subText, @NonNull TextView titleText,
      @NonNull Button toolGroupBtn, @NonNull LinearLayout toolGroupContainer,
      @NonNull LinearLayout trainPanel, @NonNull Button trainPickBtn,
      @NonNull TextView trainStatus, @NonNull Button ttAddBtn, @NonNull Button ttClearBtn,
      @NonNull Button ttImageBtn, @NonNull HorizontalScrollView ttImageStrip,
      @NonNull LinearLayout ttImageStripList, @NonNull RecyclerView ttList,
      @NonNull LinearLayout ttPanel, @NonNull TextView userIdText, @NonNull TextView userNameText,
      @NonNull EditText wallInput, @NonNull RecyclerView wallList, @NonNull LinearLayout wallPanel,
      @NonNull LinearLayout wallPostBar, @NonNull Button wallPostBtn) {
    // Plain assignments with no checks. Non-null values are guaranteed by bind, not by this
    // constructor.
    this.rootView = rootView;
    this.actionBtn = actionBtn;
    this.adminList = adminList;
    this.adminPanel = adminPanel;
    this.aiChatBtn = aiChatBtn;
    this.anonCheck = anonCheck;
    this.ballToggleBtn = ballToggleBtn;
    this.chatPanel = chatPanel;
    this.checkUpdateBtn = checkUpdateBtn;
    this.contentRoot = contentRoot;
    this.convList = convList;
    this.cppBtn = cppBtn;
    this.directList = directList;
    this.directPanel = directPanel;
    this.directSearch = directSearch;
    this.drawerControls = drawerControls;
    this.drawerLayout = drawerLayout;
    this.drawerPanel = drawerPanel;
    this.dshBtn = dshBtn;
    this.imgBtn = imgBtn;
    this.inputBar = inputBar;
    this.inputText = inputText;
    this.logoutBtn = logoutBtn;
    this.menuBtn = menuBtn;
    this.micBtn = micBtn;
    this.msgList = msgList;
    this.pdfConvBtn = pdfConvBtn;
    this.quantBtn = quantBtn;
    this.rdpAuthBtn = rdpAuthBtn;
    this.rdpAuthView = rdpAuthView;
    this.rdpCanvasWrap = rdpCanvasWrap;
    this.rdpDesktop = rdpDesktop;
    this.rdpErr = rdpErr;
    this.rdpImage = rdpImage;
    this.rdpListContainer = rdpListContainer;
    this.rdpListPanel = rdpListPanel;
    this.rdpLogout = rdpLogout;
    this.rdpManualAuth = rdpManualAuth;
    this.rdpPanel = rdpPanel;
    this.rdpPwd = rdpPwd;
    this.rdpStatus = rdpStatus;
    this.rdpUser = rdpUser;
    this.refreshBtn = refreshBtn;
    this.roomsList = roomsList;
    this.roomsPanel = roomsPanel;
    this.scrim = scrim;
    this.secondScreenBtn = secondScreenBtn;
    this.sendBtn = sendBtn;
    this.subText = subText;
    this.titleText = titleText;
    this.toolGroupBtn = toolGroupBtn;
    this.toolGroupContainer = toolGroupContainer;
    this.trainPanel = trainPanel;
    this.trainPickBtn = trainPickBtn;
    this.trainStatus = trainStatus;
    this.ttAddBtn = ttAddBtn;
    this.ttClearBtn = ttClearBtn;
    this.ttImageBtn = ttImageBtn;
    this.ttImageStrip = ttImageStrip;
    this.ttImageStripList = ttImageStripList;
    this.ttList = ttList;
    this.ttPanel = ttPanel;
    this.userIdText = userIdText;
    this.userNameText = userNameText;
    this.wallInput = wallInput;
    this.wallList = wallList;
    this.wallPanel = wallPanel;
    this.wallPostBar = wallPostBar;
    this.wallPostBtn = wallPostBtn;
  }

  /**
   * Narrows ViewBinding's View return type to FrameLayout, so callers can use FrameLayout methods
   * on the root without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root's layout_ attributes have no parent to build LayoutParams from
   * until the root is attached somewhere, for example by setContentView.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to LayoutInflater, even when the caller wants attachment. With true,
    // inflate would return parent rather than the layout's root, and bind would then search and
    // cast the wrong view. parent is still passed so the root gets LayoutParams that fit it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attachment happens only after inflation and before bind. A missing view therefore throws
    // while the root is already inside parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind performs all ID checks, so both inflate paths fail the same way on an incomplete
    // layout.
    return bind(root);
  }

  /**
   * Also usable on a view tree inflated elsewhere, as long as its root is a FrameLayout and every
   * ID below exists under it.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so the value set just before a failed lookup survives the
    // break and can be reported.
    int id;
    // Any break leaves this block and jumps past the return to the error path. The code after the
    // block therefore runs only when a lookup returned null.
    missingId: {
      id = R.id.actionBtn;
      // findChildViewById returns null when no view under rootView has this ID. Its result is cast
      // to the local variable's type, so a view with the right ID but another class throws
      // ClassCastException here, not the NullPointerException at the end.
      Button actionBtn = ViewBindings.findChildViewById(rootView, id);
      if (actionBtn == null) {
        break missingId;
      }

      id = R.id.adminList;
      RecyclerView adminList = ViewBindings.findChildViewById(rootView, id);
      if (adminList == null) {
        break missingId;
      }

      id = R.id.adminPanel;
      LinearLayout adminPanel = ViewBindings.findChildViewById(rootView, id);
      if (adminPanel == null) {
        break missingId;
      }

      id = R.id.aiChatBtn;
      Button aiChatBtn = ViewBindings.findChildViewById(rootView, id);
      if (aiChatBtn == null) {
        break missingId;
      }

      id = R.id.anonCheck;
      CheckBox anonCheck = ViewBindings.findChildViewById(rootView, id);
      if (anonCheck == null) {
        break missingId;
      }

      id = R.id.ballToggleBtn;
      Button ballToggleBtn = ViewBindings.findChildViewById(rootView, id);
      if (ballToggleBtn == null) {
        break missingId;
      }

      id = R.id.chatPanel;
      LinearLayout chatPanel = ViewBindings.findChildViewById(rootView, id);
      if (chatPanel == null) {
        break missingId;
      }

      id = R.id.checkUpdateBtn;
      Button checkUpdateBtn = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdateBtn == null) {
        break missingId;
      }

      id = R.id.contentRoot;
      LinearLayout contentRoot = ViewBindings.findChildViewById(rootView, id);
      if (contentRoot == null) {
        break missingId;
      }

      id = R.id.convList;
      RecyclerView convList = ViewBindings.findChildViewById(rootView, id);
      if (convList == null) {
        break missingId;
      }

      id = R.id.cppBtn;
      Button cppBtn = ViewBindings.findChildViewById(rootView, id);
      if (cppBtn == null) {
        break missingId;
      }

      id = R.id.directList;
      RecyclerView directList = ViewBindings.findChildViewById(rootView, id);
      if (directList == null) {
        break missingId;
      }

      id = R.id.directPanel;
      LinearLayout directPanel = ViewBindings.findChildViewById(rootView, id);
      if (directPanel == null) {
        break missingId;
      }

      id = R.id.directSearch;
      EditText directSearch = ViewBindings.findChildViewById(rootView, id);
      if (directSearch == null) {
        break missingId;
      }

      id = R.id.drawerControls;
      LinearLayout drawerControls = ViewBindings.findChildViewById(rootView, id);
      if (drawerControls == null) {
        break missingId;
      }

      // This cast runs only after the first 15 lookups have passed. If the root is not a
      // FrameLayout and one of those IDs is also missing, the missing-ID exception wins. Otherwise
      // this line throws ClassCastException.
      FrameLayout drawerLayout = (FrameLayout) rootView;

      // Lookups continue in alphabetical ID order. The first missing ID stops the scan, and later
      // IDs are never checked.
      id = R.id.drawerPanel;
      LinearLayout drawerPanel = ViewBindings.findChildViewById(rootView, id);
      if (drawerPanel == null) {
        break missingId;
      }

      id = R.id.dshBtn;
      Button dshBtn = ViewBindings.findChildViewById(rootView, id);
      if (dshBtn == null) {
        break missingId;
      }

      id = R.id.imgBtn;
      Button imgBtn = ViewBindings.findChildViewById(rootView, id);
      if (imgBtn == null) {
        break missingId;
      }

      id = R.id.inputBar;
      LinearLayout inputBar = ViewBindings.findChildViewById(rootView, id);
      if (inputBar == null) {
        break missingId;
      }

      id = R.id.inputText;
      EditText inputText = ViewBindings.findChildViewById(rootView, id);
      if (inputText == null) {
        break missingId;
      }

      id = R.id.logoutBtn;
      Button logoutBtn = ViewBindings.findChildViewById(rootView, id);
      if (logoutBtn == null) {
        break missingId;
      }

      id = R.id.menuBtn;
      ImageButton menuBtn = ViewBindings.findChildViewById(rootView, id);
      if (menuBtn == null) {
        break missingId;
      }

      id = R.id.micBtn;
      Button micBtn = ViewBindings.findChildViewById(rootView, id);
      if (micBtn == null) {
        break missingId;
      }

      id = R.id.msgList;
      RecyclerView msgList = ViewBindings.findChildViewById(rootView, id);
      if (msgList == null) {
        break missingId;
      }

      id = R.id.pdfConvBtn;
      Button pdfConvBtn = ViewBindings.findChildViewById(rootView, id);
      if (pdfConvBtn == null) {
        break missingId;
      }

      id = R.id.quantBtn;
      Button quantBtn = ViewBindings.findChildViewById(rootView, id);
      if (quantBtn == null) {
        break missingId;
      }

      id = R.id.rdpAuthBtn;
      Button rdpAuthBtn = ViewBindings.findChildViewById(rootView, id);
      if (rdpAuthBtn == null) {
        break missingId;
      }

      id = R.id.rdpAuthView;
      LinearLayout rdpAuthView = ViewBindings.findChildViewById(rootView, id);
      if (rdpAuthView == null) {
        break missingId;
      }

      id = R.id.rdpCanvasWrap;
      FrameLayout rdpCanvasWrap = ViewBindings.findChildViewById(rootView, id);
      if (rdpCanvasWrap == null) {
        break missingId;
      }

      id = R.id.rdpDesktop;
      LinearLayout rdpDesktop = ViewBindings.findChildViewById(rootView, id);
      if (rdpDesktop == null) {
        break missingId;
      }

      id = R.id.rdpErr;
      TextView rdpErr = ViewBindings.findChildViewById(rootView, id);
      if (rdpErr == null) {
        break missingId;
      }

      id = R.id.rdpImage;
      ImageView rdpImage = ViewBindings.findChildViewById(rootView, id);
      if (rdpImage == null) {
        break missingId;
      }

      id = R.id.rdpListContainer;
      LinearLayout rdpListContainer = ViewBindings.findChildViewById(rootView, id);
      if (rdpListContainer == null) {
        break missingId;
      }

      id = R.id.rdpListPanel;
      ScrollView rdpListPanel = ViewBindings.findChildViewById(rootView, id);
      if (rdpListPanel == null) {
        break missingId;
      }

      id = R.id.rdpLogout;
      Button rdpLogout = ViewBindings.findChildViewById(rootView, id);
      if (rdpLogout == null) {
        break missingId;
      }

      id = R.id.rdpManualAuth;
      Button rdpManualAuth = ViewBindings.findChildViewById(rootView, id);
      if (rdpManualAuth == null) {
        break missingId;
      }

      id = R.id.rdpPanel;
      LinearLayout rdpPanel = ViewBindings.findChildViewById(rootView, id);
      if (rdpPanel == null) {
        break missingId;
      }

      id = R.id.rdpPwd;
      EditText rdpPwd = ViewBindings.findChildViewById(rootView, id);
      if (rdpPwd == null) {
        break missingId;
      }

      id = R.id.rdpStatus;
      TextView rdpStatus = ViewBindings.findChildViewById(rootView, id);
      if (rdpStatus == null) {
        break missingId;
      }

      id = R.id.rdpUser;
      EditText rdpUser = ViewBindings.findChildViewById(rootView, id);
      if (rdpUser == null) {
        break missingId;
      }

      id = R.id.refreshBtn;
      Button refreshBtn = ViewBindings.findChildViewById(rootView, id);
      if (refreshBtn == null) {
        break missingId;
      }

      id = R.id.roomsList;
      RecyclerView roomsList = ViewBindings.findChildViewById(rootView, id);
      if (roomsList == null) {
        break missingId;
      }

      id = R.id.roomsPanel;
      LinearLayout roomsPanel = ViewBindings.findChildViewById(rootView, id);
      if (roomsPanel == null) {
        break missingId;
      }

      id = R.id.scrim;
      // Any View subclass satisfies this lookup, so only the ID's absence can stop the scan here.
      View scrim = ViewBindings.findChildViewById(rootView, id);
      if (scrim == null) {
        break missingId;
      }

      id = R.id.secondScreenBtn;
      Button secondScreenBtn = ViewBindings.findChildViewById(rootView, id);
      if (secondScreenBtn == null) {
        break missingId;
      }

      id = R.id.sendBtn;
      Button sendBtn = ViewBindings.findChildViewById(rootView, id);
      if (sendBtn == null) {
        break missingId;
      }

      id = R.id.subText;
      TextView subText = ViewBindings.findChildViewById(rootView, id);
      if (subText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.toolGroupBtn;
      Button toolGroupBtn = ViewBindings.findChildViewById(rootView, id);
      if (toolGroupBtn == null) {
        break missingId;
      }

      id = R.id.toolGroupContainer;
      LinearLayout toolGroupContainer = ViewBindings.findChildViewById(rootView, id);
      if (toolGroupContainer == null) {
        break missingId;
      }

      id = R.id.trainPanel;
      LinearLayout trainPanel = ViewBindings.findChildViewById(rootView, id);
      if (trainPanel == null) {
        break missingId;
      }

      id = R.id.trainPickBtn;
      Button trainPickBtn = ViewBindings.findChildViewById(rootView, id);
      if (trainPickBtn == null) {
        break missingId;
      }

      id = R.id.trainStatus;
      TextView trainStatus = ViewBindings.findChildViewById(rootView, id);
      if (trainStatus == null) {
        break missingId;
      }

      id = R.id.ttAddBtn;
      Button ttAddBtn = ViewBindings.findChildViewById(rootView, id);
      if (ttAddBtn == null) {
        break missingId;
      }

      id = R.id.ttClearBtn;
      Button ttClearBtn = ViewBindings.findChildViewById(rootView, id);
      if (ttClearBtn == null) {
        break missingId;
      }

      id = R.id.ttImageBtn;
      Button ttImageBtn = ViewBindings.findChildViewById(rootView, id);
      if (ttImageBtn == null) {
        break missingId;
      }

      // Both the strip and its list are checked by ID. Removing the list from inside the strip in
      // the layout fails here even though the strip itself was found.
      id = R.id.ttImageStrip;
      HorizontalScrollView ttImageStrip = ViewBindings.findChildViewById(rootView, id);
      if (ttImageStrip == null) {
        break missingId;
      }

      id = R.id.ttImageStripList;
      LinearLayout ttImageStripList = ViewBindings.findChildViewById(rootView, id);
      if (ttImageStripList == null) {
        break missingId;
      }

      id = R.id.ttList;
      RecyclerView ttList = ViewBindings.findChildViewById(rootView, id);
      if (ttList == null) {
        break missingId;
      }

      id = R.id.ttPanel;
      LinearLayout ttPanel = ViewBindings.findChildViewById(rootView, id);
      if (ttPanel == null) {
        break missingId;
      }

      id = R.id.userIdText;
      TextView userIdText = ViewBindings.findChildViewById(rootView, id);
      if (userIdText == null) {
        break missingId;
      }

      id = R.id.userNameText;
      TextView userNameText = ViewBindings.findChildViewById(rootView, id);
      if (userNameText == null) {
        break missingId;
      }

      id = R.id.wallInput;
      EditText wallInput = ViewBindings.findChildViewById(rootView, id);
      if (wallInput == null) {
        break missingId;
      }

      id = R.id.wallList;
      RecyclerView wallList = ViewBindings.findChildViewById(rootView, id);
      if (wallList == null) {
        break missingId;
      }

      id = R.id.wallPanel;
      LinearLayout wallPanel = ViewBindings.findChildViewById(rootView, id);
      if (wallPanel == null) {
        break missingId;
      }

      id = R.id.wallPostBar;
      LinearLayout wallPostBar = ViewBindings.findChildViewById(rootView, id);
      if (wallPostBar == null) {
        break missingId;
      }

      // Last of the 67 ID lookups. Reaching the return below means every required view exists.
      id = R.id.wallPostBtn;
      Button wallPostBtn = ViewBindings.findChildViewById(rootView, id);
      if (wallPostBtn == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, actionBtn, adminList, adminPanel,
          aiChatBtn, anonCheck, ballToggleBtn, chatPanel, checkUpdateBtn, contentRoot, convList,
          cppBtn, directList, directPanel, directSearch, drawerControls, drawerLayout, drawerPanel,
          dshBtn, imgBtn, inputBar, inputText, logoutBtn, menuBtn, micBtn, msgList, pdfConvBtn,
          quantBtn, rdpAuthBtn, rdpAuthView, rdpCanvasWrap, rdpDesktop, rdpErr, rdpImage,
          rdpListContainer, rdpListPanel, rdpLogout, rdpManualAuth, rdpPanel, rdpPwd, rdpStatus,
          rdpUser, refreshBtn, roomsList, roomsPanel, scrim, secondScreenBtn, sendBtn, subText,
          titleText, toolGroupBtn, toolGroupContainer, trainPanel, trainPickBtn, trainStatus,
          ttAddBtn, ttClearBtn, ttImageBtn, ttImageStrip, ttImageStripList, ttList, ttPanel,
          userIdText, userNameText, wallInput, wallList, wallPanel, wallPostBar, wallPostBtn);
    }
    // Reached only by a break, with id still holding the ID that failed. Example: if rdpErr is
    // absent, every lookup from actionBtn through rdpDesktop succeeds, id = R.id.rdpErr at the
    // break, and getResourceName returns a name of the form package:id/rdpErr for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here, at bind time, means an incomplete layout is reported once with a clear name
    // instead of as a null field at first use. Only the first missing ID in lookup order appears
    // in the message; once that ID is present again, the next missing one surfaces on the
    // following run.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

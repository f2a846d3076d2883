/*
 * Binds main_tabs, a LinearLayout row of three tabs named agenda, picknpack and profile. Each tab
 * is built from the same four views: a LinearLayout container, a FrameLayout card, an ImageView
 * icon and a TextView label. bind looks up all twelve children in a fixed order, treats the root
 * itself as bottomTabs, and builds the binding only when every lookup succeeds. Any absent view
 * stops binding with a NullPointerException that names the first missing id, so the layout and
 * this class must keep the same ids.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class MainTabsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout agendaTab;

  @NonNull
  public final FrameLayout agendaTabCard;

  @NonNull
  public final ImageView agendaTabIcon;

  @NonNull
  public final TextView agendaTabText;

  /**
   * Same object as rootView, because the root carries the bottomTabs id.
   */
  @NonNull
  public final LinearLayout bottomTabs;

  @NonNull
  public final LinearLayout picknpackTab;

  @NonNull
  public final FrameLayout picknpackTabCard;

  @NonNull
  public final ImageView picknpackTabIcon;

  @NonNull
  public final TextView picknpackTabText;

  @NonNull
  public final LinearLayout profileTab;

  @NonNull
  public final FrameLayout profileTabCard;

  @NonNull
  public final ImageView profileTabIcon;

  @NonNull
  public final TextView profileTabText;

  private MainTabsBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout agendaTab,
      @NonNull FrameLayout agendaTabCard, @NonNull ImageView agendaTabIcon,
      @NonNull TextView agendaTabText, @NonNull LinearLayout bottomTabs,
      @NonNull LinearLayout picknpackTab, @NonNull FrameLayout picknpackTabCard,
      @NonNull ImageView picknpackTabIcon, @NonNull TextView picknpackTabText,
      @NonNull LinearLayout profileTab, @NonNull FrameLayout profileTabCard,
      @NonNull ImageView profileTabIcon, @NonNull TextView profileTabText) {
    this.rootView = rootView;
    this.agendaTab = agendaTab;
    this.agendaTabCard = agendaTabCard;
    this.agendaTabIcon = agendaTabIcon;
    this.agendaTabText = agendaTabText;
    this.bottomTabs = bottomTabs;
    this.picknpackTab = picknpackTab;
    this.picknpackTabCard = picknpackTabCard;
    this.picknpackTabIcon = picknpackTabIcon;
    this.picknpackTabText = picknpackTabText;
    this.profileTab = profileTab;
    this.profileTabCard = profileTabCard;
    this.profileTabIcon = profileTabIcon;
    this.profileTabText = profileTabText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainTabsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment, so the caller adds getRoot to a
    // container itself if needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainTabsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so bind receives the tab row itself. Attaching is done afterward
    // with addView, which requires a non-null parent.
    View root = inflater.inflate(R.layout.main_tabs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainTabsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run through the agenda, picknpack and profile tabs, four views each, and the first
      // null breaks out with id naming it. For example, if picknpackTabIcon and profileTabText are
      // both absent, the agenda lookups and the picknpack container and card succeed. The break
      // then happens at picknpackTabIcon, and only that id is reported.
      id = R.id.agendaTab;
      LinearLayout agendaTab = ViewBindings.findChildViewById(rootView, id);
      if (agendaTab == null) {
        break missingId;
      }

      id = R.id.agendaTabCard;
      FrameLayout agendaTabCard = ViewBindings.findChildViewById(rootView, id);
      if (agendaTabCard == null) {
        break missingId;
      }

      id = R.id.agendaTabIcon;
      ImageView agendaTabIcon = ViewBindings.findChildViewById(rootView, id);
      if (agendaTabIcon == null) {
        break missingId;
      }

      id = R.id.agendaTabText;
      TextView agendaTabText = ViewBindings.findChildViewById(rootView, id);
      if (agendaTabText == null) {
        break missingId;
      }

      // No lookup is needed because the root is this view. A root that is not a LinearLayout
      // throws ClassCastException here, before any picknpack or profile view is checked.
      LinearLayout bottomTabs = (LinearLayout) rootView;

      id = R.id.picknpackTab;
      LinearLayout picknpackTab = ViewBindings.findChildViewById(rootView, id);
      if (picknpackTab == null) {
        break missingId;
      }

      id = R.id.picknpackTabCard;
      FrameLayout picknpackTabCard = ViewBindings.findChildViewById(rootView, id);
      if (picknpackTabCard == null) {
        break missingId;
      }

      id = R.id.picknpackTabIcon;
      ImageView picknpackTabIcon = ViewBindings.findChildViewById(rootView, id);
      if (picknpackTabIcon == null) {
        break missingId;
      }

      id = R.id.picknpackTabText;
      TextView picknpackTabText = ViewBindings.findChildViewById(rootView, id);
      if (picknpackTabText == null) {
        break missingId;
      }

      id = R.id.profileTab;
      LinearLayout profileTab = ViewBindings.findChildViewById(rootView, id);
      if (profileTab == null) {
        break missingId;
      }

      id = R.id.profileTabCard;
      FrameLayout profileTabCard = ViewBindings.findChildViewById(rootView, id);
      if (profileTabCard == null) {
        break missingId;
      }

      id = R.id.profileTabIcon;
      ImageView profileTabIcon = ViewBindings.findChildViewById(rootView, id);
      if (profileTabIcon == null) {
        break missingId;
      }

      id = R.id.profileTabText;
      TextView profileTabText = ViewBindings.findChildViewById(rootView, id);
      if (profileTabText == null) {
        break missingId;
      }

      // Reached only after all twelve lookups returned non-null views, which matches the @NonNull
      // fields.
      return new MainTabsBinding((LinearLayout) rootView, agendaTab, agendaTabCard, agendaTabIcon,
          agendaTabText, bottomTabs, picknpackTab, picknpackTabCard, picknpackTabIcon,
          picknpackTabText, profileTab, profileTabCard, profileTabIcon, profileTabText);
    }
    // The message is built from the resource name of the failing id, so it shows the layout's id
    // rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

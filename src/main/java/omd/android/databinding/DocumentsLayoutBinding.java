/*
 * Binds the documents_layout screen. bind treats the CoordinatorLayout root as the hub view and
 * finds the expandable document list and the offline message beneath it, failing with a
 * NullPointerException that names the first missing id. inflate builds the tree, attaches it to a
 * parent only on request, then delegates to bind.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class DocumentsLayoutBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Same object as the root, exposed under its own name so callers can reach the hub view
   * directly.
   */
  @NonNull
  public final CoordinatorLayout documentHubView;

  @NonNull
  public final ExpandableListView documentsListView;

  @NonNull
  public final TextView offlineMessage;

  private DocumentsLayoutBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout documentHubView, @NonNull ExpandableListView documentsListView,
      @NonNull TextView offlineMessage) {
    this.rootView = rootView;
    this.documentHubView = documentHubView;
    this.documentsListView = documentsListView;
    this.offlineMessage = offlineMessage;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DocumentsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DocumentsLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.documents_layout, parent, false);
    // attachToParent true requires a non-null parent, else addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DocumentsLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is taken as the hub view instead of being searched for, because findChildViewById
      // looks only among the root's children. A root of any other type throws ClassCastException
      // here.
      CoordinatorLayout documentHubView = (CoordinatorLayout) rootView;

      id = R.id.documentsListView;
      ExpandableListView documentsListView = ViewBindings.findChildViewById(rootView, id);
      if (documentsListView == null) {
        break missingId;
      }

      id = R.id.offlineMessage;
      TextView offlineMessage = ViewBindings.findChildViewById(rootView, id);
      if (offlineMessage == null) {
        break missingId;
      }

      return new DocumentsLayoutBinding((CoordinatorLayout) rootView, documentHubView,
          documentsListView, offlineMessage);
    }
    // Reached only by a break, with id holding the list or the message id, whichever was checked
    // first and not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the documents_list_group layout, whose RelativeLayout root holds one required TextView,
 * documentListHeader. inflate builds the tree and optionally attaches it, and bind finds the
 * header and wraps both.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class DocumentsListGroupBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView documentListHeader;

  private DocumentsListGroupBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView documentListHeader) {
    this.rootView = rootView;
    this.documentListHeader = documentListHeader;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DocumentsListGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DocumentsListGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params here; attaching happens next and requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.documents_list_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DocumentsListGroupBinding bind(@NonNull View rootView) {
    // With a single required view no labeled block is needed. The lookup is checked directly, and
    // a missing header throws a NullPointerException whose message ends with that view's full
    // resource name.
    int id = R.id.documentListHeader;
    TextView documentListHeader = ViewBindings.findChildViewById(rootView, id);
    if (documentListHeader == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // Throws ClassCastException if the root is not a RelativeLayout.
    return new DocumentsListGroupBinding((RelativeLayout) rootView, documentListHeader);
  }
}

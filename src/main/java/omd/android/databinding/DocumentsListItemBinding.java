/*
 * Binds one row of the documents list: a RelativeLayout root holding a download button, a checkbox
 * and a name label, all required. inflate builds the row, optionally adds it to a parent, and
 * passes the root to bind. bind resolves the three children in order and builds the binding, or
 * throws naming the first one it cannot find.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class DocumentsListItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button documentDownloadButton;

  @NonNull
  public final CheckBox documentItemCheckbox;

  @NonNull
  public final TextView documentItemName;

  private DocumentsListItemBinding(@NonNull RelativeLayout rootView,
      @NonNull Button documentDownloadButton, @NonNull CheckBox documentItemCheckbox,
      @NonNull TextView documentItemName) {
    this.rootView = rootView;
    this.documentDownloadButton = documentDownloadButton;
    this.documentItemCheckbox = documentItemCheckbox;
    this.documentItemName = documentItemName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DocumentsListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DocumentsListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent only shapes the row's layout params; attachToParent true with a null
    // parent fails in addView.
    View root = inflater.inflate(R.layout.documents_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DocumentsListItemBinding bind(@NonNull View rootView) {
    int id;
    // On any null lookup the block is left with id still holding that view's id, so the exception
    // reports which child was absent. Lookup order decides which one is named when several are
    // missing; for example, the button is named before the checkbox.
    missingId: {
      id = R.id.documentDownloadButton;
      Button documentDownloadButton = ViewBindings.findChildViewById(rootView, id);
      if (documentDownloadButton == null) {
        break missingId;
      }

      id = R.id.documentItemCheckbox;
      CheckBox documentItemCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (documentItemCheckbox == null) {
        break missingId;
      }

      id = R.id.documentItemName;
      TextView documentItemName = ViewBindings.findChildViewById(rootView, id);
      if (documentItemName == null) {
        break missingId;
      }

      // Throws ClassCastException if the row root is not a RelativeLayout.
      return new DocumentsListItemBinding((RelativeLayout) rootView, documentDownloadButton,
          documentItemCheckbox, documentItemName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

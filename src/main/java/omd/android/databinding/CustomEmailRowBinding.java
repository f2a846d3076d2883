/*
 * Binds one row of the custom_email_row layout: a TableLayout root holding a TextView for an email
 * address. inflate hands the root to bind, which requires the text view and exposes the root a
 * second time as rowLayout.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class CustomEmailRowBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final TextView customerEmail;

  /**
   * Alias of rootView, because the root TableLayout carries this ID.
   */
  @NonNull
  public final TableLayout rowLayout;

  private CustomEmailRowBinding(@NonNull TableLayout rootView, @NonNull TextView customerEmail,
      @NonNull TableLayout rowLayout) {
    this.rootView = rootView;
    this.customerEmail = customerEmail;
    this.rowLayout = rowLayout;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomEmailRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomEmailRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with parent only for layout params and attached solely by the addView below; pass
    // attachToParent true only with a non-null parent.
    View root = inflater.inflate(R.layout.custom_email_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomEmailRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Only the customerEmail lookup can break out of the block, so id is always R.id.customerEmail
    // when the exception below is built.
    missingId: {
      id = R.id.customerEmail;
      TextView customerEmail = ViewBindings.findChildViewById(rootView, id);
      if (customerEmail == null) {
        break missingId;
      }

      // The root is cast rather than looked up, since a descendant search does not match the root
      // itself; a non-TableLayout root throws ClassCastException.
      TableLayout rowLayout = (TableLayout) rootView;

      return new CustomEmailRowBinding((TableLayout) rootView, customerEmail, rowLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the single Spinner of the break_type layout, whose root is a LinearLayout.
 * inflate builds the tree and delegates to bind, which requires the spinner and otherwise throws
 * with its resource name.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class BreakTypeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner breakTypeSpinner;

  private BreakTypeBinding(@NonNull LinearLayout rootView, @NonNull Spinner breakTypeSpinner) {
    this.rootView = rootView;
    this.breakTypeSpinner = breakTypeSpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience overload: with no parent, the returned root is detached and has no container
   * layout params.
   */
  @NonNull
  public static BreakTypeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BreakTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true calls addView on parent, so parent must be non-null in that case.
    View root = inflater.inflate(R.layout.break_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BreakTypeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With one required view, the only way out of this block by break leaves id as
    // R.id.breakTypeSpinner.
    missingId: {
      id = R.id.breakTypeSpinner;
      Spinner breakTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (breakTypeSpinner == null) {
        break missingId;
      }

      return new BreakTypeBinding((LinearLayout) rootView, breakTypeSpinner);
    }
    // getResourceName converts the int ID to its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the closed_tasks_separator layout, a LinearLayout root with a title TextView. inflate
 * passes the new root to bind, which takes the root itself as closedTasksSeparator and looks up
 * the title by ID. getRoot and closedTasksSeparator therefore return the same object.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class ClosedTasksSeparatorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Alias of rootView, because the root carries this ID and cannot be found by a descendant
   * search.
   */
  @NonNull
  public final LinearLayout closedTasksSeparator;

  @NonNull
  public final TextView closedTasksSeparatorTitle;

  private ClosedTasksSeparatorBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout closedTasksSeparator, @NonNull TextView closedTasksSeparatorTitle) {
    this.rootView = rootView;
    this.closedTasksSeparator = closedTasksSeparator;
    this.closedTasksSeparatorTitle = closedTasksSeparatorTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ClosedTasksSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ClosedTasksSeparatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added only on request; a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.closed_tasks_separator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ClosedTasksSeparatorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root cast happens before any lookup, so a non-LinearLayout root throws
      // ClassCastException before the title is searched for.
      LinearLayout closedTasksSeparator = (LinearLayout) rootView;

      // The resource ID uses underscores while the field is camel case; a failure message shows
      // the resource name closed_tasks_separator_title, not the field name.
      id = R.id.closed_tasks_separator_title;
      TextView closedTasksSeparatorTitle = ViewBindings.findChildViewById(rootView, id);
      if (closedTasksSeparatorTitle == null) {
        break missingId;
      }

      return new ClosedTasksSeparatorBinding((LinearLayout) rootView, closedTasksSeparator,
          closedTasksSeparatorTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only when the title lookup returned null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

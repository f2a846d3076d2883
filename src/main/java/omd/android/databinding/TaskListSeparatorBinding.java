/*
 * Binds the task_list_separator layout, whose root must be a LinearLayout holding a TextView with
 * id taskListSeparatorTitle, to typed fields. Callers either inflate the layout through one of the
 * two inflate methods or pass an already inflated view to bind. Both paths end in bind, which
 * looks up the title view and throws a NullPointerException naming the id when it is absent.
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

public final class TaskListSeparatorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView taskListSeparatorTitle;

  private TaskListSeparatorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView taskListSeparatorTitle) {
    this.rootView = rootView;
    this.taskListSeparatorTitle = taskListSeparatorTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TaskListSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaskListSeparatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false on every call, so the parent only lets the inflater build
    // layout params from the root's layout_ attributes. Attaching happens separately below and
    // only when requested.
    View root = inflater.inflate(R.layout.task_list_separator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaskListSeparatorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.taskListSeparatorTitle;
      TextView taskListSeparatorTitle = ViewBindings.findChildViewById(rootView, id);
      if (taskListSeparatorTitle == null) {
        break missingId;
      }

      return new TaskListSeparatorBinding((LinearLayout) rootView, taskListSeparatorTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

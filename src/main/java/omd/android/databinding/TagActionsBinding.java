/*
 * Inflates the tag_actions layout, whose root LinearLayout is itself the tagAction view, and
 * exposes it through both getRoot and the public tagAction field. bind does no id lookup, so the
 * layout needs no children.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import omd.android.R;

public final class TagActionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout tagAction;

  private TagActionsBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout tagAction) {
    this.rootView = rootView;
    this.tagAction = tagAction;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TagActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TagActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.tag_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TagActionsBinding bind(@NonNull View rootView) {
    // Needed because the casts below would accept null and produce a binding holding null
    // references.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // tagAction and the root are one object. The cast throws ClassCastException for a root that is
    // not a LinearLayout.
    LinearLayout tagAction = (LinearLayout) rootView;

    return new TagActionsBinding((LinearLayout) rootView, tagAction);
  }
}

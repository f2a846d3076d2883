/*
 * Gives typed access to the list container and title text of the tag_viewer layout, so callers
 * avoid repeated id lookups. Both inflate methods end in bind, and a caller holding an already
 * inflated tree can call bind directly. bind resolves each required child and throws if one is
 * absent, so every returned object holds non-null views.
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

public final class TagViewerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout list;

  @NonNull
  public final TextView title;

  private TagViewerBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout list,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.list = list;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TagViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TagViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed so the inflater can build matching layout params, while attaching is done
    // separately below; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.tag_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TagViewerBinding bind(@NonNull View rootView) {
    int id;
    // The first id not found ends the block, and the exception below then names that id; for
    // example, a tree with a list but no title reports the title id.
    missingId: {
      id = R.id.list;
      LinearLayout list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new TagViewerBinding((LinearLayout) rootView, list, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

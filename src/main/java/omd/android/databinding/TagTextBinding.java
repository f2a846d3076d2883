/*
 * Inflates the tag_text layout, whose root is a single TextView, and exposes that view both as the
 * root and as the public text field.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import omd.android.R;

public final class TagTextBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView text;

  private TagTextBinding(@NonNull TextView rootView, @NonNull TextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static TagTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TagTextBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.tag_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TagTextBinding bind(@NonNull View rootView) {
    // Casting null would succeed, so this check keeps a null root from producing a binding whose
    // text field is null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // text is the root itself, not a descendant; a root of any other type throws
    // ClassCastException here.
    TextView text = (TextView) rootView;

    return new TagTextBinding((TextView) rootView, text);
  }
}

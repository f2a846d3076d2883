/*
 * Holds typed references to the views of the remote layout, whose root is a LinearLayout. Either
 * inflate overload builds the view tree and passes it to bind. bind looks up each required child
 * by id and hands them all to the private constructor, so an instance exists only once every view
 * has been found.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class RemoteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout remoteValueButtonLayout;

  @NonNull
  public final LinearLayout remoteValueLayout;

  @NonNull
  public final TextView remoteValuePrompt;

  @NonNull
  public final EditText remoteValueText;

  @NonNull
  public final Button retrieveValueButton;

  private RemoteBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout remoteValueButtonLayout, @NonNull LinearLayout remoteValueLayout,
      @NonNull TextView remoteValuePrompt, @NonNull EditText remoteValueText,
      @NonNull Button retrieveValueButton) {
    this.rootView = rootView;
    this.remoteValueButtonLayout = remoteValueButtonLayout;
    this.remoteValueLayout = remoteValueLayout;
    this.remoteValuePrompt = remoteValuePrompt;
    this.remoteValueText = remoteValueText;
    this.retrieveValueButton = retrieveValueButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RemoteBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is not attached anywhere and gets no layout parameters
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RemoteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false, so a given parent only supplies layout parameters and attaching is
    // done by hand below; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.remote, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RemoteBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be named in the error.
    int id;
    // Each lookup breaks out of this block at the first null, so checks run in field order and
    // only the first missing view is reported.
    missingId: {
      id = R.id.remoteValueButtonLayout;
      LinearLayout remoteValueButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (remoteValueButtonLayout == null) {
        break missingId;
      }

      id = R.id.remoteValueLayout;
      LinearLayout remoteValueLayout = ViewBindings.findChildViewById(rootView, id);
      if (remoteValueLayout == null) {
        break missingId;
      }

      id = R.id.remoteValuePrompt;
      TextView remoteValuePrompt = ViewBindings.findChildViewById(rootView, id);
      if (remoteValuePrompt == null) {
        break missingId;
      }

      id = R.id.remoteValueText;
      EditText remoteValueText = ViewBindings.findChildViewById(rootView, id);
      if (remoteValueText == null) {
        break missingId;
      }

      id = R.id.retrieveValueButton;
      Button retrieveValueButton = ViewBindings.findChildViewById(rootView, id);
      if (retrieveValueButton == null) {
        break missingId;
      }

      return new RemoteBinding((LinearLayout) rootView, remoteValueButtonLayout, remoteValueLayout,
          remoteValuePrompt, remoteValueText, retrieveValueButton);
    }
    // Example: if only remoteValueText is absent, id still holds R.id.remoteValueText and the
    // message ends with its name, of the form package:id/remoteValueText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the note_popup layout. bind looks up an inner LinearLayout, the note EditText and the
 * reasons Spinner in that order. It either builds the holder or throws an exception naming the
 * first ID it did not find. Both inflate overloads end in bind, and the root must be a
 * LinearLayout.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class NotePopupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Looked up by ID below the root rather than taken from the root itself, so getRoot and this
   * field are separate references.
   */
  @NonNull
  public final LinearLayout linearLayout1;

  @NonNull
  public final EditText note;

  @NonNull
  public final Spinner reasons;

  private NotePopupBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout linearLayout1,
      @NonNull EditText note, @NonNull Spinner reasons) {
    this.rootView = rootView;
    this.linearLayout1 = linearLayout1;
    this.note = note;
    this.reasons = reasons;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotePopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotePopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.note_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotePopupBinding bind(@NonNull View rootView) {
    int id;
    // A break skips the constructor, leaving id set to the failed lookup. For example, id is
    // R.id.reasons when only the spinner is absent.
    missingId: {
      id = R.id.linearLayout1;
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      id = R.id.note;
      EditText note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      id = R.id.reasons;
      Spinner reasons = ViewBindings.findChildViewById(rootView, id);
      if (reasons == null) {
        break missingId;
      }

      // The root is cast only after all three lookups. A root of the wrong type therefore surfaces
      // as ClassCastException only when every child view exists.
      return new NotePopupBinding((LinearLayout) rootView, linearLayout1, note, reasons);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

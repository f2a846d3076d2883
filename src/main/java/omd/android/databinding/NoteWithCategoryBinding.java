/*
 * Binds the note_with_category layout, which requires a note EditText, category and sub-category
 * spinners, and an image gallery inside a HorizontalScrollView. One extra LinearLayout is looked
 * up but may be absent, so its field can be null. The root is kept as a plain View with no cast,
 * so any root type is accepted. Both inflate overloads pass through bind.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class NoteWithCategoryBinding implements ViewBinding {
  /**
   * Typed as View because bind never casts the root, so getRoot also returns a plain View.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout imageGallery;

  @NonNull
  public final HorizontalScrollView imageGalleryScrollView;

  @NonNull
  public final EditText note;

  @NonNull
  public final Spinner noteCategory;

  /**
   * May be null. bind stores whatever the lookup returned, so code using this field must check it
   * first.
   */
  @Nullable
  public final LinearLayout noteMobileUILinearLayout;

  @NonNull
  public final Spinner noteSubCategory;

  private NoteWithCategoryBinding(@NonNull View rootView, @NonNull LinearLayout imageGallery,
      @NonNull HorizontalScrollView imageGalleryScrollView, @NonNull EditText note,
      @NonNull Spinner noteCategory, @Nullable LinearLayout noteMobileUILinearLayout,
      @NonNull Spinner noteSubCategory) {
    this.rootView = rootView;
    this.imageGallery = imageGallery;
    this.imageGalleryScrollView = imageGalleryScrollView;
    this.note = note;
    this.noteCategory = noteCategory;
    this.noteMobileUILinearLayout = noteMobileUILinearLayout;
    this.noteSubCategory = noteSubCategory;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static NoteWithCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NoteWithCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.note_with_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NoteWithCategoryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in declaration order. The first one that returns null stops the rest and
      // decides which ID the exception names.
      id = R.id.imageGallery;
      LinearLayout imageGallery = ViewBindings.findChildViewById(rootView, id);
      if (imageGallery == null) {
        break missingId;
      }

      id = R.id.imageGalleryScrollView;
      HorizontalScrollView imageGalleryScrollView = ViewBindings.findChildViewById(rootView, id);
      if (imageGalleryScrollView == null) {
        break missingId;
      }

      id = R.id.note;
      EditText note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      id = R.id.noteCategory;
      Spinner noteCategory = ViewBindings.findChildViewById(rootView, id);
      if (noteCategory == null) {
        break missingId;
      }

      // Optional: not present in every layout variant
      LinearLayout noteMobileUILinearLayout = ViewBindings.findChildViewById(rootView,
          R.id.noteMobileUILinearLayout);

      // The optional lookup above does not set id, so it is reassigned here. A missing
      // sub-category spinner is therefore reported under its own ID.
      id = R.id.noteSubCategory;
      Spinner noteSubCategory = ViewBindings.findChildViewById(rootView, id);
      if (noteSubCategory == null) {
        break missingId;
      }

      // rootView is passed without a cast, and the optional layout is passed through even when it
      // is null.
      return new NoteWithCategoryBinding(rootView, imageGallery, imageGalleryScrollView, note,
          noteCategory, noteMobileUILinearLayout, noteSubCategory);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

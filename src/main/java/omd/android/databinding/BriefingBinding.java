/*
 * Binds the briefing layout, a ScrollView holding a WebView and a TableLayout. inflate hands the
 * new root to bind, which looks up both children by ID and reuses the root itself as taskInfoView.
 * As a result, getRoot and taskInfoView return the same ScrollView.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TableLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class BriefingBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final WebView briefingExtra;

  @NonNull
  public final TableLayout rowLayout1;

  /**
   * Alias of rootView: it is kept as its own field because the layout root carries this ID.
   */
  @NonNull
  public final ScrollView taskInfoView;

  private BriefingBinding(@NonNull ScrollView rootView, @NonNull WebView briefingExtra,
      @NonNull TableLayout rowLayout1, @NonNull ScrollView taskInfoView) {
    this.rootView = rootView;
    this.briefingExtra = briefingExtra;
    this.rowLayout1 = rowLayout1;
    this.taskInfoView = taskInfoView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BriefingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BriefingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the layout root rather than parent; with attachToParent true the addView below needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.briefing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BriefingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Only the two descendant lookups can break out of the block. The root cast comes after them,
    // so a wrong root type shows up as ClassCastException, not as a missing-view error.
    missingId: {
      id = R.id.briefingExtra;
      WebView briefingExtra = ViewBindings.findChildViewById(rootView, id);
      if (briefingExtra == null) {
        break missingId;
      }

      id = R.id.rowLayout1;
      TableLayout rowLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (rowLayout1 == null) {
        break missingId;
      }

      // findChildViewById searches only the root's descendants, so a view whose ID sits on the
      // root itself is obtained by casting instead.
      ScrollView taskInfoView = (ScrollView) rootView;

      return new BriefingBinding((ScrollView) rootView, briefingExtra, rowLayout1, taskInfoView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

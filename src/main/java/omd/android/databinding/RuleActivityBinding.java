/*
 * Binds the rule_activity layout, whose root is a ScrollView, and exposes a prompt TextView and a
 * LinearLayout container as fields. inflate builds the tree and calls bind, which checks the two
 * children by id before constructing the binding.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class RuleActivityBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView rulePrompt;

  @NonNull
  public final LinearLayout ruleWidgetList;

  /**
   * Same object as the root view; bind takes it from rootView instead of looking it up, so it can
   * never be the missing view.
   */
  @NonNull
  public final ScrollView scrollView1;

  private RuleActivityBinding(@NonNull ScrollView rootView, @NonNull TextView rulePrompt,
      @NonNull LinearLayout ruleWidgetList, @NonNull ScrollView scrollView1) {
    this.rootView = rootView;
    this.rulePrompt = rulePrompt;
    this.ruleWidgetList = ruleWidgetList;
    this.scrollView1 = scrollView1;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static RuleActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RuleActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.rule_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RuleActivityBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be named in the error.
    int id;
    // Only two ids are checked here; their order decides which one the error names when both are
    // absent.
    missingId: {
      id = R.id.rulePrompt;
      TextView rulePrompt = ViewBindings.findChildViewById(rootView, id);
      if (rulePrompt == null) {
        break missingId;
      }

      id = R.id.ruleWidgetList;
      LinearLayout ruleWidgetList = ViewBindings.findChildViewById(rootView, id);
      if (ruleWidgetList == null) {
        break missingId;
      }

      // This cast throws ClassCastException if bind receives a view that is not a ScrollView,
      // before the constructor repeats the same cast.
      ScrollView scrollView1 = (ScrollView) rootView;

      return new RuleActivityBinding((ScrollView) rootView, rulePrompt, ruleWidgetList,
          scrollView1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

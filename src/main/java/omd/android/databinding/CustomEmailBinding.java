/*
 * Holds typed references to the custom_email layout under a LinearLayout root: an email EditText
 * with its add button and hint text, a RecyclerView listing emails, and a RelativeLayout. The
 * inflate overloads build the tree and call bind. bind takes the root as LinearLayout1 and then
 * requires the five children by ID in order. bind sets no adapter on the RecyclerView, so any list
 * setup happens in callers.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class CustomEmailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView; the root carries this ID and is taken by cast in bind.
   */
  @NonNull
  public final LinearLayout LinearLayout1;

  @NonNull
  public final Button addEmailButton;

  @NonNull
  public final EditText addEmailEditText;

  @NonNull
  public final TextView addEmailTips;

  @NonNull
  public final RecyclerView customerEmailList;

  @NonNull
  public final RelativeLayout inventoryLayout;

  private CustomEmailBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout LinearLayout1,
      @NonNull Button addEmailButton, @NonNull EditText addEmailEditText,
      @NonNull TextView addEmailTips, @NonNull RecyclerView customerEmailList,
      @NonNull RelativeLayout inventoryLayout) {
    this.rootView = rootView;
    this.LinearLayout1 = LinearLayout1;
    this.addEmailButton = addEmailButton;
    this.addEmailEditText = addEmailEditText;
    this.addEmailTips = addEmailTips;
    this.customerEmailList = customerEmailList;
    this.inventoryLayout = inventoryLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomEmailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the layout root rather than parent, and parent must be non-null when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.custom_email, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomEmailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each of the five lookups, so a break leaves it naming the first missing
    // view. For example, a missing add_email_tips stops the search before customer_email_list and
    // inventory_layout.
    missingId: {
      LinearLayout LinearLayout1 = (LinearLayout) rootView;

      id = R.id.add_email_button;
      Button addEmailButton = ViewBindings.findChildViewById(rootView, id);
      if (addEmailButton == null) {
        break missingId;
      }

      id = R.id.add_email_edit_text;
      EditText addEmailEditText = ViewBindings.findChildViewById(rootView, id);
      if (addEmailEditText == null) {
        break missingId;
      }

      id = R.id.add_email_tips;
      TextView addEmailTips = ViewBindings.findChildViewById(rootView, id);
      if (addEmailTips == null) {
        break missingId;
      }

      // findChildViewById returns a generic type that is cast on assignment, so a different view
      // type under this ID fails with ClassCastException here rather than returning null.
      id = R.id.customer_email_list;
      RecyclerView customerEmailList = ViewBindings.findChildViewById(rootView, id);
      if (customerEmailList == null) {
        break missingId;
      }

      id = R.id.inventory_layout;
      RelativeLayout inventoryLayout = ViewBindings.findChildViewById(rootView, id);
      if (inventoryLayout == null) {
        break missingId;
      }

      return new CustomEmailBinding((LinearLayout) rootView, LinearLayout1, addEmailButton,
          addEmailEditText, addEmailTips, customerEmailList, inventoryLayout);
    }
    // The message shows the resource name of the first required view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the views of the order_picking_plan layout into one object whose fields give typed access
 * to ten child views under a ScrollView root. Both inflate overloads build the view tree and pass
 * its root to bind. bind looks up each child by id in a fixed order and calls the private
 * constructor only after all of them are found, so a returned instance never holds a null view. If
 * an id is absent, bind stops at the first missing one and throws with its resource name.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class OrderPickingPlanBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot; bind casts the view it was given to
   * ScrollView, so a root of another type fails with ClassCastException before any instance
   * exists.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView orderPlanAddress;

  @NonNull
  public final TextView orderPlanDate;

  @NonNull
  public final TextView orderPlanEarliestLatest;

  @NonNull
  public final TextView orderPlanExternalId;

  @NonNull
  public final Switch orderPlanFix;

  @NonNull
  public final TextView orderPlanName;

  @NonNull
  public final TextView orderPlanPhone;

  @NonNull
  public final TextView orderPlanRemarks;

  @NonNull
  public final TextView orderPlanTaskType;

  @NonNull
  public final TextView orderPlanTime;

  /**
   * Private, so every instance comes from bind after all ten lookups have returned non-null views.
   */
  private OrderPickingPlanBinding(@NonNull ScrollView rootView, @NonNull TextView orderPlanAddress,
      @NonNull TextView orderPlanDate, @NonNull TextView orderPlanEarliestLatest,
      @NonNull TextView orderPlanExternalId, @NonNull Switch orderPlanFix,
      @NonNull TextView orderPlanName, @NonNull TextView orderPlanPhone,
      @NonNull TextView orderPlanRemarks, @NonNull TextView orderPlanTaskType,
      @NonNull TextView orderPlanTime) {
    this.rootView = rootView;
    this.orderPlanAddress = orderPlanAddress;
    this.orderPlanDate = orderPlanDate;
    this.orderPlanEarliestLatest = orderPlanEarliestLatest;
    this.orderPlanExternalId = orderPlanExternalId;
    this.orderPlanFix = orderPlanFix;
    this.orderPlanName = orderPlanName;
    this.orderPlanPhone = orderPlanPhone;
    this.orderPlanRemarks = orderPlanRemarks;
    this.orderPlanTaskType = orderPlanTaskType;
    this.orderPlanTime = orderPlanTime;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static OrderPickingPlanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderPickingPlanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout's own root rather than the parent, which
    // is what bind must receive; the parent only supplies layout parameters, and attaching is done
    // explicitly below.
    View root = inflater.inflate(R.layout.order_picking_plan, parent, false);
    // parent is nullable in the signature, but with attachToParent true a null parent makes
    // addView throw NullPointerException, so callers must pass a parent whenever they ask to
    // attach.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderPickingPlanBinding bind(@NonNull View rootView) {
    // Holds the id being searched; each step assigns it before the lookup, so after a break it
    // names exactly the view that was not found.
    int id;
    // Labeled block: a failed lookup breaks out to the error path below and skips the remaining
    // lookups, while success returns from inside, so the code after the block runs only on
    // failure.
    missingId: {
      id = R.id.orderPlan_address;
      // The generic result is typed by this local, so a view of another class under this id fails
      // with ClassCastException at the assignment.
      TextView orderPlanAddress = ViewBindings.findChildViewById(rootView, id);
      if (orderPlanAddress == null) {
        break missingId;
      }

      id = R.id.orderPlan_date;
      TextView orderPlanDate = ViewBindings.findChildViewById(rootView, id);
      if (orderPlanDate == null) {
        break missingId;
      }

      id = R.id.orderPlan_earliest_latest;
      TextView orderPlanEarliestLatest = ViewBindings.findChildViewById(rootView, id);
      if (orderPlanEarliestLatest == null) {
        break missingId;
      }

      id = R.id.orderPlan_externalId;
      TextView orderPlanExternalId = ViewBindings.findChildViewById(rootView, id);
      if (orderPlanExternalId == null) {
        break missingId;
      }

      id = R.id.orderPlan_fix;
      Switch orderPlanFix = ViewBindings.findChildViewById(rootView, id);
      if (orderPlanFix == null) {
        break missingId;
      }

      id = R.id.orderPlan_name;
      TextView orderPlanName = ViewBindings.findChildViewById(rootView, id);
      if (orderPlanName == null) {
        break missingId;
      }

      id = R.id.orderPlan_phone;
      TextView orderPlanPhone = ViewBindings.findChildViewById(rootView, id);
      if (orderPlanPhone == null) {
        break missingId;
      }

      id = R.id.orderPlan_remarks;
      TextView orderPlanRemarks = ViewBindings.findChildViewById(rootView, id);
      if (orderPlanRemarks == null) {
        break missingId;
      }

      id = R.id.orderPlan_taskType;
      TextView orderPlanTaskType = ViewBindings.findChildViewById(rootView, id);
      if (orderPlanTaskType == null) {
        break missingId;
      }

      id = R.id.orderPlan_time;
      TextView orderPlanTime = ViewBindings.findChildViewById(rootView, id);
      if (orderPlanTime == null) {
        break missingId;
      }

      // Lookup order decides which id is reported when several are missing; for example, with both
      // date and time absent the message names orderPlan_date.
      return new OrderPickingPlanBinding((ScrollView) rootView, orderPlanAddress, orderPlanDate,
          orderPlanEarliestLatest, orderPlanExternalId, orderPlanFix, orderPlanName, orderPlanPhone,
          orderPlanRemarks, orderPlanTaskType, orderPlanTime);
    }
    // getResourceName turns the numeric id into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds one product_availability_row layout, a RelativeLayout root with two buttons and five text
 * views, into fields a caller can fill without doing its own lookups. inflate builds the tree,
 * attaches it to a parent only when asked, and hands the root to bind. bind searches the seven ids
 * in declaration order and constructs the binding only when all are present. A missing id ends the
 * search at once and raises an exception naming that id.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class ProductAvailabilityRowBinding implements ViewBinding {
  /**
   * Same object bind received, narrowed to RelativeLayout so getRoot can return it with that type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button paCallButton;

  @NonNull
  public final Button paConfirmButton;

  @NonNull
  public final TextView paDistance;

  @NonNull
  public final TextView paExternalId;

  @NonNull
  public final TextView paLastUpdate;

  @NonNull
  public final TextView paName;

  @NonNull
  public final TextView paQuantity;

  /**
   * Private; bind is the only caller, so each field is set once from a checked, non-null lookup.
   */
  private ProductAvailabilityRowBinding(@NonNull RelativeLayout rootView,
      @NonNull Button paCallButton, @NonNull Button paConfirmButton, @NonNull TextView paDistance,
      @NonNull TextView paExternalId, @NonNull TextView paLastUpdate, @NonNull TextView paName,
      @NonNull TextView paQuantity) {
    this.rootView = rootView;
    this.paCallButton = paCallButton;
    this.paConfirmButton = paConfirmButton;
    this.paDistance = paDistance;
    this.paExternalId = paExternalId;
    this.paLastUpdate = paLastUpdate;
    this.paName = paName;
    this.paQuantity = paQuantity;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProductAvailabilityRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the row is inflated standalone, with no
    // container layout parameters, and left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProductAvailabilityRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.product_availability_row, parent, false);
    if (attachToParent) {
      // There is no guard here, so attachToParent true with a null parent throws
      // NullPointerException at addView.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProductAvailabilityRowBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup below assigns id first and then breaks on null, so the failing id survives the
    // jump out of the block.
    missingId: {
      id = R.id.pa_callButton;
      Button paCallButton = ViewBindings.findChildViewById(rootView, id);
      if (paCallButton == null) {
        break missingId;
      }

      id = R.id.pa_confirmButton;
      Button paConfirmButton = ViewBindings.findChildViewById(rootView, id);
      if (paConfirmButton == null) {
        break missingId;
      }

      id = R.id.pa_distance;
      TextView paDistance = ViewBindings.findChildViewById(rootView, id);
      if (paDistance == null) {
        break missingId;
      }

      id = R.id.pa_externalId;
      TextView paExternalId = ViewBindings.findChildViewById(rootView, id);
      if (paExternalId == null) {
        break missingId;
      }

      id = R.id.pa_lastUpdate;
      TextView paLastUpdate = ViewBindings.findChildViewById(rootView, id);
      if (paLastUpdate == null) {
        break missingId;
      }

      id = R.id.pa_name;
      TextView paName = ViewBindings.findChildViewById(rootView, id);
      if (paName == null) {
        break missingId;
      }

      id = R.id.pa_quantity;
      TextView paQuantity = ViewBindings.findChildViewById(rootView, id);
      if (paQuantity == null) {
        break missingId;
      }

      // The cast happens only after all seven views were found; a root that is not a
      // RelativeLayout throws ClassCastException here instead of producing a binding.
      return new ProductAvailabilityRowBinding((RelativeLayout) rootView, paCallButton,
          paConfirmButton, paDistance, paExternalId, paLastUpdate, paName, paQuantity);
    }
    // If pa_distance and pa_name are both missing, only pa_distance is reported, because the
    // search stops at the first null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

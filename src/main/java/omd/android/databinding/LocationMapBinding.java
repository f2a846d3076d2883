/*
 * Binds the location_map layout, a RelativeLayout holding two ImageViews, one for confirming a
 * location and one for resetting zoom. bind requires both image views and treats the root itself
 * as locationMapLayout, so getRoot and that field return the same object.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class LocationMapBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView confirmLocation;

  /**
   * This is the same object as rootView, because the root carries this id, so no child search is
   * done for it.
   */
  @NonNull
  public final RelativeLayout locationMapLayout;

  @NonNull
  public final ImageView resetZoom;

  private LocationMapBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView confirmLocation, @NonNull RelativeLayout locationMapLayout,
      @NonNull ImageView resetZoom) {
    this.rootView = rootView;
    this.confirmLocation = confirmLocation;
    this.locationMapLayout = locationMapLayout;
    this.resetZoom = resetZoom;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LocationMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LocationMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.location_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LocationMapBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // confirm_location is checked first, so if it and reset_zoom are both missing, the exception
      // names confirm_location.
      id = R.id.confirm_location;
      ImageView confirmLocation = ViewBindings.findChildViewById(rootView, id);
      if (confirmLocation == null) {
        break missingId;
      }

      // This is a cast rather than a lookup, because the id belongs to the root. A root that is
      // not a RelativeLayout throws ClassCastException here, before reset_zoom is checked.
      RelativeLayout locationMapLayout = (RelativeLayout) rootView;

      id = R.id.reset_zoom;
      ImageView resetZoom = ViewBindings.findChildViewById(rootView, id);
      if (resetZoom == null) {
        break missingId;
      }

      return new LocationMapBinding((RelativeLayout) rootView, confirmLocation, locationMapLayout,
          resetZoom);
    }
    // id still holds the id of whichever lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

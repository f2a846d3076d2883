/*
 * Wraps the material_usage layout so callers get typed references to its text views, slider, three
 * ListOfValues pickers, buttons and search field without repeated lookups. Both inflate overloads
 * end in bind, which checks that every required view is present and then builds the holder. bind
 * can also be called directly on a view inflated elsewhere. The root must be a LinearLayout, and
 * the same object also fills the LinearLayout1 field. All fields are final, so a binding stays
 * tied to the one view tree it was built from.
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
import omd.android.ui.widgets.ListOfValues;
import omd.android.ui.widgets.Slider;

public final class MaterialUsageBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot; it is the same LinearLayout that LinearLayout1
   * holds.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * bind does not look this up by ID; it fills it by casting the root, so it is the same object as
   * rootView.
   */
  @NonNull
  public final LinearLayout LinearLayout1;

  @NonNull
  public final TextView inStockAvailableMaterialUsage;

  @NonNull
  public final TextView materialUsageProductCodeAndUnit;

  @NonNull
  public final TextView materialUsageProductText;

  @NonNull
  public final Slider materialUsageSlider;

  @NonNull
  public final ListOfValues productCategoryLOV;

  @NonNull
  public final ListOfValues productLOV;

  @NonNull
  public final ListOfValues reasonLOV;

  @NonNull
  public final LinearLayout requestMaterialResourceMain;

  @NonNull
  public final TextView requestMaterialResourcePrompt;

  @NonNull
  public final Button requestMaterialResourceRemove;

  @NonNull
  public final Button requestMaterialResourceRequest;

  @NonNull
  public final TextView requestMaterialResourceText;

  @NonNull
  public final EditText searchText;

  /**
   * Private, so instances come only from bind, after every argument has been checked for null.
   */
  private MaterialUsageBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout LinearLayout1, @NonNull TextView inStockAvailableMaterialUsage,
      @NonNull TextView materialUsageProductCodeAndUnit,
      @NonNull TextView materialUsageProductText, @NonNull Slider materialUsageSlider,
      @NonNull ListOfValues productCategoryLOV, @NonNull ListOfValues productLOV,
      @NonNull ListOfValues reasonLOV, @NonNull LinearLayout requestMaterialResourceMain,
      @NonNull TextView requestMaterialResourcePrompt,
      @NonNull Button requestMaterialResourceRemove,
      @NonNull Button requestMaterialResourceRequest,
      @NonNull TextView requestMaterialResourceText, @NonNull EditText searchText) {
    this.rootView = rootView;
    this.LinearLayout1 = LinearLayout1;
    this.inStockAvailableMaterialUsage = inStockAvailableMaterialUsage;
    this.materialUsageProductCodeAndUnit = materialUsageProductCodeAndUnit;
    this.materialUsageProductText = materialUsageProductText;
    this.materialUsageSlider = materialUsageSlider;
    this.productCategoryLOV = productCategoryLOV;
    this.productLOV = productLOV;
    this.reasonLOV = reasonLOV;
    this.requestMaterialResourceMain = requestMaterialResourceMain;
    this.requestMaterialResourcePrompt = requestMaterialResourcePrompt;
    this.requestMaterialResourceRemove = requestMaterialResourceRemove;
    this.requestMaterialResourceRequest = requestMaterialResourceRequest;
    this.requestMaterialResourceText = requestMaterialResourceText;
    this.searchText = searchText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MaterialUsageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MaterialUsageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent builds the root's layout parameters for that container. Because attachToRoot
    // is false, the inflater returns the inflated view rather than the parent, and adding it is
    // left to the next step.
    View root = inflater.inflate(R.layout.material_usage, parent, false);
    // If attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MaterialUsageBinding bind(@NonNull View rootView) {
    // Set just before each lookup, so on a failure it holds the ID of the first missing view. For
    // example, if materialUsageSlider is absent, the three text views pass, id is
    // R.id.materialUsageSlider at the break, and the message names that resource.
    int id;
    // This is a labelled block: any break jumps past the return to the error path below. The
    // constructor therefore runs only after all thirteen lookups succeed.
    missingId: {
      // This cast throws ClassCastException before any lookup if the layout's root is not a
      // LinearLayout.
      LinearLayout LinearLayout1 = (LinearLayout) rootView;

      id = R.id.inStockAvailableMaterialUsage;
      // The generic result is cast to the variable's type at this assignment. An ID bound to a
      // different widget class therefore fails with ClassCastException rather than a null.
      TextView inStockAvailableMaterialUsage = ViewBindings.findChildViewById(rootView, id);
      if (inStockAvailableMaterialUsage == null) {
        break missingId;
      }

      id = R.id.materialUsageProductCodeAndUnit;
      TextView materialUsageProductCodeAndUnit = ViewBindings.findChildViewById(rootView, id);
      if (materialUsageProductCodeAndUnit == null) {
        break missingId;
      }

      id = R.id.materialUsageProductText;
      TextView materialUsageProductText = ViewBindings.findChildViewById(rootView, id);
      if (materialUsageProductText == null) {
        break missingId;
      }

      id = R.id.materialUsageSlider;
      Slider materialUsageSlider = ViewBindings.findChildViewById(rootView, id);
      if (materialUsageSlider == null) {
        break missingId;
      }

      id = R.id.productCategoryLOV;
      ListOfValues productCategoryLOV = ViewBindings.findChildViewById(rootView, id);
      if (productCategoryLOV == null) {
        break missingId;
      }

      id = R.id.productLOV;
      ListOfValues productLOV = ViewBindings.findChildViewById(rootView, id);
      if (productLOV == null) {
        break missingId;
      }

      id = R.id.reasonLOV;
      ListOfValues reasonLOV = ViewBindings.findChildViewById(rootView, id);
      if (reasonLOV == null) {
        break missingId;
      }

      id = R.id.requestMaterialResourceMain;
      LinearLayout requestMaterialResourceMain = ViewBindings.findChildViewById(rootView, id);
      if (requestMaterialResourceMain == null) {
        break missingId;
      }

      id = R.id.requestMaterialResourcePrompt;
      TextView requestMaterialResourcePrompt = ViewBindings.findChildViewById(rootView, id);
      if (requestMaterialResourcePrompt == null) {
        break missingId;
      }

      id = R.id.requestMaterialResourceRemove;
      Button requestMaterialResourceRemove = ViewBindings.findChildViewById(rootView, id);
      if (requestMaterialResourceRemove == null) {
        break missingId;
      }

      id = R.id.requestMaterialResourceRequest;
      Button requestMaterialResourceRequest = ViewBindings.findChildViewById(rootView, id);
      if (requestMaterialResourceRequest == null) {
        break missingId;
      }

      id = R.id.requestMaterialResourceText;
      TextView requestMaterialResourceText = ViewBindings.findChildViewById(rootView, id);
      if (requestMaterialResourceText == null) {
        break missingId;
      }

      id = R.id.searchText;
      EditText searchText = ViewBindings.findChildViewById(rootView, id);
      if (searchText == null) {
        break missingId;
      }

      // The root is cast again here, so the rootView and LinearLayout1 arguments are the same
      // view.
      return new MaterialUsageBinding((LinearLayout) rootView, LinearLayout1,
          inStockAvailableMaterialUsage, materialUsageProductCodeAndUnit, materialUsageProductText,
          materialUsageSlider, productCategoryLOV, productLOV, reasonLOV,
          requestMaterialResourceMain, requestMaterialResourcePrompt,
          requestMaterialResourceRemove, requestMaterialResourceRequest,
          requestMaterialResourceText, searchText);
    }
    // The local name reuses the block label, which Java allows because labels and variables are in
    // separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing required view is reported as an exception rather than returned as null, so callers
    // can rely on every public field being set.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

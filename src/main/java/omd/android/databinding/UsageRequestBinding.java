/*
 * Binds the usage_request layout, rooted in a ScrollView, to twenty typed fields covering its
 * layouts, texts, four buttons, a search field, a slider, a flow layout and three list-of-values
 * widgets. The two inflate overloads share one path: build the view detached, optionally add it to
 * the parent, then call bind. bind resolves each view by id in a fixed order and breaks out of the
 * labeled block at the first null, so the code after the block can report that id.
 * materialScrollView is the one field not looked up, because it is the root itself. A constructed
 * binding therefore never holds a null view.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;
import omd.android.ui.FlowLayout;
import omd.android.ui.widgets.ListOfValues;
import omd.android.ui.widgets.Slider;

public final class UsageRequestBinding implements ViewBinding {
  /**
   * Kept private. Callers reach it through getRoot, typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout UsageRequestLayout;

  @NonNull
  public final TextView inStockAvailableMaterialUsage;

  @NonNull
  public final FlowLayout materialFormats;

  @NonNull
  public final LinearLayout materialLayout;

  @NonNull
  public final LinearLayout materialLinearLayout;

  /**
   * The root ScrollView itself, so it has no id lookup of its own in bind.
   */
  @NonNull
  public final ScrollView materialScrollView;

  @NonNull
  public final TextView materialUsageProductCodeAndUnit;

  @NonNull
  public final TextView materialUsageProductText;

  @NonNull
  public final Slider materialUsageSlider;

  @NonNull
  public final ListOfValues reasonLOV;

  @NonNull
  public final Button requestButton;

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

  @NonNull
  public final Button usageButton;

  @NonNull
  public final ListOfValues usageRequestCategoryLOV;

  @NonNull
  public final ListOfValues usageRequestLOV;

  private UsageRequestBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout UsageRequestLayout, @NonNull TextView inStockAvailableMaterialUsage,
      @NonNull FlowLayout materialFormats, @NonNull LinearLayout materialLayout,
      @NonNull LinearLayout materialLinearLayout, @NonNull ScrollView materialScrollView,
      @NonNull TextView materialUsageProductCodeAndUnit,
      @NonNull TextView materialUsageProductText, @NonNull Slider materialUsageSlider,
      @NonNull ListOfValues reasonLOV, @NonNull Button requestButton,
      @NonNull LinearLayout requestMaterialResourceMain,
      @NonNull TextView requestMaterialResourcePrompt,
      @NonNull Button requestMaterialResourceRemove, @NonNull Button requestMaterialResourceRequest,
      @NonNull TextView requestMaterialResourceText, @NonNull EditText searchText,
      @NonNull Button usageButton, @NonNull ListOfValues usageRequestCategoryLOV,
      @NonNull ListOfValues usageRequestLOV) {
    this.rootView = rootView;
    this.UsageRequestLayout = UsageRequestLayout;
    this.inStockAvailableMaterialUsage = inStockAvailableMaterialUsage;
    this.materialFormats = materialFormats;
    this.materialLayout = materialLayout;
    this.materialLinearLayout = materialLinearLayout;
    this.materialScrollView = materialScrollView;
    this.materialUsageProductCodeAndUnit = materialUsageProductCodeAndUnit;
    this.materialUsageProductText = materialUsageProductText;
    this.materialUsageSlider = materialUsageSlider;
    this.reasonLOV = reasonLOV;
    this.requestButton = requestButton;
    this.requestMaterialResourceMain = requestMaterialResourceMain;
    this.requestMaterialResourcePrompt = requestMaterialResourcePrompt;
    this.requestMaterialResourceRemove = requestMaterialResourceRemove;
    this.requestMaterialResourceRequest = requestMaterialResourceRequest;
    this.requestMaterialResourceText = requestMaterialResourceText;
    this.searchText = searchText;
    this.usageButton = usageButton;
    this.usageRequestCategoryLOV = usageRequestCategoryLOV;
    this.usageRequestLOV = usageRequestLOV;
  }

  /**
   * Returns the same object as materialScrollView.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static UsageRequestBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-derived layout parameters and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UsageRequestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand after inflating, so a true value with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.usage_request, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UsageRequestBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that the failure path after it can still read the last
    // id tried.
    int id;
    // Each step sets id, looks the view up beneath rootView and breaks out on null. Falling
    // through the whole block ends in the return.
    missingId: {
      // Lookups run in this fixed order. With several ids missing, only the first in this order is
      // reported.
      id = R.id.UsageRequestLayout;
      LinearLayout UsageRequestLayout = ViewBindings.findChildViewById(rootView, id);
      if (UsageRequestLayout == null) {
        break missingId;
      }

      id = R.id.inStockAvailableMaterialUsage;
      TextView inStockAvailableMaterialUsage = ViewBindings.findChildViewById(rootView, id);
      if (inStockAvailableMaterialUsage == null) {
        break missingId;
      }

      id = R.id.materialFormats;
      // findChildViewById has an unchecked generic return. A view at this id whose class is not
      // FlowLayout therefore fails with ClassCastException at this assignment, not with the
      // missing-view exception. The same holds for the Slider and ListOfValues lookups below.
      FlowLayout materialFormats = ViewBindings.findChildViewById(rootView, id);
      if (materialFormats == null) {
        break missingId;
      }

      id = R.id.materialLayout;
      LinearLayout materialLayout = ViewBindings.findChildViewById(rootView, id);
      if (materialLayout == null) {
        break missingId;
      }

      id = R.id.materialLinearLayout;
      LinearLayout materialLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (materialLinearLayout == null) {
        break missingId;
      }

      // Cast in the middle of the lookups. A root that is not a ScrollView stops bind here with
      // ClassCastException before the remaining ids are checked.
      ScrollView materialScrollView = (ScrollView) rootView;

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

      // The three ListOfValues views, reasonLOV here and usageRequestCategoryLOV and
      // usageRequestLOV below, are told apart only by their ids.
      id = R.id.reasonLOV;
      ListOfValues reasonLOV = ViewBindings.findChildViewById(rootView, id);
      if (reasonLOV == null) {
        break missingId;
      }

      id = R.id.requestButton;
      Button requestButton = ViewBindings.findChildViewById(rootView, id);
      if (requestButton == null) {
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

      id = R.id.usageButton;
      Button usageButton = ViewBindings.findChildViewById(rootView, id);
      if (usageButton == null) {
        break missingId;
      }

      id = R.id.usageRequestCategoryLOV;
      ListOfValues usageRequestCategoryLOV = ViewBindings.findChildViewById(rootView, id);
      if (usageRequestCategoryLOV == null) {
        break missingId;
      }

      id = R.id.usageRequestLOV;
      ListOfValues usageRequestLOV = ViewBindings.findChildViewById(rootView, id);
      if (usageRequestLOV == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups and the root cast succeeded. Arguments must stay in
      // the constructor's parameter order: several share a type (LinearLayout, TextView, Button,
      // ListOfValues), so a swap would still compile and silently bind the wrong view.
      return new UsageRequestBinding((ScrollView) rootView, UsageRequestLayout,
          inStockAvailableMaterialUsage, materialFormats, materialLayout, materialLinearLayout,
          materialScrollView, materialUsageProductCodeAndUnit, materialUsageProductText,
          materialUsageSlider, reasonLOV, requestButton, requestMaterialResourceMain,
          requestMaterialResourcePrompt, requestMaterialResourceRemove,
          requestMaterialResourceRequest, requestMaterialResourceText, searchText, usageButton,
          usageRequestCategoryLOV, usageRequestLOV);
    }
    // id keeps the value set just before the failing lookup. For example, if only searchText is
    // missing, every earlier lookup passes, id is the searchText id, and the resource name ends in
    // id/searchText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

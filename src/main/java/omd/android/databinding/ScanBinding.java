/*
 * Binds the scan layout, a LinearLayout with two buttons, a category TextView and a ListView, to
 * typed fields. Both inflate overloads end in bind. bind takes the root itself as LinearLayout1,
 * then resolves the four children by id and throws on the first one absent; otherwise the private
 * constructor stores them all.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class ScanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the same object as rootView, so changes made through it affect the root returned by
   * getRoot.
   */
  @NonNull
  public final LinearLayout LinearLayout1;

  @NonNull
  public final Button RFIDScan;

  @NonNull
  public final Button RFIDScanAgain;

  @NonNull
  public final TextView RFIDScanCategory;

  @NonNull
  public final ListView RFIDScanIdListView;

  private ScanBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout LinearLayout1,
      @NonNull Button RFIDScan, @NonNull Button RFIDScanAgain, @NonNull TextView RFIDScanCategory,
      @NonNull ListView RFIDScanIdListView) {
    this.rootView = rootView;
    this.LinearLayout1 = LinearLayout1;
    this.RFIDScan = RFIDScan;
    this.RFIDScanAgain = RFIDScanAgain;
    this.RFIDScanCategory = RFIDScanCategory;
    this.RFIDScanIdListView = RFIDScanIdListView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScanBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToParent false yields a detached root with no layout parameters
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScanBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScanBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be named in the error.
    int id;
    missingId: {
      // The cast comes before any id check, so a root that is not a LinearLayout throws
      // ClassCastException here. id needs no value yet because each break below follows an
      // assignment to it.
      LinearLayout LinearLayout1 = (LinearLayout) rootView;

      id = R.id.RFIDScan;
      Button RFIDScan = ViewBindings.findChildViewById(rootView, id);
      if (RFIDScan == null) {
        break missingId;
      }

      id = R.id.RFIDScanAgain;
      Button RFIDScanAgain = ViewBindings.findChildViewById(rootView, id);
      if (RFIDScanAgain == null) {
        break missingId;
      }

      id = R.id.RFIDScanCategory;
      TextView RFIDScanCategory = ViewBindings.findChildViewById(rootView, id);
      if (RFIDScanCategory == null) {
        break missingId;
      }

      id = R.id.RFIDScanIdListView;
      ListView RFIDScanIdListView = ViewBindings.findChildViewById(rootView, id);
      if (RFIDScanIdListView == null) {
        break missingId;
      }

      return new ScanBinding((LinearLayout) rootView, LinearLayout1, RFIDScan, RFIDScanAgain,
          RFIDScanCategory, RFIDScanIdListView);
    }
    // Example: with only RFIDScanAgain absent, RFIDScan is found first, id then holds
    // R.id.RFIDScanAgain, and that resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

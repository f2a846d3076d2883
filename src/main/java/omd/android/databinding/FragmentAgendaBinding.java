/*
 * Binds the fragment_agenda layout, a LinearLayout root holding one ListView, exposed as
 * agendaListView. inflate does any attaching itself and passes the root to bind, which either
 * finds the list by its id or throws naming agenda_list_view.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class FragmentAgendaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView agendaListView;

  private FragmentAgendaBinding(@NonNull LinearLayout rootView, @NonNull ListView agendaListView) {
    this.rootView = rootView;
    this.agendaListView = agendaListView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAgendaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAgendaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_agenda, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAgendaBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // With a single lookup, id can only hold agenda_list_view at the throw below, so that is the
      // only id this method can report.
      id = R.id.agenda_list_view;
      ListView agendaListView = ViewBindings.findChildViewById(rootView, id);
      if (agendaListView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after the list is found; a root of another type
      // gives ClassCastException.
      return new FragmentAgendaBinding((LinearLayout) rootView, agendaListView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

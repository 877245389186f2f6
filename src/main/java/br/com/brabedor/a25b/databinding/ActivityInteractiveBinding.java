/*
 * Inflates the activity_interactive layout and exposes its ConstraintLayout root twice, through
 * getRoot and as slideMainLayout, together with the RecyclerView slideRecyclerView. inflate hands
 * the new view to bind, which finds the RecyclerView by ID. When that view is absent, bind throws
 * a NullPointerException naming its ID.
 */
package br.com.brabedor.a25b.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.brabedor.a25b.R;

public final class ActivityInteractiveBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout slideMainLayout;

  @NonNull
  public final RecyclerView slideRecyclerView;

  private ActivityInteractiveBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout slideMainLayout, @NonNull RecyclerView slideRecyclerView) {
    this.rootView = rootView;
    this.slideMainLayout = slideMainLayout;
    this.slideRecyclerView = slideRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInteractiveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInteractiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent, since addView is then called on it.
    View root = inflater.inflate(R.layout.activity_interactive, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInteractiveBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This cast runs before the lookup, so a root that is not a ConstraintLayout fails with
      // ClassCastException before the RecyclerView is searched.
      ConstraintLayout slideMainLayout = (ConstraintLayout) rootView;

      id = R.id.slideRecyclerView;
      // The search covers the root's children; a null result jumps past the return to the throw
      // below, with id still set to slideRecyclerView.
      RecyclerView slideRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (slideRecyclerView == null) {
        break missingId;
      }

      return new ActivityInteractiveBinding((ConstraintLayout) rootView, slideMainLayout, slideRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

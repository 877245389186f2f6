/*
 * Inflates the slide_item layout, whose root is a Material MaskableFrameLayout, and binds the
 * ImageView slideImageView inside it. inflate passes the new view to bind, which returns a binding
 * only when slideImageView is found and otherwise throws a NullPointerException naming that ID.
 */
package br.com.brabedor.a25b.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.brabedor.a25b.R;

import com.google.android.material.carousel.MaskableFrameLayout;

public final class SlideItemBinding implements ViewBinding {
  @NonNull
  private final MaskableFrameLayout rootView;

  @NonNull
  public final ImageView slideImageView;

  private SlideItemBinding(@NonNull MaskableFrameLayout rootView,
      @NonNull ImageView slideImageView) {
    this.rootView = rootView;
    this.slideImageView = slideImageView;
  }

  @Override
  @NonNull
  public MaskableFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SlideItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SlideItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached, so the parent only supplies layout parameters; it is added
    // to the parent only when attachToParent is true.
    View root = inflater.inflate(R.layout.slide_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SlideItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.slideImageView;
      ImageView slideImageView = ViewBindings.findChildViewById(rootView, id);
      if (slideImageView == null) {
        break missingId;
      }

      // The root is cast after the lookup succeeds, so a root that is not a MaskableFrameLayout
      // throws ClassCastException here.
      return new SlideItemBinding((MaskableFrameLayout) rootView, slideImageView);
    }
    // Reached only by the break above, with id still holding R.id.slideImageView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Inflates the activity_autoplay layout and holds typed references to its LinearLayout root and
 * its PlayerView child, so callers reach those views without repeated lookups. Both inflate
 * overloads pass the new view to bind, which checks that the video_content child exists and throws
 * if it does not. The same root view is returned by getRoot and exposed as autoplayContainer.
 */
package br.com.brabedor.a25b.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.brabedor.a25b.R;

public final class ActivityAutoplayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout autoplayContainer;

  @NonNull
  public final PlayerView videoContent;

  private ActivityAutoplayBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout autoplayContainer, @NonNull PlayerView videoContent) {
    this.rootView = rootView;
    this.autoplayContainer = autoplayContainer;
    this.videoContent = videoContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAutoplayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAutoplayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters and is never attached here; addView below
    // attaches it, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_autoplay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAutoplayBinding bind(@NonNull View rootView) {
    // The root itself must be a LinearLayout; a root of another type makes this cast throw
    // ClassCastException before any child lookup.
    LinearLayout autoplayContainer = (LinearLayout) rootView;

    int id = R.id.video_content;
    PlayerView videoContent = ViewBindings.findChildViewById(rootView, id);
    // A missing child is reported through its full resource name rather than yielding a binding
    // with a null field.
    if (videoContent == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new ActivityAutoplayBinding((LinearLayout) rootView, autoplayContainer, videoContent);
  }
}

/*
 * Inflates the activity_htmlpage layout and pairs its ConstraintLayout root with the WebView child
 * htmlPageContainer. Both inflate overloads finish in bind, which returns a binding only when that
 * WebView is found and otherwise throws a NullPointerException naming the missing ID.
 */
package br.com.brabedor.a25b.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.brabedor.a25b.R;

public final class ActivityHtmlpageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final WebView htmlPageContainer;

  private ActivityHtmlpageBinding(@NonNull ConstraintLayout rootView,
      @NonNull WebView htmlPageContainer) {
    this.rootView = rootView;
    this.htmlPageContainer = htmlPageContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHtmlpageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHtmlpageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToParent false and added afterwards, so the parent
    // supplies layout parameters while attachment follows the caller's flag.
    View root = inflater.inflate(R.layout.activity_htmlpage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHtmlpageBinding bind(@NonNull View rootView) {
    // Declared before the labelled block so the throw after it can read the ID of the lookup that
    // broke out.
    int id;
    missingId: {
      id = R.id.htmlPageContainer;
      WebView htmlPageContainer = ViewBindings.findChildViewById(rootView, id);
      if (htmlPageContainer == null) {
        break missingId;
      }

      // The root cast happens only after the child is found, so a missing WebView is reported even
      // if the root type is also wrong.
      return new ActivityHtmlpageBinding((ConstraintLayout) rootView, htmlPageContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

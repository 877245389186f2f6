/*
 * Inflates the activity_pdfpage layout and holds its LinearLayout root, exposed through getRoot
 * and as pdfMainContainer. It also holds the PdfRendererView child pdfView from the
 * com.rajat.pdfviewer library. Inflation goes through bind, which requires pdfView to be present
 * and otherwise throws a NullPointerException carrying the missing view's resource name.
 */
package br.com.brabedor.a25b.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.brabedor.a25b.R;

import com.rajat.pdfviewer.PdfRendererView;

public final class ActivityPdfpageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout pdfMainContainer;

  @NonNull
  public final PdfRendererView pdfView;

  private ActivityPdfpageBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout pdfMainContainer, @NonNull PdfRendererView pdfView) {
    this.rootView = rootView;
    this.pdfMainContainer = pdfMainContainer;
    this.pdfView = pdfView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPdfpageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPdfpageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached; it is added to parent only when attachToParent is true,
    // which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_pdfpage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPdfpageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is cast before the child lookup, so a root of another type throws
      // ClassCastException rather than the missing-view error.
      LinearLayout pdfMainContainer = (LinearLayout) rootView;

      id = R.id.pdfView;
      PdfRendererView pdfView = ViewBindings.findChildViewById(rootView, id);
      // On a miss, control leaves the block and the message uses id, which at this point holds
      // R.id.pdfView.
      if (pdfView == null) {
        break missingId;
      }

      return new ActivityPdfpageBinding((LinearLayout) rootView, pdfMainContainer, pdfView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

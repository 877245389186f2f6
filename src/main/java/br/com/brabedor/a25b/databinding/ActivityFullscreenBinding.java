/*
 * Inflates the activity_fullscreen layout and binds its six buttons, a LinearLayout, an ImageView
 * and the ConstraintLayout root into final fields. The inflate overloads delegate to bind, which
 * looks up each child in a fixed order. At the first child not found, bind leaves the labelled
 * block with id still holding that child's resource ID, so the single throw after the block can
 * name it. mainContainer and the private rootView refer to the same root view.
 */
package br.com.brabedor.a25b.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.brabedor.a25b.R;

public final class ActivityFullscreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btexit;

  @NonNull
  public final Button btna;

  @NonNull
  public final Button btnh;

  @NonNull
  public final Button btni;

  @NonNull
  public final Button btnp;

  @NonNull
  public final Button btns;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final ImageView logoImageView;

  @NonNull
  public final ConstraintLayout mainContainer;

  private ActivityFullscreenBinding(@NonNull ConstraintLayout rootView, @NonNull Button btexit,
      @NonNull Button btna, @NonNull Button btnh, @NonNull Button btni, @NonNull Button btnp,
      @NonNull Button btns, @NonNull LinearLayout linearLayout, @NonNull ImageView logoImageView,
      @NonNull ConstraintLayout mainContainer) {
    this.rootView = rootView;
    this.btexit = btexit;
    this.btna = btna;
    this.btnh = btnh;
    this.btni = btni;
    this.btnp = btnp;
    this.btns = btns;
    this.linearLayout = linearLayout;
    this.logoImageView = logoImageView;
    this.mainContainer = mainContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFullscreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFullscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached; it is added to parent only when attachToParent is true,
    // which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_fullscreen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFullscreenBinding bind(@NonNull View rootView) {
    // id is declared outside the labelled block so that its last assigned value survives a break
    // and identifies which lookup failed.
    int id;
    missingId: {
      // Lookups run in this order; if btexit and btna were both missing, only btexit would be
      // reported because the first break ends the search.
      id = R.id.btexit;
      Button btexit = ViewBindings.findChildViewById(rootView, id);
      if (btexit == null) {
        break missingId;
      }

      id = R.id.btna;
      Button btna = ViewBindings.findChildViewById(rootView, id);
      if (btna == null) {
        break missingId;
      }

      id = R.id.btnh;
      Button btnh = ViewBindings.findChildViewById(rootView, id);
      if (btnh == null) {
        break missingId;
      }

      id = R.id.btni;
      Button btni = ViewBindings.findChildViewById(rootView, id);
      if (btni == null) {
        break missingId;
      }

      id = R.id.btnp;
      Button btnp = ViewBindings.findChildViewById(rootView, id);
      if (btnp == null) {
        break missingId;
      }

      id = R.id.btns;
      Button btns = ViewBindings.findChildViewById(rootView, id);
      if (btns == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.logoImageView;
      ImageView logoImageView = ViewBindings.findChildViewById(rootView, id);
      if (logoImageView == null) {
        break missingId;
      }

      // Unlike the children, the root is not looked up by ID but cast directly, so a root that is
      // not a ConstraintLayout throws ClassCastException instead of the missing-view error.
      ConstraintLayout mainContainer = (ConstraintLayout) rootView;

      return new ActivityFullscreenBinding((ConstraintLayout) rootView, btexit, btna, btnh, btni,
          btnp, btns, linearLayout, logoImageView, mainContainer);
    }
    // This point is reached only through a break; getResourceName turns the numeric ID into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

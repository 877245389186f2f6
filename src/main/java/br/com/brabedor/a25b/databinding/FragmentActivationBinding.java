/*
 * Inflates the fragment_activation layout and binds its FrameLayout root together with five
 * children: the activationControls LinearLayout, two ImageViews and two TextViews. Both inflate
 * overloads end in bind, which looks the children up in a fixed order and breaks out of the
 * labelled block at the first one not found. The variable id then still holds that child's ID, so
 * the shared throw after the block names exactly the first missing view. The root is cast to
 * FrameLayout only once every child has been found.
 */
package br.com.brabedor.a25b.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.brabedor.a25b.R;

public final class FragmentActivationBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout activationControls;

  @NonNull
  public final ImageView imgMessages;

  @NonNull
  public final ImageView imgSubMessages;

  @NonNull
  public final TextView textMessages;

  @NonNull
  public final TextView textSubMessages;

  private FragmentActivationBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout activationControls, @NonNull ImageView imgMessages,
      @NonNull ImageView imgSubMessages, @NonNull TextView textMessages,
      @NonNull TextView textSubMessages) {
    this.rootView = rootView;
    this.activationControls = activationControls;
    this.imgMessages = imgMessages;
    this.imgSubMessages = imgSubMessages;
    this.textMessages = textMessages;
    this.textSubMessages = textSubMessages;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentActivationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout parameters; attaching is left to the addView call,
    // so it happens only when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_activation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentActivationBinding bind(@NonNull View rootView) {
    // Kept outside the labelled block because the throw after it reads the last ID assigned
    // inside.
    int id;
    missingId: {
      // Lookup order decides what is reported: with both activation_controls and text_messages
      // absent, the message names activation_controls, since the first break ends the search.
      id = R.id.activation_controls;
      LinearLayout activationControls = ViewBindings.findChildViewById(rootView, id);
      if (activationControls == null) {
        break missingId;
      }

      id = R.id.img_messages;
      ImageView imgMessages = ViewBindings.findChildViewById(rootView, id);
      if (imgMessages == null) {
        break missingId;
      }

      id = R.id.img_sub_messages;
      ImageView imgSubMessages = ViewBindings.findChildViewById(rootView, id);
      if (imgSubMessages == null) {
        break missingId;
      }

      id = R.id.text_messages;
      TextView textMessages = ViewBindings.findChildViewById(rootView, id);
      if (textMessages == null) {
        break missingId;
      }

      id = R.id.text_sub_messages;
      TextView textSubMessages = ViewBindings.findChildViewById(rootView, id);
      if (textSubMessages == null) {
        break missingId;
      }

      // The cast to FrameLayout happens only here, after all five lookups succeed, so a wrong root
      // type shows up as ClassCastException and only when no child is missing.
      return new FragmentActivationBinding((FrameLayout) rootView, activationControls, imgMessages,
          imgSubMessages, textMessages, textSubMessages);
    }
    // getResourceName converts the numeric ID into its full resource name for the message; this
    // line is reached only by a break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

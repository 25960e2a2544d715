/*
 * Binds the cover layout, a FrameLayout holding a single background ImageView, so callers get that
 * image view without a manual lookup. Inflate builds the tree, optionally adds it to a parent, and
 * passes it to bind. Bind checks that the background view exists before wrapping it.
 */
package com.motorola.actioncore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.motorola.actioncore.R;

public final class TrygeturiCoverBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView trygeturiCoverBackground;

  private TrygeturiCoverBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView trygeturiCoverBackground) {
    this.rootView = rootView;
    this.trygeturiCoverBackground = trygeturiCoverBackground;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrygeturiCoverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TrygeturiCoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView afterwards keeps the parent's layout parameters while
    // leaving attachment to the flag.
    View root = inflater.inflate(R.layout.trygeturi_cover, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrygeturiCoverBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.trygeturi_cover_background;
      ImageView trygeturiCoverBackground = ViewBindings.findChildViewById(rootView, id);
      if (trygeturiCoverBackground == null) {
        break missingId;
      }

      return new TrygeturiCoverBinding((FrameLayout) rootView, trygeturiCoverBackground);
    }
    // Reached only when the background view is absent; the resource name of its ID goes into the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

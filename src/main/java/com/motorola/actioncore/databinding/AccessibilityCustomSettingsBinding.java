/*
 * Wraps the inflated accessibility custom settings layout, whose root is a FrameLayout, and
 * exposes its cancel and OK buttons as final fields. Callers either inflate the layout through an
 * inflate overload or pass an already inflated view to bind. Both routes end in bind, which looks
 * up each button by ID. It builds the binding only when every button is found, and otherwise
 * throws with the first missing ID.
 */
package com.motorola.actioncore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.motorola.actioncore.R;

public final class AccessibilityCustomSettingsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnAccessibilityCustomSettingsCancel;

  @NonNull
  public final Button btnAccessibilityCustomSettingsOk;

  private AccessibilityCustomSettingsBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnAccessibilityCustomSettingsCancel,
      @NonNull Button btnAccessibilityCustomSettingsOk) {
    this.rootView = rootView;
    this.btnAccessibilityCustomSettingsCancel = btnAccessibilityCustomSettingsCancel;
    this.btnAccessibilityCustomSettingsOk = btnAccessibilityCustomSettingsOk;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccessibilityCustomSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AccessibilityCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated without attaching, so the parent only supplies layout parameters and
    // attaching happens separately below. If attachToParent is true, parent must be non-null, or
    // addView fails with a NullPointerException.
    View root = inflater.inflate(R.layout.accessibility_custom_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AccessibilityCustomSettingsBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error path. Because id always
    // holds the ID of the lookup that failed, the message names that view.
    missingId: {
      id = R.id.btn_accessibility_custom_settings_cancel;
      Button btnAccessibilityCustomSettingsCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnAccessibilityCustomSettingsCancel == null) {
        break missingId;
      }

      id = R.id.btn_accessibility_custom_settings_ok;
      Button btnAccessibilityCustomSettingsOk = ViewBindings.findChildViewById(rootView, id);
      if (btnAccessibilityCustomSettingsOk == null) {
        break missingId;
      }

      // The passed view must really be a FrameLayout, or this cast throws ClassCastException.
      return new AccessibilityCustomSettingsBinding((FrameLayout) rootView,
          btnAccessibilityCustomSettingsCancel, btnAccessibilityCustomSettingsOk);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

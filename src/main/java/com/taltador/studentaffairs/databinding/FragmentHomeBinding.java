/*
 * Binds the home screen layout, a ScrollView root holding three buttons, a stats label and a
 * LinearLayout container, to typed fields. Either inflate overload inflates the layout and calls
 * bind. bind looks up the five required ids in order and throws naming the first one missing, so a
 * caller never gets a binding with a null field.
 */
package com.taltador.studentaffairs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltador.studentaffairs.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Typed ScrollView, so getRoot returns it without a cast; bind casts whatever root it receives
   * to this type and fails with ClassCastException otherwise.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnDesign;

  @NonNull
  public final MaterialButton btnGoHistory;

  @NonNull
  public final MaterialButton btnSmartEntry;

  /**
   * Typed as LinearLayout, so callers can add or clear child views on it directly.
   */
  @NonNull
  public final LinearLayout formCardContainer;

  @NonNull
  public final TextView tvStats;

  /**
   * Private; reached only from bind once all five views are found.
   */
  private FragmentHomeBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnDesign,
      @NonNull MaterialButton btnGoHistory, @NonNull MaterialButton btnSmartEntry,
      @NonNull LinearLayout formCardContainer, @NonNull TextView tvStats) {
    this.rootView = rootView;
    this.btnDesign = btnDesign;
    this.btnGoHistory = btnGoHistory;
    this.btnSmartEntry = btnSmartEntry;
    this.formCardContainer = formCardContainer;
    this.tvStats = tvStats;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root; attaching happens below and
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null lookup breaks out with id set to the id that failed; the search covers the root's
    // descendants, not the root itself.
    missingId: {
      id = R.id.btnDesign;
      MaterialButton btnDesign = ViewBindings.findChildViewById(rootView, id);
      if (btnDesign == null) {
        break missingId;
      }

      id = R.id.btnGoHistory;
      MaterialButton btnGoHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnGoHistory == null) {
        break missingId;
      }

      id = R.id.btnSmartEntry;
      MaterialButton btnSmartEntry = ViewBindings.findChildViewById(rootView, id);
      if (btnSmartEntry == null) {
        break missingId;
      }

      id = R.id.formCardContainer;
      LinearLayout formCardContainer = ViewBindings.findChildViewById(rootView, id);
      if (formCardContainer == null) {
        break missingId;
      }

      id = R.id.tvStats;
      TextView tvStats = ViewBindings.findChildViewById(rootView, id);
      if (tvStats == null) {
        break missingId;
      }

      return new FragmentHomeBinding((ScrollView) rootView, btnDesign, btnGoHistory, btnSmartEntry,
          formCardContainer, tvStats);
    }
    // Example: a missing tvStats is reported only after the four lookups before it succeed. The
    // name comes from getResourceName, which itself throws if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

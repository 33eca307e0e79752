/*
 * Binds the field editing dialog's layout: a required checkbox, label and options text inputs with
 * their wrapping input layouts, and a type spinner. Both inflate overloads end in bind. bind
 * returns an instance only after all six lookups succeed; otherwise it throws and names the first
 * missing id. The root is a ScrollView, returned by getRoot.
 */
package com.taltador.studentaffairs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltador.studentaffairs.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogFieldEditBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox cbRequired;

  @NonNull
  public final TextInputEditText etLabel;

  @NonNull
  public final TextInputEditText etOptions;

  @NonNull
  public final Spinner spType;

  @NonNull
  public final TextInputLayout tilLabel;

  @NonNull
  public final TextInputLayout tilOptions;

  /**
   * Private, so instances come only from bind, which passes views it has already confirmed are
   * non-null.
   */
  private DialogFieldEditBinding(@NonNull ScrollView rootView, @NonNull CheckBox cbRequired,
      @NonNull TextInputEditText etLabel, @NonNull TextInputEditText etOptions,
      @NonNull Spinner spType, @NonNull TextInputLayout tilLabel,
      @NonNull TextInputLayout tilOptions) {
    this.rootView = rootView;
    this.cbRequired = cbRequired;
    this.etLabel = etLabel;
    this.etOptions = etOptions;
    this.spType = spType;
    this.tilLabel = tilLabel;
    this.tilOptions = tilOptions;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFieldEditBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root's layout attributes have no container to turn them into
    // layout params, so whoever adds the view later supplies its own.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFieldEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params for the root
    // from parent, while leaving insertion to the next step; parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_field_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFieldEditBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Each failed check breaks out of this block with id still holding the view that was not
    // found. For example, if etLabel is absent, id equals R.id.etLabel, and the spType, tilLabel
    // and tilOptions lookups never run.
    missingId: {
      id = R.id.cbRequired;
      CheckBox cbRequired = ViewBindings.findChildViewById(rootView, id);
      if (cbRequired == null) {
        break missingId;
      }

      id = R.id.etLabel;
      TextInputEditText etLabel = ViewBindings.findChildViewById(rootView, id);
      if (etLabel == null) {
        break missingId;
      }

      id = R.id.etOptions;
      TextInputEditText etOptions = ViewBindings.findChildViewById(rootView, id);
      if (etOptions == null) {
        break missingId;
      }

      id = R.id.spType;
      Spinner spType = ViewBindings.findChildViewById(rootView, id);
      if (spType == null) {
        break missingId;
      }

      id = R.id.tilLabel;
      TextInputLayout tilLabel = ViewBindings.findChildViewById(rootView, id);
      if (tilLabel == null) {
        break missingId;
      }

      id = R.id.tilOptions;
      TextInputLayout tilOptions = ViewBindings.findChildViewById(rootView, id);
      if (tilOptions == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the layout root is not a ScrollView.
      return new DialogFieldEditBinding((ScrollView) rootView, cbRequired, etLabel, etOptions,
          spType, tilLabel, tilOptions);
    }
    // getResourceName turns the numeric id into its qualified resource name, so the exception
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

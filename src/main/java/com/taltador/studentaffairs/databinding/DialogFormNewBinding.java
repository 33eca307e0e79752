/*
 * Binds the new-form dialog layout: a title input and a radio group with two buttons, one for
 * blank and one for copy. inflate builds the view from the layout and hands it to bind. bind looks
 * up the four children in order and either builds the object or throws NullPointerException naming
 * the first one missing. All fields are final, so a binding stays tied to the views found at bind
 * time.
 */
package com.taltador.studentaffairs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltador.studentaffairs.R;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogFormNewBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText etTitle;

  @NonNull
  public final RadioButton rbBlank;

  @NonNull
  public final RadioButton rbCopy;

  @NonNull
  public final RadioGroup rgSource;

  private DialogFormNewBinding(@NonNull ScrollView rootView, @NonNull TextInputEditText etTitle,
      @NonNull RadioButton rbBlank, @NonNull RadioButton rbCopy, @NonNull RadioGroup rgSource) {
    this.rootView = rootView;
    this.etTitle = etTitle;
    this.rbBlank = rbBlank;
    this.rbCopy = rbCopy;
    this.rgSource = rgSource;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFormNewBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, leaving placement of the getRoot view to the
    // caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFormNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_form_new, parent, false);
    // Needs a non-null parent; with a null parent and attachToParent true, this call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFormNewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.etTitle;
      TextInputEditText etTitle = ViewBindings.findChildViewById(rootView, id);
      if (etTitle == null) {
        break missingId;
      }

      id = R.id.rbBlank;
      RadioButton rbBlank = ViewBindings.findChildViewById(rootView, id);
      if (rbBlank == null) {
        break missingId;
      }

      id = R.id.rbCopy;
      RadioButton rbCopy = ViewBindings.findChildViewById(rootView, id);
      if (rbCopy == null) {
        break missingId;
      }

      // The group is looked up after its two buttons, so a layout that lacks the group but keeps
      // the buttons is reported as rgSource.
      id = R.id.rgSource;
      RadioGroup rgSource = ViewBindings.findChildViewById(rootView, id);
      if (rgSource == null) {
        break missingId;
      }

      // The root must be a ScrollView, or this cast throws ClassCastException.
      return new DialogFormNewBinding((ScrollView) rootView, etTitle, rbBlank, rbCopy, rgSource);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

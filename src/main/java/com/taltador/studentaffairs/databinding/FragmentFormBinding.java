/*
 * Binds the form fragment layout: a scroll view, a field container, title and draft-hint text
 * views, and four action buttons for save, draft, reset and cancel. inflate builds the layout
 * without attaching, adds it to parent if asked, then calls bind, which finds the eight children
 * in the order they are declared. bind either returns a fully filled binding or throws
 * NullPointerException with the resource name of the first child it could not find. The object
 * holds only final view references and does no work of its own.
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

public final class FragmentFormBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnDraft;

  @NonNull
  public final MaterialButton btnReset;

  @NonNull
  public final MaterialButton btnSave;

  /**
   * A LinearLayout found by its own id, distinct from rootView even though both have the same
   * type.
   */
  @NonNull
  public final LinearLayout fieldContainer;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final TextView tvDraftHint;

  @NonNull
  public final TextView tvFormTitle;

  private FragmentFormBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnDraft, @NonNull MaterialButton btnReset,
      @NonNull MaterialButton btnSave, @NonNull LinearLayout fieldContainer,
      @NonNull ScrollView scroll, @NonNull TextView tvDraftHint, @NonNull TextView tvFormTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnDraft = btnDraft;
    this.btnReset = btnReset;
    this.btnSave = btnSave;
    this.fieldContainer = fieldContainer;
    this.scroll = scroll;
    this.tvDraftHint = tvDraftHint;
    this.tvFormTitle = tvFormTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFormBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for the three-argument overload with no parent, so the root is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root rather than parent, which
    // is what bind and the LinearLayout cast below require.
    View root = inflater.inflate(R.layout.fragment_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFormBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Eight lookups run in order from btnCancel to tvFormTitle. For example, a layout lacking both
    // btnSave and scroll fails at btnSave, the fourth check, and the message names only btnSave.
    missingId: {
      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnDraft;
      MaterialButton btnDraft = ViewBindings.findChildViewById(rootView, id);
      if (btnDraft == null) {
        break missingId;
      }

      id = R.id.btnReset;
      MaterialButton btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.fieldContainer;
      LinearLayout fieldContainer = ViewBindings.findChildViewById(rootView, id);
      if (fieldContainer == null) {
        break missingId;
      }

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.tvDraftHint;
      TextView tvDraftHint = ViewBindings.findChildViewById(rootView, id);
      if (tvDraftHint == null) {
        break missingId;
      }

      id = R.id.tvFormTitle;
      TextView tvFormTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFormTitle == null) {
        break missingId;
      }

      // The root cast assumes a LinearLayout; any other root type raises ClassCastException before
      // the binding exists.
      return new FragmentFormBinding((LinearLayout) rootView, btnCancel, btnDraft, btnReset, btnSave,
          fieldContainer, scroll, tvDraftHint, tvFormTitle);
    }
    // Reached only through a break, so id is the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

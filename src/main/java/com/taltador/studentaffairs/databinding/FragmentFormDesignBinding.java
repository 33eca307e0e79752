/*
 * Wraps the form design screen's layout in an object with one typed, non-null field per required
 * child view, so callers reach all thirteen views without doing their own lookups. Both inflate
 * methods go through the three-argument one, which inflates the layout and hands the result to
 * bind; bind can also be called directly on a view that is already inflated. bind looks up each id
 * in a fixed order, stops at the first one it cannot find, and throws with that id's resource
 * name. Only when every lookup succeeds does it call the private constructor, and the layout root
 * must be a LinearLayout because bind casts it to one.
 */
package com.taltador.studentaffairs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltador.studentaffairs.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class FragmentFormDesignBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type narrows the View declared by
   * ViewBinding to LinearLayout, so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAddField;

  @NonNull
  public final MaterialButton btnAddForm;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnDeleteForm;

  @NonNull
  public final MaterialButton btnInsertTime;

  @NonNull
  public final MaterialButton btnResetFields;

  @NonNull
  public final MaterialButton btnSaveMeta;

  @NonNull
  public final TextInputEditText etRemark;

  @NonNull
  public final TextInputEditText etSheet;

  @NonNull
  public final TextInputEditText etTitle;

  /**
   * Typed as LinearLayout, so callers can add and remove child views on it directly without a
   * cast.
   */
  @NonNull
  public final LinearLayout fieldListContainer;

  @NonNull
  public final Spinner spForm;

  @NonNull
  public final TextView tvFieldEmpty;

  /**
   * Private, so an instance exists only after bind has found every view; the arguments are stored
   * exactly as passed, with no further checks.
   */
  private FragmentFormDesignBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAddField, @NonNull MaterialButton btnAddForm,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnDeleteForm,
      @NonNull MaterialButton btnInsertTime, @NonNull MaterialButton btnResetFields,
      @NonNull MaterialButton btnSaveMeta, @NonNull TextInputEditText etRemark,
      @NonNull TextInputEditText etSheet, @NonNull TextInputEditText etTitle,
      @NonNull LinearLayout fieldListContainer, @NonNull Spinner spForm,
      @NonNull TextView tvFieldEmpty) {
    this.rootView = rootView;
    this.btnAddField = btnAddField;
    this.btnAddForm = btnAddForm;
    this.btnBack = btnBack;
    this.btnDeleteForm = btnDeleteForm;
    this.btnInsertTime = btnInsertTime;
    this.btnResetFields = btnResetFields;
    this.btnSaveMeta = btnSaveMeta;
    this.etRemark = etRemark;
    this.etSheet = etSheet;
    this.etTitle = etTitle;
    this.fieldListContainer = fieldListContainer;
    this.spForm = spForm;
    this.tvFieldEmpty = tvFieldEmpty;
  }

  /**
   * Returns the same view that bind received, not a copy or a wrapper.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the inflater has no parent to build LayoutParams for the root from its
   * layout attributes; the caller must supply them when adding the root somewhere.
   */
  @NonNull
  public static FragmentFormDesignBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFormDesignBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout's own root rather than
    // the parent, while the parent, when given, still supplies LayoutParams; attaching is then
    // done by hand below.
    View root = inflater.inflate(R.layout.fragment_form_design, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFormDesignBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block: each lookup that returns null breaks out with id still holding the id that
    // failed, and reaching the return means all thirteen views were found. The lookup searches
    // below the root and skips the root itself, so an id placed on the root counts as missing.
    missingId: {
      id = R.id.btnAddField;
      MaterialButton btnAddField = ViewBindings.findChildViewById(rootView, id);
      if (btnAddField == null) {
        break missingId;
      }

      id = R.id.btnAddForm;
      MaterialButton btnAddForm = ViewBindings.findChildViewById(rootView, id);
      if (btnAddForm == null) {
        break missingId;
      }

      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDeleteForm;
      MaterialButton btnDeleteForm = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteForm == null) {
        break missingId;
      }

      id = R.id.btnInsertTime;
      MaterialButton btnInsertTime = ViewBindings.findChildViewById(rootView, id);
      if (btnInsertTime == null) {
        break missingId;
      }

      id = R.id.btnResetFields;
      MaterialButton btnResetFields = ViewBindings.findChildViewById(rootView, id);
      if (btnResetFields == null) {
        break missingId;
      }

      id = R.id.btnSaveMeta;
      MaterialButton btnSaveMeta = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveMeta == null) {
        break missingId;
      }

      id = R.id.etRemark;
      TextInputEditText etRemark = ViewBindings.findChildViewById(rootView, id);
      if (etRemark == null) {
        break missingId;
      }

      id = R.id.etSheet;
      TextInputEditText etSheet = ViewBindings.findChildViewById(rootView, id);
      if (etSheet == null) {
        break missingId;
      }

      id = R.id.etTitle;
      TextInputEditText etTitle = ViewBindings.findChildViewById(rootView, id);
      if (etTitle == null) {
        break missingId;
      }

      id = R.id.fieldListContainer;
      LinearLayout fieldListContainer = ViewBindings.findChildViewById(rootView, id);
      if (fieldListContainer == null) {
        break missingId;
      }

      id = R.id.spForm;
      Spinner spForm = ViewBindings.findChildViewById(rootView, id);
      if (spForm == null) {
        break missingId;
      }

      id = R.id.tvFieldEmpty;
      TextView tvFieldEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvFieldEmpty == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view passed to bind is not a LinearLayout, even
      // when every child view was found.
      return new FragmentFormDesignBinding((LinearLayout) rootView, btnAddField, btnAddForm,
          btnBack, btnDeleteForm, btnInsertTime, btnResetFields, btnSaveMeta, etRemark, etSheet,
          etTitle, fieldListContainer, spForm, tvFieldEmpty);
    }
    // Reached only by a break. For example, if etSheet is absent, the eight lookups before it
    // succeed, id is R.id.etSheet, the message ends with that id's full resource name, and etTitle
    // and the views after it are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

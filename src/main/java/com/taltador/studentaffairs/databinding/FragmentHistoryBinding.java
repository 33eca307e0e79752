/*
 * Holds typed references to the views of the history screen's layout: a search box, two spinners,
 * date and count labels, a RecyclerView and three clickable views. inflate produces the view and
 * passes it to bind, which fetches the eleven required views in declaration order. It either
 * builds the binding through the private constructor or throws naming the first id it could not
 * find, so a caller never holds a binding with a null field. The layout root must be a
 * LinearLayout.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltador.studentaffairs.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class FragmentHistoryBinding implements ViewBinding {
  /**
   * Private and returned by getRoot with its LinearLayout type, so the interface's View return
   * needs no cast by callers.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as TextView, not a button class, so callers get only TextView methods on it.
   */
  @NonNull
  public final TextView btnClearDate;

  @NonNull
  public final MaterialButton btnDesign;

  @NonNull
  public final MaterialButton btnExport;

  @NonNull
  public final TextInputEditText etSearch;

  /**
   * Only the widget is bound; no adapter or layout manager is set here, so the caller must set
   * both before it shows any rows.
   */
  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final Spinner spFormType;

  @NonNull
  public final Spinner spStatus;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvDateFrom;

  @NonNull
  public final TextView tvDateTo;

  @NonNull
  public final TextView tvEmpty;

  /**
   * Private, so the only way to get an instance is through bind after all eleven lookups have
   * succeeded.
   */
  private FragmentHistoryBinding(@NonNull LinearLayout rootView, @NonNull TextView btnClearDate,
      @NonNull MaterialButton btnDesign, @NonNull MaterialButton btnExport,
      @NonNull TextInputEditText etSearch, @NonNull RecyclerView recycler,
      @NonNull Spinner spFormType, @NonNull Spinner spStatus, @NonNull TextView tvCount,
      @NonNull TextView tvDateFrom, @NonNull TextView tvDateTo, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnClearDate = btnClearDate;
    this.btnDesign = btnDesign;
    this.btnExport = btnExport;
    this.etSearch = etSearch;
    this.recycler = recycler;
    this.spFormType = spFormType;
    this.spStatus = spStatus;
    this.tvCount = tvCount;
    this.tvDateFrom = tvDateFrom;
    this.tvDateTo = tvDateTo;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes produce no LayoutParams, so whoever adds the
    // root must provide them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout root itself; the parent, if
    // present, only supplies LayoutParams.
    View root = inflater.inflate(R.layout.fragment_history, parent, false);
    // A true flag with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHistoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each null lookup breaks out with id holding the failing id; the lookup skips the root itself
    // and searches only below it.
    missingId: {
      id = R.id.btnClearDate;
      TextView btnClearDate = ViewBindings.findChildViewById(rootView, id);
      if (btnClearDate == null) {
        break missingId;
      }

      id = R.id.btnDesign;
      MaterialButton btnDesign = ViewBindings.findChildViewById(rootView, id);
      if (btnDesign == null) {
        break missingId;
      }

      id = R.id.btnExport;
      MaterialButton btnExport = ViewBindings.findChildViewById(rootView, id);
      if (btnExport == null) {
        break missingId;
      }

      id = R.id.etSearch;
      TextInputEditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.spFormType;
      Spinner spFormType = ViewBindings.findChildViewById(rootView, id);
      if (spFormType == null) {
        break missingId;
      }

      id = R.id.spStatus;
      Spinner spStatus = ViewBindings.findChildViewById(rootView, id);
      if (spStatus == null) {
        break missingId;
      }

      id = R.id.tvCount;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tvDateFrom;
      TextView tvDateFrom = ViewBindings.findChildViewById(rootView, id);
      if (tvDateFrom == null) {
        break missingId;
      }

      id = R.id.tvDateTo;
      TextView tvDateTo = ViewBindings.findChildViewById(rootView, id);
      if (tvDateTo == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // Throws ClassCastException if the root handed to bind is not a LinearLayout.
      return new FragmentHistoryBinding((LinearLayout) rootView, btnClearDate, btnDesign, btnExport,
          etSearch, recycler, spFormType, spStatus, tvCount, tvDateFrom, tvDateTo, tvEmpty);
    }
    // Example: if spStatus is missing, the six lookups before it succeed, the exception names
    // spStatus, and tvCount and the later views are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the smart entry screen's layout, a ScrollView holding buttons, a checkbox, a result text
 * field, a dropdown text view, a LinearLayout container and status labels, in typed fields. Both
 * inflate overloads end in bind, which looks up the eleven required ids in declaration order. It
 * either passes all of them to the private constructor or throws naming the first id that was not
 * found. A binding therefore never holds a null field, and its root is always a ScrollView.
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
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

public final class FragmentSmartEntryBinding implements ViewBinding {
  /**
   * Returned by getRoot as a ScrollView; bind casts the received root to this type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnCamera;

  @NonNull
  public final MaterialButton btnClear;

  @NonNull
  public final MaterialButton btnFill;

  @NonNull
  public final MaterialButton btnVoice;

  @NonNull
  public final MaterialCheckBox chkOnlyRequired;

  @NonNull
  public final TextInputEditText etResult;

  /**
   * Typed as LinearLayout, so callers can add or remove rows as child views on it directly.
   */
  @NonNull
  public final LinearLayout matchContainer;

  /**
   * Typed as MaterialAutoCompleteTextView rather than Spinner, so callers drive it through text
   * and adapter methods, not Spinner selection methods.
   */
  @NonNull
  public final MaterialAutoCompleteTextView spinnerForm;

  @NonNull
  public final TextView tvHistoryHint;

  @NonNull
  public final TextView tvMatchSummary;

  @NonNull
  public final TextView tvVoiceStatus;

  /**
   * Private; only bind calls it, and only after all eleven lookups have returned non-null views.
   */
  private FragmentSmartEntryBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnCamera,
      @NonNull MaterialButton btnClear, @NonNull MaterialButton btnFill,
      @NonNull MaterialButton btnVoice, @NonNull MaterialCheckBox chkOnlyRequired,
      @NonNull TextInputEditText etResult, @NonNull LinearLayout matchContainer,
      @NonNull MaterialAutoCompleteTextView spinnerForm, @NonNull TextView tvHistoryHint,
      @NonNull TextView tvMatchSummary, @NonNull TextView tvVoiceStatus) {
    this.rootView = rootView;
    this.btnCamera = btnCamera;
    this.btnClear = btnClear;
    this.btnFill = btnFill;
    this.btnVoice = btnVoice;
    this.chkOnlyRequired = chkOnlyRequired;
    this.etResult = etResult;
    this.matchContainer = matchContainer;
    this.spinnerForm = spinnerForm;
    this.tvHistoryHint = tvHistoryHint;
    this.tvMatchSummary = tvMatchSummary;
    this.tvVoiceStatus = tvVoiceStatus;
  }

  /**
   * Returns the same root that bind was given.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSmartEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no LayoutParams from its layout attributes; the caller
    // supplies them when adding it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSmartEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout root; attaching is done by hand below.
    View root = inflater.inflate(R.layout.fragment_smart_entry, parent, false);
    // A true flag needs a non-null parent; otherwise addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSmartEntryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null lookup breaks out with id holding the failing id; lookups search below the root and
    // skip the root itself.
    missingId: {
      id = R.id.btnCamera;
      MaterialButton btnCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCamera == null) {
        break missingId;
      }

      id = R.id.btnClear;
      MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnFill;
      MaterialButton btnFill = ViewBindings.findChildViewById(rootView, id);
      if (btnFill == null) {
        break missingId;
      }

      id = R.id.btnVoice;
      MaterialButton btnVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnVoice == null) {
        break missingId;
      }

      id = R.id.chkOnlyRequired;
      MaterialCheckBox chkOnlyRequired = ViewBindings.findChildViewById(rootView, id);
      if (chkOnlyRequired == null) {
        break missingId;
      }

      id = R.id.etResult;
      TextInputEditText etResult = ViewBindings.findChildViewById(rootView, id);
      if (etResult == null) {
        break missingId;
      }

      id = R.id.matchContainer;
      LinearLayout matchContainer = ViewBindings.findChildViewById(rootView, id);
      if (matchContainer == null) {
        break missingId;
      }

      id = R.id.spinnerForm;
      MaterialAutoCompleteTextView spinnerForm = ViewBindings.findChildViewById(rootView, id);
      if (spinnerForm == null) {
        break missingId;
      }

      id = R.id.tvHistoryHint;
      TextView tvHistoryHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryHint == null) {
        break missingId;
      }

      id = R.id.tvMatchSummary;
      TextView tvMatchSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvMatchSummary == null) {
        break missingId;
      }

      id = R.id.tvVoiceStatus;
      TextView tvVoiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceStatus == null) {
        break missingId;
      }

      // Throws ClassCastException if the view given to bind is not a ScrollView.
      return new FragmentSmartEntryBinding((ScrollView) rootView, btnCamera, btnClear, btnFill,
          btnVoice, chkOnlyRequired, etResult, matchContainer, spinnerForm, tvHistoryHint,
          tvMatchSummary, tvVoiceStatus);
    }
    // Example: if spinnerForm is missing, the seven lookups before it succeed, the message names
    // spinnerForm, and the last three labels are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the settings screen's layout, a ScrollView root holding six buttons, a
 * text input and two labels. inflate creates the view hierarchy and passes its root to bind, which
 * looks up the nine required ids one at a time in declaration order. If every lookup succeeds it
 * builds the binding through the private constructor; otherwise it throws a NullPointerException
 * naming the first id it could not find.
 */
package com.taltador.studentaffairs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltador.studentaffairs.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Private, with getRoot returning it as a ScrollView rather than the plain View the interface
   * declares.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnCheckUpdate;

  @NonNull
  public final MaterialButton btnCopyLink;

  @NonNull
  public final MaterialButton btnFileLocation;

  @NonNull
  public final MaterialButton btnInstallApk;

  @NonNull
  public final MaterialButton btnSaveServer;

  @NonNull
  public final MaterialButton btnShareWechat;

  @NonNull
  public final TextInputEditText etServer;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvVersion;

  /**
   * Private and unchecked: it stores the nine views and the root as passed, relying on bind to
   * have rejected any null.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnCheckUpdate, @NonNull MaterialButton btnCopyLink,
      @NonNull MaterialButton btnFileLocation, @NonNull MaterialButton btnInstallApk,
      @NonNull MaterialButton btnSaveServer, @NonNull MaterialButton btnShareWechat,
      @NonNull TextInputEditText etServer, @NonNull TextView tvHint, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnCopyLink = btnCopyLink;
    this.btnFileLocation = btnFileLocation;
    this.btnInstallApk = btnInstallApk;
    this.btnSaveServer = btnSaveServer;
    this.btnShareWechat = btnShareWechat;
    this.etServer = etServer;
    this.tvHint = tvHint;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root's layout attributes yield no LayoutParams until the caller adds
    // it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout root, not the parent; the parent only
    // supplies LayoutParams here.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup that returns null breaks out with id still set to that view's id. The search
    // skips the root itself, so an id placed on the root counts as missing.
    missingId: {
      id = R.id.btnCheckUpdate;
      MaterialButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnCopyLink;
      MaterialButton btnCopyLink = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLink == null) {
        break missingId;
      }

      id = R.id.btnFileLocation;
      MaterialButton btnFileLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnFileLocation == null) {
        break missingId;
      }

      id = R.id.btnInstallApk;
      MaterialButton btnInstallApk = ViewBindings.findChildViewById(rootView, id);
      if (btnInstallApk == null) {
        break missingId;
      }

      id = R.id.btnSaveServer;
      MaterialButton btnSaveServer = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveServer == null) {
        break missingId;
      }

      id = R.id.btnShareWechat;
      MaterialButton btnShareWechat = ViewBindings.findChildViewById(rootView, id);
      if (btnShareWechat == null) {
        break missingId;
      }

      id = R.id.etServer;
      TextInputEditText etServer = ViewBindings.findChildViewById(rootView, id);
      if (etServer == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind received a root that is not a ScrollView, even
      // after all nine children were found.
      return new FragmentSettingsBinding((ScrollView) rootView, btnCheckUpdate, btnCopyLink,
          btnFileLocation, btnInstallApk, btnSaveServer, btnShareWechat, etServer, tvHint,
          tvVersion);
    }
    // Example: if etServer is missing, the six buttons are found first, id holds R.id.etServer,
    // and tvHint and tvVersion are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

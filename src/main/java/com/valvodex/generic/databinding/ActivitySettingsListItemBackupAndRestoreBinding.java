/*
 * Inflates the activity_settings_list_item_backup_and_restore layout and keeps its RelativeLayout
 * root, one ImageView and two TextViews in final fields. The one-argument inflate delegates to the
 * three-argument one, which inflates without attaching, optionally adds the view to parent, and
 * hands it to bind. bind resolves the three children in order and builds an instance only when
 * none is missing; otherwise it throws. The fields are fixed once the instance exists.
 */
package com.valvodex.generic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvodex.generic.R;

public final class ActivitySettingsListItemBackupAndRestoreBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView arrowSubmenuImage;

  @NonNull
  public final TextView descriptionLabel;

  @NonNull
  public final TextView headerLabel;

  private ActivitySettingsListItemBackupAndRestoreBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView arrowSubmenuImage, @NonNull TextView descriptionLabel,
      @NonNull TextView headerLabel) {
    this.rootView = rootView;
    this.arrowSubmenuImage = arrowSubmenuImage;
    this.descriptionLabel = descriptionLabel;
    this.headerLabel = headerLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsListItemBackupAndRestoreBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsListItemBackupAndRestoreBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params during inflation. The later addView dereferences it,
    // so a null parent with attachToParent true cannot work.
    View root = inflater.inflate(R.layout.activity_settings_list_item_backup_and_restore, parent,
        false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsListItemBackupAndRestoreBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so a missing view can be reported by name.
    int id;
    // A break from this block bypasses the constructor call and falls through to the error path.
    // On success the return inside the block is the only exit.
    missingId: {
      id = R.id.arrowSubmenuImage;
      ImageView arrowSubmenuImage = ViewBindings.findChildViewById(rootView, id);
      if (arrowSubmenuImage == null) {
        break missingId;
      }

      id = R.id.descriptionLabel;
      TextView descriptionLabel = ViewBindings.findChildViewById(rootView, id);
      if (descriptionLabel == null) {
        break missingId;
      }

      id = R.id.headerLabel;
      TextView headerLabel = ViewBindings.findChildViewById(rootView, id);
      if (headerLabel == null) {
        break missingId;
      }

      // rootView must itself be a RelativeLayout; the cast throws ClassCastException otherwise,
      // even when all three children were found.
      return new ActivitySettingsListItemBackupAndRestoreBinding((RelativeLayout) rootView,
          arrowSubmenuImage, descriptionLabel, headerLabel);
    }
    // Example: arrowSubmenuImage and descriptionLabel resolve but headerLabel does not, so id is
    // R.id.headerLabel and that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Inflates the activity_volume_info_action_bar layout and exposes its RelativeLayout root plus
 * four required children as final fields. Calls flow from inflate(inflater) to inflate(inflater,
 * parent, attachToParent) to bind, and from bind to the private constructor. bind checks every
 * child before construction, so a binding never holds a null view. It throws NullPointerException
 * naming the first id it cannot find.
 */
package com.valvodex.generic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvodex.generic.R;

public final class ActivityVolumeInfoActionBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView backBadge;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final LinearLayout backButtonWrap;

  @NonNull
  public final ImageView titleImage;

  private ActivityVolumeInfoActionBarBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView backBadge, @NonNull ImageButton backButton,
      @NonNull LinearLayout backButtonWrap, @NonNull ImageView titleImage) {
    this.rootView = rootView;
    this.backBadge = backBadge;
    this.backButton = backButton;
    this.backButtonWrap = backButtonWrap;
    this.titleImage = titleImage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVolumeInfoActionBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the inflated view is left detached for the caller to add.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVolumeInfoActionBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed to false so that inflation never attaches the view itself. When
    // attachToParent is true the view is added to parent below, which then must not be null.
    View root = inflater.inflate(R.layout.activity_volume_info_action_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVolumeInfoActionBarBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so a missing view can be reported by name.
    int id;
    // The labeled block gives one shared failure path: every null check breaks to the throw after
    // the block, and success returns from inside it.
    missingId: {
      id = R.id.backBadge;
      TextView backBadge = ViewBindings.findChildViewById(rootView, id);
      if (backBadge == null) {
        break missingId;
      }

      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.backButtonWrap;
      LinearLayout backButtonWrap = ViewBindings.findChildViewById(rootView, id);
      if (backButtonWrap == null) {
        break missingId;
      }

      id = R.id.titleImage;
      ImageView titleImage = ViewBindings.findChildViewById(rootView, id);
      if (titleImage == null) {
        break missingId;
      }

      // The root view is cast, not checked, so a root of any type other than RelativeLayout raises
      // ClassCastException here.
      return new ActivityVolumeInfoActionBarBinding((RelativeLayout) rootView, backBadge,
          backButton, backButtonWrap, titleImage);
    }
    // Example: if titleImage is the only view absent, the first three lookups pass, id ends as
    // R.id.titleImage, and that resource name appears in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Inflates the activity_volumes_list_header_item layout and binds a RelativeLayout root, a
 * RadioGroup and three RadioButtons into final fields. Both inflate overloads pass the inflated
 * view to bind. bind looks up the three buttons first and the group last, and throws on the first
 * missing id. When all are present it builds the instance through the private constructor. Nothing
 * is checked or changed after construction.
 */
package com.valvodex.generic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvodex.generic.R;

public final class ActivityVolumesListHeaderItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RadioButton filterAllButton;

  @NonNull
  public final RadioButton filterHiddenButton;

  @NonNull
  public final RadioButton filterUnhiddenButton;

  @NonNull
  public final RadioGroup segmentedControlFilter;

  private ActivityVolumesListHeaderItemBinding(@NonNull RelativeLayout rootView,
      @NonNull RadioButton filterAllButton, @NonNull RadioButton filterHiddenButton,
      @NonNull RadioButton filterUnhiddenButton, @NonNull RadioGroup segmentedControlFilter) {
    this.rootView = rootView;
    this.filterAllButton = filterAllButton;
    this.filterHiddenButton = filterHiddenButton;
    this.filterUnhiddenButton = filterUnhiddenButton;
    this.segmentedControlFilter = segmentedControlFilter;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVolumesListHeaderItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching; the caller adds getRoot() where it belongs.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVolumesListHeaderItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflation from attaching, while parent still shapes layout params.
    // Because addView runs on parent below, attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_volumes_list_header_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVolumesListHeaderItemBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so a missing view can be reported by name.
    int id;
    // Any null lookup breaks to the throw after this block, and the return inside it is reached
    // only when all four views exist.
    missingId: {
      // Each button is searched from rootView rather than from segmentedControlFilter, so these
      // lookups do not depend on the buttons sitting inside the group.
      id = R.id.filterAllButton;
      RadioButton filterAllButton = ViewBindings.findChildViewById(rootView, id);
      if (filterAllButton == null) {
        break missingId;
      }

      id = R.id.filterHiddenButton;
      RadioButton filterHiddenButton = ViewBindings.findChildViewById(rootView, id);
      if (filterHiddenButton == null) {
        break missingId;
      }

      id = R.id.filterUnhiddenButton;
      RadioButton filterUnhiddenButton = ViewBindings.findChildViewById(rootView, id);
      if (filterUnhiddenButton == null) {
        break missingId;
      }

      id = R.id.segmentedControlFilter;
      RadioGroup segmentedControlFilter = ViewBindings.findChildViewById(rootView, id);
      if (segmentedControlFilter == null) {
        break missingId;
      }

      // The root must be a RelativeLayout or this cast throws ClassCastException.
      return new ActivityVolumesListHeaderItemBinding((RelativeLayout) rootView, filterAllButton,
          filterHiddenButton, filterUnhiddenButton, segmentedControlFilter);
    }
    // Example: all three buttons resolve but the RadioGroup does not, so id holds
    // R.id.segmentedControlFilter and that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

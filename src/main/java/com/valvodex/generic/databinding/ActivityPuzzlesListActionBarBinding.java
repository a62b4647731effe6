/*
 * Inflates the activity_puzzles_list_action_bar layout and holds its RelativeLayout root and four
 * required child views in final fields. Both inflate overloads end in bind, which looks up each
 * child by id and stops at the first one that is missing. Only when all four are found does bind
 * call the private constructor, so every instance holds non-null views. Nothing changes after
 * construction.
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

public final class ActivityPuzzlesListActionBarBinding implements ViewBinding {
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

  private ActivityPuzzlesListActionBarBinding(@NonNull RelativeLayout rootView,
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
  public static ActivityPuzzlesListActionBarBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given and nothing is attached, so the caller must place getRoot() into a
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPuzzlesListActionBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false, so parent only supplies layout params here. Attaching is done
    // separately below, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_puzzles_list_action_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPuzzlesListActionBarBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this labeled block, which skips the return and reaches the
    // throw. Lookups run in field order, so the first absent view is the one reported.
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

      // The cast requires the layout's root to be a RelativeLayout; any other root type fails here
      // with ClassCastException.
      return new ActivityPuzzlesListActionBarBinding((RelativeLayout) rootView, backBadge,
          backButton, backButtonWrap, titleImage);
    }
    // Example: backBadge is found but backButton is not, so id still equals R.id.backButton at the
    // break, and its full resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

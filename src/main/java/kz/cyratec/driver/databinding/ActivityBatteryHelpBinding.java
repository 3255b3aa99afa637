/*
 * Gives typed access to the views of the activity_battery_help layout. inflate builds the view
 * tree from that layout, and bind finds four required children under its root and stores them with
 * the root in one object. A missing child stops binding with an exception, so a returned instance
 * never holds a null view.
 */
package kz.cyratec.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kz.cyratec.driver.R;

/**
 * Instances come only from bind through the private constructor, so every field is set once and
 * never reassigned.
 */
public final class ActivityBatteryHelpBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button autostartBtn;

  @NonNull
  public final Button doneBtn;

  @NonNull
  public final Button reqIgnoreBtn;

  @NonNull
  public final TextView vendorText;

  private ActivityBatteryHelpBinding(@NonNull ScrollView rootView, @NonNull Button autostartBtn,
      @NonNull Button doneBtn, @NonNull Button reqIgnoreBtn, @NonNull TextView vendorText) {
    this.rootView = rootView;
    this.autostartBtn = autostartBtn;
    this.doneBtn = doneBtn;
    this.reqIgnoreBtn = reqIgnoreBtn;
    this.vendorText = vendorText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBatteryHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBatteryHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false lets parent supply layout parameters without returning
    // the parent, so root is the layout's own top view; parent is read only when attachToParent is
    // true and may be null otherwise.
    View root = inflater.inflate(R.layout.activity_battery_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBatteryHelpBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.autostartBtn;
      Button autostartBtn = ViewBindings.findChildViewById(rootView, id);
      if (autostartBtn == null) {
        break missingId;
      }

      id = R.id.doneBtn;
      Button doneBtn = ViewBindings.findChildViewById(rootView, id);
      if (doneBtn == null) {
        break missingId;
      }

      id = R.id.reqIgnoreBtn;
      Button reqIgnoreBtn = ViewBindings.findChildViewById(rootView, id);
      if (reqIgnoreBtn == null) {
        break missingId;
      }

      id = R.id.vendorText;
      TextView vendorText = ViewBindings.findChildViewById(rootView, id);
      if (vendorText == null) {
        break missingId;
      }

      // The cast expects the layout's root to be a ScrollView; any other root type throws
      // ClassCastException here.
      return new ActivityBatteryHelpBinding((ScrollView) rootView, autostartBtn, doneBtn,
          reqIgnoreBtn, vendorText);
    }
    // id still holds the lookup that failed, so the message names the first missing view in lookup
    // order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

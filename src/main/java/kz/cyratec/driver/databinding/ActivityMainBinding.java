/*
 * Binds the activity_main layout, which holds four buttons and seven text views under a
 * LinearLayout root. inflate builds the tree and, on request, adds it to a parent. bind then finds
 * all eleven children in a fixed order and returns them as public final fields. Lookup stops at
 * the first missing view and reports it by resource name, so the caller gets either every
 * reference non-null or an exception.
 */
package kz.cyratec.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kz.cyratec.driver.R;

/**
 * Fields are assigned once in the private constructor and never change, so an instance stays tied
 * to the one view tree it was bound to.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button batteryHelpBtn;

  @NonNull
  public final TextView driverLabel;

  @NonNull
  public final TextView gpsIndicator;

  @NonNull
  public final Button logoutBtn;

  @NonNull
  public final Button mainBtn;

  @NonNull
  public final TextView netIndicator;

  @NonNull
  public final TextView queueLabel;

  @NonNull
  public final Button refreshBtn;

  @NonNull
  public final TextView tripHint;

  @NonNull
  public final TextView tripRoute;

  @NonNull
  public final TextView tripTitle;

  /**
   * Parameters arrive in the same order that bind looks them up, which is alphabetical by id.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button batteryHelpBtn,
      @NonNull TextView driverLabel, @NonNull TextView gpsIndicator, @NonNull Button logoutBtn,
      @NonNull Button mainBtn, @NonNull TextView netIndicator, @NonNull TextView queueLabel,
      @NonNull Button refreshBtn, @NonNull TextView tripHint, @NonNull TextView tripRoute,
      @NonNull TextView tripTitle) {
    this.rootView = rootView;
    this.batteryHelpBtn = batteryHelpBtn;
    this.driverLabel = driverLabel;
    this.gpsIndicator = gpsIndicator;
    this.logoutBtn = logoutBtn;
    this.mainBtn = mainBtn;
    this.netIndicator = netIndicator;
    this.queueLabel = queueLabel;
    this.refreshBtn = refreshBtn;
    this.tripHint = tripHint;
    this.tripRoute = tripRoute;
    this.tripTitle = tripTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached tree: there is no parent and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate from attaching and from returning the parent in place of the new
    // root. parent only supplies layout parameters here, and attaching is left to the explicit
    // addView below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Each step overwrites id before its lookup, so on an early exit id names exactly the view
    // that failed. For example, a missing tripTitle is caught only after the ten earlier lookups
    // succeed.
    missingId: {
      id = R.id.batteryHelpBtn;
      Button batteryHelpBtn = ViewBindings.findChildViewById(rootView, id);
      if (batteryHelpBtn == null) {
        break missingId;
      }

      id = R.id.driverLabel;
      TextView driverLabel = ViewBindings.findChildViewById(rootView, id);
      if (driverLabel == null) {
        break missingId;
      }

      id = R.id.gpsIndicator;
      TextView gpsIndicator = ViewBindings.findChildViewById(rootView, id);
      if (gpsIndicator == null) {
        break missingId;
      }

      id = R.id.logoutBtn;
      Button logoutBtn = ViewBindings.findChildViewById(rootView, id);
      if (logoutBtn == null) {
        break missingId;
      }

      id = R.id.mainBtn;
      Button mainBtn = ViewBindings.findChildViewById(rootView, id);
      if (mainBtn == null) {
        break missingId;
      }

      id = R.id.netIndicator;
      TextView netIndicator = ViewBindings.findChildViewById(rootView, id);
      if (netIndicator == null) {
        break missingId;
      }

      id = R.id.queueLabel;
      TextView queueLabel = ViewBindings.findChildViewById(rootView, id);
      if (queueLabel == null) {
        break missingId;
      }

      id = R.id.refreshBtn;
      Button refreshBtn = ViewBindings.findChildViewById(rootView, id);
      if (refreshBtn == null) {
        break missingId;
      }

      id = R.id.tripHint;
      TextView tripHint = ViewBindings.findChildViewById(rootView, id);
      if (tripHint == null) {
        break missingId;
      }

      id = R.id.tripRoute;
      TextView tripRoute = ViewBindings.findChildViewById(rootView, id);
      if (tripRoute == null) {
        break missingId;
      }

      id = R.id.tripTitle;
      TextView tripTitle = ViewBindings.findChildViewById(rootView, id);
      if (tripTitle == null) {
        break missingId;
      }

      // The LinearLayout cast throws ClassCastException if the given view has another type, even
      // when all eleven children exist.
      return new ActivityMainBinding((LinearLayout) rootView, batteryHelpBtn, driverLabel,
          gpsIndicator, logoutBtn, mainBtn, netIndicator, queueLabel, refreshBtn, tripHint,
          tripRoute, tripTitle);
    }
    // getResourceName turns the integer id into its full package:type/entry name, which is
    // appended to the fixed message before the throw.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

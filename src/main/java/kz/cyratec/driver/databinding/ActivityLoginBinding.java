/*
 * Binds the activity_login layout. inflate creates the view tree, and bind finds five required
 * children under a LinearLayout root: two EditText fields, a CheckBox, a Button and a ProgressBar.
 * bind returns them as final fields. It checks the views in alphabetical id order, and the first
 * absent one aborts with a NullPointerException rather than a partly filled binding.
 */
package kz.cyratec.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kz.cyratec.driver.R;

/**
 * The private constructor is reached only from bind, after all five lookups have succeeded.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText codeInput;

  @NonNull
  public final CheckBox consentCheck;

  @NonNull
  public final Button loginBtn;

  @NonNull
  public final ProgressBar loginProgress;

  @NonNull
  public final EditText phoneInput;

  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull EditText codeInput,
      @NonNull CheckBox consentCheck, @NonNull Button loginBtn, @NonNull ProgressBar loginProgress,
      @NonNull EditText phoneInput) {
    this.rootView = rootView;
    this.codeInput = codeInput;
    this.consentCheck = consentCheck;
    this.loginBtn = loginBtn;
    this.loginProgress = loginProgress;
    this.phoneInput = phoneInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the tree is built detached and takes no layout
    // parameters from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // This branch is the only place parent is dereferenced. The root is attached here rather than
    // by inflate, so bind still gets the layout's root and not the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.codeInput;
      EditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.consentCheck;
      CheckBox consentCheck = ViewBindings.findChildViewById(rootView, id);
      if (consentCheck == null) {
        break missingId;
      }

      id = R.id.loginBtn;
      Button loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      id = R.id.loginProgress;
      ProgressBar loginProgress = ViewBindings.findChildViewById(rootView, id);
      if (loginProgress == null) {
        break missingId;
      }

      id = R.id.phoneInput;
      EditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }

      // Casting to LinearLayout ties bind to a tree with that root type. Any other root fails with
      // ClassCastException, even after all five lookups have passed.
      return new ActivityLoginBinding((LinearLayout) rootView, codeInput, consentCheck, loginBtn,
          loginProgress, phoneInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if loginProgress is absent, codeInput, consentCheck and loginBtn have already
    // been found, and the message ends with the full resource name of R.id.loginProgress.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

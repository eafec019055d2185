/*
 * Runs a security-center screen whose three icons swap forms into one container: binding an email,
 * sending a password email, and changing a password. The bind and find icons, and the forget link
 * on the change form, first run a user-validation request, and its response code decides whether
 * the bind form or the find-password form is shown. Each form is inflated when it is opened. Its
 * button routes back into onClick, which builds a request and runs an async task that shows
 * loading until success or error. Successful submits and the back key return to the main icon view
 * through switchContentView, which records the shown view in currentView.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.paysdk.utils.Utils;

public class SecurityCenterFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {
  private View rootView;
  private ImageView bindEmailIcon, findPwdIcon, resetPwdIcon;
  private LinearLayout centerMain, container;
  /**
   * The view now held in container. It starts as centerMain in onCreateView and is changed only by
   * switchContentView, so onBackKey can tell whether a form is open.
   */
  private View currentView;

  private RelativeLayout bindRel, findRel, changeRel;


  int mode = 0;
  // bind email
  private EditText bindPasswordEdt, bindEmailEdt;
  private Button bindBtn;

  // find password
  private TextView findUsernameTv, emailTv, noticeTv;
  private Button findPwdBtn;

  // modified password
  private EditText oldPasswordEdt, newPasswordEdt, reenterPasswordEdt;
  private Button updateBtn;
  private TextView forgetTv;

  /**
   * Loaded once in onCreateView and shared by every field that fails validation, so it must be
   * loaded before any submit can run.
   */
  Animation shakeAnim = null;

  int status = 0;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The fragment must be created with an arguments bundle. Bundle.getInt gives 0 when the
    // "status" key is missing.
    status = getArguments().getInt("status");
  }

  /**
   * Inflates the main layout, wires the three icons for clicks and press feedback, and sizes them
   * so they split the row width into equal thirds.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    rootView = inflater.inflate(ResourceIds.getLayoutId(getActivity(), "com_prinevia_paysdk_layout_transaction_security_center"), null);

    centerMain = (LinearLayout) rootView.findViewById(ResourceIds.getViewId(getActivity(), "center_main"));
    // Recording the main view as current means a back press from here pops the fragment instead of
    // switching views.
    currentView = centerMain;

    shakeAnim = AnimationUtils.loadAnimation(getActivity(), ResourceIds.getAnimId(getActivity(), "com_prinevia_paysdk_shake"));

    bindRel = (RelativeLayout) rootView.findViewById(ResourceIds.getViewId(getActivity(), "bind_rel"));
    bindRel.setVisibility(View.INVISIBLE);

    findRel = (RelativeLayout) rootView.findViewById(ResourceIds.getViewId(getActivity(), "find_rel"));
    changeRel = (RelativeLayout) rootView.findViewById(ResourceIds.getViewId(getActivity(), "change_rel"));

    bindEmailIcon = (ImageView) rootView.findViewById(ResourceIds.getViewId(getActivity(), "bind_email"));
    findPwdIcon = (ImageView) rootView.findViewById(ResourceIds.getViewId(getActivity(), "find_pwd"));
    resetPwdIcon = (ImageView) rootView.findViewById(ResourceIds.getViewId(getActivity(), "reset_pwd"));
    this.container = (LinearLayout) rootView.findViewById(ResourceIds.getViewId(getActivity(), "mcontainer"));

    // Clicks run the actions in onClick. Touches only toggle the pressed background in onTouch,
    // which returns false so the click still fires.
    bindEmailIcon.setOnClickListener(this);
    findPwdIcon.setOnClickListener(this);
    resetPwdIcon.setOnClickListener(this);

    bindEmailIcon.setOnTouchListener(this);
    findPwdIcon.setOnTouchListener(this);
    resetPwdIcon.setOnTouchListener(this);

    // icons are sized by the aspect ratio of the bind email image
    Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), ResourceIds.getDrawableId(getActivity(), "com_prinevia_paysdk_bind_email"));
    int bitmapWidth = bitmap.getWidth();
    int bitmapHeight = bitmap.getHeight();
    // The decoded image is needed only for its pixel size, so it is recycled right away.
    bitmap.recycle();
    int width;
    // In landscape the icon row spans 67% of the long side; otherwise it spans the full short
    // side.
    if (hostActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
      width = hostActivity.getLongSide() * 67 / 100;
    } else {
      width = hostActivity.getShortSide();
    }
    // Each icon is a third of the row wide, with its height scaled by the image's height-to-width
    // ratio. Multiplying before dividing keeps integer precision. Example: long side 1920 in
    // landscape gives width 1286 and icons 428 wide; a 200x150 image gives a height of
    // 1286*150/600 = 321.
    RelativeLayout.LayoutParams bindEmailParams = new RelativeLayout.LayoutParams(width / 3, width * bitmapHeight / (bitmapWidth * 3));
    RelativeLayout.LayoutParams findPwdParams = new RelativeLayout.LayoutParams(width / 3, width * bitmapHeight / (bitmapWidth * 3));
    RelativeLayout.LayoutParams resetPwdParams = new RelativeLayout.LayoutParams(width / 3, width * bitmapHeight / (bitmapWidth * 3));
    bindEmailIcon.setLayoutParams(bindEmailParams);
    findPwdIcon.setLayoutParams(findPwdParams);
    resetPwdIcon.setLayoutParams(resetPwdParams);
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    hostActivity.setTitleText("Security Center");
  }

  @Override
  public void onClick(View view) {
    // Every click first hides the soft keyboard, whichever view was tapped.
    Utils.hideSoftInput(hostActivity);
    if (view.equals(bindEmailIcon)) {
      // Bind and find both validate the user first. The response code in validateUser picks which
      // form appears.
      validateUser(0);
    } else if (view.equals(findPwdIcon)) {
      validateUser(1);
    } else if (view.equals(resetPwdIcon)) {
      showUpdatePasswordView();
    } else if (view.equals(bindBtn)) {
      sendBindEmail();
    } else if (view.equals(findPwdBtn)) {
      // The address comes from the text that showFindPasswordView filled in from the validation
      // response.
      String email = emailTv.getText().toString();
      SendEmailTask sendEmailTask = new SendEmailTask(getActivity()) {
        @Override
        protected void onStart() {
          super.onStart();
          showLoading();
        }

        @Override
        protected void onSuccess(SendEmailResponse response) {
          super.onSuccess(response);
          hideLoading();
          // Code 0 shows the sent-email toast and returns to the main view. Any other code shows
          // the server's message and keeps the form open.
          if (response.getCode() == 0) {

            Toast.makeText(getActivity(), hostActivity.getResources().getString(ResourceIds.getStringId(hostActivity, "com_prinevia_paysdk_string_securityfragment_emailsended_toast")), Toast.LENGTH_LONG).show();
            switchContentView(centerMain);
          } else {
            Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
          }
        }

        @Override
        protected void onError(ApiException error) {
          super.onError(error);
          hideLoading();
        }
      };

      SendEmailRequest request = new SendEmailRequest();
      // The request is keyed by the user id stored in SdkPreferences.
      String userID = SdkPreferences.getInstance(getActivity()).getUserId();
      request.setUserId(userID);
      request.setEmail(email);
      sendEmailTask.execute(request);
    } else if (view.equals(updateBtn)) {
      // verify old pwd
      String userName = SdkPreferences.getInstance(getActivity()).getUserName();
      String oldPassword = oldPasswordEdt.getText().toString();
      String newPassword = newPasswordEdt.getText().toString();
      String reenterPassword = reenterPasswordEdt.getText().toString();
      if (TextUtils.isEmpty(oldPassword)) {
        Toast.makeText(getActivity(), hostActivity.getResources().getString(ResourceIds.getStringId(getActivity(), "com_prinevia_paysdk_string_wrong_password")), Toast.LENGTH_LONG).show();
        oldPasswordEdt.startAnimation(this.shakeAnim);
        return;
      }
      // verify new password
      if (TextUtils.isEmpty(newPassword) || !newPassword.matches("^[0-9a-zA-Z]{6,20}$")) {
        Toast.makeText(getActivity(), hostActivity.getResources().getString(ResourceIds.getStringId(getActivity(), "com_prinevia_paysdk_string_password_not_match")), Toast.LENGTH_LONG).show();
        newPasswordEdt.startAnimation(shakeAnim);
        return;
      }

      if (TextUtils.isEmpty(reenterPassword) || !reenterPassword.matches("^[0-9a-zA-Z]{6,20}$")) {
        Toast.makeText(getActivity(), hostActivity.getResources().getString(ResourceIds.getStringId(getActivity(), "com_prinevia_paysdk_string_password_not_match")), Toast.LENGTH_LONG).show();
        reenterPasswordEdt.startAnimation(shakeAnim);
        return;
      }
      // Runs only after both entries pass the format check, so a mismatch toast is shown only for
      // two well-formed passwords.
      if (!newPassword.equals(reenterPassword)) {
        reenterPasswordEdt.startAnimation(shakeAnim);
        Toast.makeText(getActivity(),
                hostActivity.getResources().getString(ResourceIds.getStringId(getActivity(), "com_prinevia_paysdk_string_twopassword_not_match")),
                Toast.LENGTH_LONG).show();
        return;
      }
      UpdatePasswordRequest request = new UpdatePasswordRequest();
      request.setUserName(userName);
      try {
        // Both passwords are RSA-encrypted with the "pubkey" argument before sending. If
        // encryption throws, the stack trace is printed, and nothing is sent and no toast is
        // shown.
        String pubKey = getArguments().getString("pubkey");
        request.setOldPassword(RsaUtils.rsaEncrypt(oldPassword, pubKey));
        request.setNewPassword(RsaUtils.rsaEncrypt(newPassword, pubKey));
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }
      UpdatePasswordTask pwdTask = new UpdatePasswordTask(getActivity()) {
        @Override
        protected void onStart() {
          showLoading();
        }

        @Override
        protected void onSuccess(UpdatePasswordResponse response) {
          super.onSuccess(response);
          hideLoading();
          // Code 0 returns to the main view. Otherwise the server's message is shown and the form
          // keeps its entries.
          if (response.getCode() == 0) {
            switchContentView(centerMain);
            Toast.makeText(getActivity(), "Update Success", Toast.LENGTH_LONG).show();
          } else {
            Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
          }
        }

        @Override
        protected void onError(ApiException error) {
          super.onError(error);
          hideLoading();
          Toast.makeText(getActivity(), "Timeout Update Failed", Toast.LENGTH_LONG).show();
        }
      };
      pwdTask.execute(request);
    } else if (view.equals(this.forgetTv)) {
      // The forget link runs the same validation as the find icon. The response code then decides
      // the form, so this link can open either form.
      validateUser(2);

    }
  }

  /**
   * Builds the bind form from the validation response and prefills the email only when the
   * response carries a non-empty one. It then makes this form the current view.
   */
  private void showBindEmailView(ValidateUserResponse response) {
    View rootview = LayoutInflater.from(getActivity()).inflate(ResourceIds.getLayoutId(getActivity(), "com_prinevia_paysdk_layout_bind_email"), null);
    bindPasswordEdt = (EditText) rootview.findViewById(ResourceIds.getViewId(getActivity(), "password_edt"));
    bindEmailEdt = (EditText) rootview.findViewById(ResourceIds.getViewId(getActivity(), "email_edt"));
    if (!TextUtils.isEmpty(response.getEmail()))
      bindEmailEdt.setText(response.getEmail());
    bindBtn = (Button) rootview.findViewById(ResourceIds.getViewId(getActivity(), "bind_btn"));
    bindBtn.setOnClickListener(this);
    // Fills the container, since the form was inflated without a parent and has no layout params
    // of its own.
    rootview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    switchContentView(rootview);
  }

  /**
   * Sends the stored user id for validation. Code 0 opens the bind form. Code 242 opens the
   * find-password form with the returned email and username. Any other code, a null response or a
   * task error shows a failure toast.
   */
  private void validateUser(final int i) {
    ValidateUserRequest request = new ValidateUserRequest();
    String userID = SdkPreferences.getInstance(getActivity()).getUserId();
    request.setCyUserId(userID);
    new ValidateUserTask(getActivity()){
      @Override
      protected void onStart() {
        super.onStart();
        showLoading();
      }

      @Override
      protected void onSuccess(ValidateUserResponse response) {
        super.onSuccess(response);
        hideLoading();
        if (response != null) {
          if (response.getCode() == 0) {
            showBindEmailView(response);
          } else if (response.getCode() == 242) {
            showFindPasswordView(response.getEmail(), response.getUsername());
          } else {
            Toast.makeText(getActivity(), "Valid faied", Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(getActivity(), "Valid faied", Toast.LENGTH_LONG).show();
        }
      }

      @Override
      protected void onError(ApiException error) {
        super.onError(error);
        hideLoading();
        Toast.makeText(getActivity(), "Valid faied", Toast.LENGTH_LONG).show();
      }
    }.execute(request);
  }

  /**
   * Checks the email format locally and encrypts the entered password with the "pubkey" argument.
   * It then sends username, password and email, and returns to the main view on code 0.
   */
  private void sendBindEmail() {
    String email = bindEmailEdt.getText().toString();
    if (!email.matches("^([.|a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,}){1,})$")) {
      bindEmailEdt.startAnimation(this.shakeAnim);
      Toast.makeText(getActivity(), hostActivity.getResources().getString(ResourceIds.getStringId(getActivity(), "com_prinevia_paysdk_string_email_not_match")), Toast.LENGTH_LONG).show();
      return;
    }
    //密码不在绑定时验证
    BindEmailRequest request = new BindEmailRequest();
    request.setUserName(SdkPreferences.getInstance(getActivity()).getUserName());
    try {
      // If encryption throws, the stack trace is printed and the method returns without sending or
      // showing any message.
      request.setPassword(RsaUtils.rsaEncrypt(bindPasswordEdt.getText().toString(), getArguments().getString("pubkey")));
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
    request.setEmail(email);
    new BindEmailTask(getActivity()){
      @Override
      protected void onStart() {
        super.onStart();
        showLoading();
      }

      @Override
      protected void onSuccess(BindEmailResponse response) {
        super.onSuccess(response);
        hideLoading();
        // Code 0 toasts and goes back to the main view. Any other code shows the server's message.
        if (response.getCode() == 0) {
          Toast.makeText(getActivity(), "Email has been send.", Toast.LENGTH_LONG).show();
          switchContentView(centerMain);
        } else {
          Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
        }
      }

      @Override
      protected void onError(ApiException error) {
        super.onError(error);
        hideLoading();
        Toast.makeText(getActivity(), "Bind Failed", Toast.LENGTH_LONG).show();
      }
    }.execute(request);
  }

  /**
   * Inflates the change-password form and wires both the update button and the forget link to
   * onClick. Each call replaces the stored field references, so onClick always reads the form
   * currently shown.
   */
  private void showUpdatePasswordView() {
    View modPasswordView = LayoutInflater.from(getActivity()).inflate(ResourceIds.getLayoutId(getActivity(), "com_prinevia_paysdk_layout_update_password"), null);
    this.oldPasswordEdt = (EditText) modPasswordView.findViewById(ResourceIds.getViewId(getActivity(), "old_password"));
    this.newPasswordEdt = (EditText) modPasswordView.findViewById(ResourceIds.getViewId(getActivity(), "new_password"));
    this.reenterPasswordEdt = (EditText) modPasswordView.findViewById(ResourceIds.getViewId(getActivity(), "reenter_password"));
    this.updateBtn = (Button) modPasswordView.findViewById(ResourceIds.getViewId(getActivity(), "update_btn"));
    this.updateBtn.setOnClickListener(this);
    this.forgetTv = (TextView) modPasswordView.findViewById(ResourceIds.getViewId(hostActivity, "forget_tv"));
    this.forgetTv.setOnClickListener(this);
    modPasswordView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    switchContentView(modPasswordView);
  }

  /**
   * Shows the find-password form, filling in the username and email from the validation response.
   * Its button later sends the email exactly as displayed here.
   */
  private void showFindPasswordView(String email, String username) {
    View findPasswordView = LayoutInflater.from(getActivity()).inflate(ResourceIds.getLayoutId(getActivity(), "com_prinevia_paysdk_layout_find_password"), null);
    this.findUsernameTv = (TextView) findPasswordView.findViewById(ResourceIds.getViewId(getActivity(), "findusername_tv"));
    this.emailTv = (TextView) findPasswordView.findViewById(ResourceIds.getViewId(getActivity(), "email_tv"));
    this.noticeTv = (TextView) findPasswordView.findViewById(ResourceIds.getViewId(getActivity(), "notice_tv"));
    this.findPwdBtn = (Button) findPasswordView.findViewById(ResourceIds.getViewId(getActivity(), "find_pwd_btn"));
    this.findPwdBtn.setOnClickListener(this);
    findUsernameTv.setText(username);
    emailTv.setText(email);
    noticeTv.setText(hostActivity.getResources().getString(ResourceIds.getStringId(hostActivity, "com_prinevia_paysdk_string_securityfragment_sent_email_notify")));
    switchContentView(findPasswordView);
  }

  /**
   * Key code 100 pops the fragment at once. For other keys, an open form goes back to the main
   * view, and only from the main view is the fragment popped. The method returns false in every
   * case.
   */
  @Override
  public boolean onBackKey(int keyCode, KeyEvent event) {
    if (keyCode == 100) {
      hostActivity.popFragment();
    } else {
      if (currentView != null && !currentView.equals(this.centerMain)) {
        switchContentView(this.centerMain);
      } else {
        centerMain = null;
        hostActivity.popFragment();
      }
    }
    return false;
  }

  /**
   * Clears container before adding, so only one form is ever shown. It records the new view for
   * onBackKey.
   */
  private void switchContentView(View changeView) {
    container.removeAllViews();
    currentView = changeView;
    container.addView(currentView);
  }

  /**
   * Shows the pressed background on ACTION_DOWN and clears it on ACTION_UP, for the three icons
   * only. Returning false leaves the event to the click listener.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (v.equals(bindEmailIcon)) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        v.setBackgroundResource(ResourceIds.getDrawableId(hostActivity, "com_prinevia_paysdk_pressed_bg"));
      } else if (event.getAction() == MotionEvent.ACTION_UP) {
        v.setBackgroundResource(0);
      }
    } else if (v.equals(findPwdIcon)) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        v.setBackgroundResource(ResourceIds.getDrawableId(hostActivity, "com_prinevia_paysdk_pressed_bg"));
      } else if (event.getAction() == MotionEvent.ACTION_UP) {
        v.setBackgroundResource(0);
      }
    } else if (v.equals(resetPwdIcon)) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        v.setBackgroundResource(ResourceIds.getDrawableId(hostActivity, "com_prinevia_paysdk_pressed_bg"));
      } else if (event.getAction() == MotionEvent.ACTION_UP) {
        v.setBackgroundResource(0);
      }
    }
    return false;
  }
}

package com.talrenor.wificamera;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base fragment class.
 */
public class BaseFragment extends androidx.fragment.app.Fragment {
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }


  @Override
  public void onDetach() {
    super.onDetach();
  }

  
  /**
   * Fires onShow when the fragment becomes hidden. Becoming visible does not call onHide here.
   */
  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if (hidden) {
      onShow();
    }
  }

  public void onShow() {
  }

  public void onHide() {
  }

  /**
   * onShow can run twice, once here and once from onHiddenChanged(true). Implementations must tolerate repeated
   * calls.
   */
  @Override
  public void onPause() {
    super.onPause();

    onShow();
  }

  @Override
  public void onResume() {
    super.onResume();
    onHide();
  }
}

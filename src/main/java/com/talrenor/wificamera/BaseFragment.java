package com.talrenor.wificamera;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base fragment class.
 */
public class BaseFragment extends a.g.a.c {
  @Override
  public void a0(Activity activity) {
    super.a0(activity);
  }


  @Override
  public void e0(Bundle savedInstanceState) {
    super.e0(savedInstanceState);
  }


  @Override
  public void m0() {
    super.m0();
  }

  
  /**
   * Fires onShow when the fragment becomes visible. Becoming hidden does not call onHide here.
   */
  @Override
  public void o0(boolean visible) {
    super.o0(visible);
    if (visible) {
      onShow();
    }
  }

  public void onShow() {
  }

  public void onHide() {
  }

  /**
   * onShow can run twice, once here and once from o0(true). Implementations must tolerate repeated
   * calls.
   */
  @Override
  public void u0() {
    super.u0();

    onShow();
  }

  @Override
  public void y0() {
    super.y0();
    onHide();
  }
}

/*
 * Initialises the Branch SDK when the process starts, with the Play Store referrer check timeout
 * set to zero before the instance is created.
 */
package org.valbeto.mywell_beingindex;

import android.app.Application;

import io.branch.referral.Branch;

public final class WBIApplication extends Application
{
  @Override
  public void onCreate()
  {
    super.onCreate();
    Branch.setPlayStoreReferrerCheckTimeout(0L);
    Branch.getAutoInstance(this);
  }
}

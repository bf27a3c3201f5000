/*
 * Supplies the game's locale tags and game key from resources to the FeralGameActivity base. When
 * the overlay is created, it queues an upload continuation on the alert fragment and shows two
 * dialogs. The static block loads both native libraries when the class is first initialized.
 */
package com.belrebex.gridlegends_android;

import android.content.Context;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.fragments.UploadContinuation;
import com.belrebex.framework.fragments.UploadCompletionListener;

public class MainActivity extends FeralGameActivity {

  @Override
  public final String[] getLocaleTags(final Context context)
  {
    return context.getResources().getStringArray(R.array.languages);
  }

  @Override
  public final String getGameKey()
  {
    return getResources().getString(R.string.game_key);
  }

  @Override
  public final void onOverlayCreated()
  {
    UploadCompletionListener alertFragment = getAlertFragment();
    UploadContinuation continuation = new UploadContinuation();
    // Only the message string is set; zero title and icon ids and null extras and callback leave
    // those unset.
    continuation.enabled = true;
    continuation.messageId = R.string.feral_service_dialog;
    continuation.titleId = 0;
    continuation.iconId = 0;
    continuation.extras = null;
    continuation.callback = null;
    alertFragment.continuations.add(continuation);

    showDialogByType(1, R.style.AlertDialog_Slim_White);

    showDialogByType(9, R.style.AlertDialog_Slim_SoftBlue);
  }

  /**
   * Runs once when the class is initialized, before any instance exists, and sets the inherited
   * playCoreEnabled flag.
   */
  static
  {
    System.loadLibrary( "party" );
    System.loadLibrary( "GridLegends" );
    playCoreEnabled = true;
  }
}

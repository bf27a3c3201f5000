/*
 * Holds the Play Games sign-in state, answers account queries from it, and checks whether the
 * game's OBB data file is present. checkDataFilesPresent looks first for an .obb asset in the
 * package, then for any OBB in the app's OBB directory, and finally for the
 * main.<version>.<package>.obb name. It stores the outcome in mObbReady and, when mCurrentActivity
 * is set, shows an error dialog on failure. Account ID and token lookups return null unless
 * isConnected reports a signed-in player.
 */
package com.belrebex.framework;

import android.content.pm.PackageInfo;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.File;
import java.io.IOException;

public class FeralGooglePlayServices
{
    public PlayGamesSignIn mPlayState;
    public boolean mObbReady;

    public final FeralGameActivity mActivity;
    public FeralGameActivity mCurrentActivity;
    public FeralGoogleBillingServices mBillingServices;

    public FeralGooglePlayServices(FeralGameActivity activity, boolean forceOffline)
    {
        mActivity = activity;
        mPlayState = null;
        mObbReady = false;

        mPlayState = new PlayGamesSignIn(this);
    }

    public final boolean checkDataFilesPresent()
    {
        boolean obbAvailable;

        try
        {
            String[] assetList = mActivity.getAssets().list("");
            for (String asset : assetList)
            {
                // Any root-level asset ending in .obb counts as present, with no readability
                // check.
                if (asset.endsWith(".obb"))
                {
                    mObbReady = true;
                    return true;
                }
            }
        }
        catch (IOException e) 
        { 
            e.printStackTrace(); 
        }
        
        File mainFile = null;
        final File downloadDir = mActivity.getObbDir();
        int obbVersion = 0;
        if (downloadDir != null && downloadDir.isDirectory())
        {
            final String[] existingObbs = downloadDir.list(new ObbFileFilter());
            if(existingObbs != null && existingObbs.length > 0)
            {
                // Takes the first file the filter accepts, in whatever order the directory lists
                // them.
                mainFile = new File(downloadDir, existingObbs[0]);
            }
            else
            {
                try
                {
                    PackageInfo appPackageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
                    long longVersionCode = appPackageInfo.getLongVersionCode();
                    // Version codes above Integer.MAX_VALUE are rejected and, like any failure to
                    // read package info, make the name fall back to version 99999.
                    if (longVersionCode > Integer.MAX_VALUE) 
                    {
                        throw new Exception("Unexpected version number exceeded int: " + longVersionCode);
                    }
                    obbVersion = (int)longVersionCode;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    obbVersion = 99999;
                }

                // For example, version 42 of package a.b gives main.42.a.b.obb.
                String mainFileName = "main." + Integer.toString(obbVersion) + "." + mActivity.getPackageName() + ".obb";
                File testFile = new File(downloadDir, mainFileName);
                if(testFile.isFile())
                {
                    mainFile = testFile;
                }
            }
        }
        else if(downloadDir != null)
        {
            String debugStr = downloadDir.getPath();
        }

        if (mainFile == null)
        {
            // External OBB not present at all, or no suitable files present
            Log.wtf("FeralJava", new AssertionError("Core data file is missing!"));
            if(mCurrentActivity != null)
            {
                mCurrentActivity.runOnUiThread(new ActivityDialogTask(mCurrentActivity, 2, 0));
            }
            obbAvailable = false;
        }
        else if (!downloadDir.canRead() || !mainFile.canRead())
        {
            // Data files present on disk but not readable
            if(mCurrentActivity != null)
            {
                // An unreadable file queues dialog code 1 on the UI thread, unlike the code 2 used
                // when no file is found.
                mCurrentActivity.runOnUiThread(new ActivityDialogTask(mCurrentActivity, 1, 0));
            }
            obbAvailable = false;
        }
        else
        {
            obbAvailable = true;
        }

        mObbReady = obbAvailable;
        return obbAvailable;
    }

    public final boolean hasDriveScope()
    {
        boolean hasDriveScope = false;
        if(mPlayState != null)
        {
            if(mPlayState.authorizationResult != null)
            {
                // True only when sign-in produced an authorization result whose granted scopes
                // include the Drive file scope.
                hasDriveScope = mPlayState.authorizationResult.getGrantedScopes().contains("https://www.googleapis.com/auth/drive.file");
            }
        }
        return hasDriveScope;
    }


    public final boolean isCloudSaveAvailable()
    {
        return false;
    }

    @Keep
    public String getAccountID()
    {
        String playerId = null;
        if(isConnected() && mPlayState.player != null)
        {
            playerId = mPlayState.player.getPlayerId();
        }
        return playerId;
    }

    @Keep
    public String getIDToken()
    {
        String result = null;
        if(isConnected())
        {
            // Returns the server auth code held by the sign-in state.
            result = mPlayState.serverAuthCode;
        }

        return result;
    }

    @Keep
    public boolean isConnected()
    {
        // Treated as connected when there is no sign-in state
        return mPlayState == null || mPlayState.player != null;
    }
}

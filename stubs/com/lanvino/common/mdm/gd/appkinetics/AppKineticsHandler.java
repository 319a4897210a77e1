// Stand-in for the Good Dynamics AppKinetics browser handler, which needs the Good Dynamics SDK
// (no package registry serves it): no Good browser application can be found.
package com.lanvino.common.mdm.gd.appkinetics;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;
import com.lanvino.voip.R;

/**
 * Opens URLs through a Good Dynamics browser application (AppKinetics).
 */
public class AppKineticsHandler {

    /**
     * Builds the dialog that hands the URL to a Good browser service application.
     *
     * @throws NoGoodServiceAppFoundException when no application offers the browser service
     */
    public static Dialog createDialogForBrowserHandler(Activity activity, String url)
            throws NoGoodServiceAppFoundException {
        throw new NoGoodServiceAppFoundException("No Good Dynamics browser service application for " + url);
    }

    /** The dialog telling the user that no Good browser application was found. */
    public static Dialog createNotFoundErrorDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.tErrorTitle)
                .setMessage(R.string.tUnknownError)
                .setPositiveButton(R.string.tOk, (dialog, which) -> dialog.dismiss())
                .create();
    }
}

/*
 * Callbacks wait in a map keyed by request code until handlePermissionResult removes and runs
 * them. The presenter must pass each result back under the same code; otherwise the callbacks stay
 * stored and never run.
 */
package com.lanvino.common.uiframework.presenters;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Runs an action when permissions are granted, asking for them first through the presenter's
 * permissions observer when they are not; the answer comes back in handlePermissionResult under the
 * request code.
 */
public class PermissionHelper {

    /**
     * The two callbacks stored for one request that is still waiting for its answer.
     */
    private static final class Pending {
        final Runnable onGranted;
        final Runnable onDenied;

        Pending(Runnable onGranted, Runnable onDenied) {
            this.onGranted = onGranted;
            this.onDenied = onDenied;
        }
    }

    private final AbstractPresenter mPresenter;
    private final Map<Integer, Pending> mPending = new HashMap<>();

    public PermissionHelper(AbstractPresenter presenter) {
        mPresenter = presenter;
    }

    public void executeDependingOnPermission(String permission, Runnable onGranted, Runnable onDenied, int requestCode,
            String rationale) {
        executeDependingOnMultiplePermissions(Collections.singleton(permission), onGranted, onDenied, requestCode, rationale);
    }

    /**
     * @param onDenied may be null
     */
    public void executeDependingOnMultiplePermissions(Set<String> permissions, Runnable onGranted, Runnable onDenied,
            int requestCode, String rationale) {
        boolean allGranted = true;
        for (String permission : permissions) {
            // Example: with CAMERA granted and RECORD_AUDIO not, the check fails and both
            // permissions are requested again, not only the missing one. An empty set counts as
            // all granted.
            if (ContextCompat.checkSelfPermission(mPresenter.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            onGranted.run();
        } else {
            // A second request under the same code replaces the earlier callbacks, and those
            // earlier callbacks then never run.
            mPending.put(requestCode, new Pending(onGranted, onDenied));
            mPresenter.requestMultiplePermissions(permissions, requestCode, rationale);
        }
    }

    public void handlePermissionResult(int requestCode, boolean granted) {
        // Removing the entry makes each result run at most once. An unknown code, or one already
        // handled, is ignored.
        Pending pending = mPending.remove(requestCode);
        if (pending == null) {
            return;
        }
        if (granted) {
            pending.onGranted.run();
        } else if (pending.onDenied != null) {
            pending.onDenied.run();
        }
    }
}

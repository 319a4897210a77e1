package com.lanvino.common.permission;

/**
 * Told when the user cancels the dialog that explains why a permission is needed.
 */
public interface IPermissionExplanationCallback {
    void explanationDialogCancelled(int requestCode);
}

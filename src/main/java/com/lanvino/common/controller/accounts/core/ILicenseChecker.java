package com.lanvino.common.controller.accounts.core;

/**
 * Licence check that accounts consult before they register: unlicensed, no account registers.
 */
public interface ILicenseChecker {
    boolean isLicensed();
}

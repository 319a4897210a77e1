package com.lanvino.voip.ui.main.accounts

/**
 * The account icons the graph holds (BriaSipGraph.accountIcons).
 */
class AccountIcons

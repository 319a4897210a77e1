package com.lanvino.voip.ui.main.accounts

/**
 * The account icons the graph holds (BriaSipGraph.accountIcons); the first commit's code reads no
 * member of it yet.
 */
class AccountIcons

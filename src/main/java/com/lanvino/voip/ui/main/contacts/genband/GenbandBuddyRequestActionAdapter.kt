package com.lanvino.voip.ui.main.contacts.genband

import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.voip.ui.main.contacts.RequestActionAdapter

/** The answers to a Genband friend request. */
class GenbandBuddyRequestActionAdapter(
    items: List<GenbandBuddyRequestActionPresenter.Item>,
    onItemClick: (GenbandBuddyRequestActionPresenter.Item) -> Unit,
    branding: Branding
) : RequestActionAdapter<GenbandBuddyRequestActionPresenter.Item>(items, { it.text }, onItemClick, branding)

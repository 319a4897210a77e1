/*
 * Builds the names shown for buddies and the keys used to sort them, choosing among the roster
 * display name, the vCard name parts and the JID. All public methods go through formatName, which
 * keeps a display name unless it just repeats the vCard names, then tries a name built from the
 * vCard, then falls back to the text before the first '@' of the JID. Sort keys follow sortBy and
 * pass through the shared formatNameForSorting extension, while display names follow the
 * configured arrangement and may bold the part the list is sorted by.
 */
package com.lanvino.common.controller.contacts.buddy

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.formatNameForSorting

class XmppBuddyNameFormatter(private val arrangeNamesForDisplay : ContactNamesArrangement,
                          private val sortBy : ContactsSortBy) {

  fun formatNameForDisplay(xmppBuddy: XmppBuddy) = formatName(xmppBuddy, arrangeNamesForDisplay, false)

  fun formatNameForDisplayAndSignifySortOrder(xmppBuddy: XmppBuddy) = formatName(xmppBuddy, arrangeNamesForDisplay, true)

  /**
   * Sorting by last name builds keys such as 'Doe John', so the family name leads the comparison;
   * the when has no else branch, so each new ContactsSortBy value needs a case here before this
   * compiles.
   */
  fun formatNameForSorting(xmppBuddy : XmppBuddy) : String {
    val arrangeNamesForSorting = when(sortBy) {
      ContactsSortBy.FirstName -> ContactNamesArrangement.FirstNameThenLastName
      ContactsSortBy.LastName -> ContactNamesArrangement.LastNameThenFirstName
    }
    return formatName(xmppBuddy, arrangeNamesForSorting, false).formatNameForSorting()
  }

  private fun formatName(xmppBuddy : XmppBuddy, contactNamesArrangement : ContactNamesArrangement, signifySortOrder : Boolean) : CharSequence {

    // a display name that is not just built from the vCard's given and family names is used as it is
    val displayName = xmppBuddy.displayName
    if (!displayName.isNullOrBlank()) {

      // A display name that equals the vCard given and family names (for example 'John Doe') is
      // skipped so that the vCard path can rearrange or bold those parts; with no vCard, the
      // display name is returned as it is.
      if (xmppBuddy.vCard?.let { compoundNameIsDerivedFromVCardFirstAndLastName(displayName, it) } != true)
        return displayName
    }

    val sortOrderToSignify = if (signifySortOrder) sortBy else null
    // A null or blank vCard result falls through to the part of the bare JID before the first '@'.
    return (xmppBuddy.vCard?.let { formatNameFromVCard(it, contactNamesArrangement, sortOrderToSignify) })
        ?.takeIf { !it.isNullOrBlank() }
        ?: xmppBuddy.key.jid.rawValue.split('@').firstOrNull() ?: ""
  }

  companion object{

    /**
     * Returns true when the name equals the given and family names joined by one space in either
     * order, or either part alone; the match is exact and case-sensitive.
     */
    private fun compoundNameIsDerivedFromVCardFirstAndLastName(compoundName: String, vCard: VCard) : Boolean {

      if (compoundName == vCard.givenName + " " + vCard.familyName)
        return true

      if (compoundName == vCard.familyName + " " + vCard.givenName)
        return true

      if (compoundName == vCard.givenName)
        return true

      if (compoundName == vCard.familyName)
        return true

      return false
    }

    fun formatNameFromVCard(vCard : VCard, arrangeNames : ContactNamesArrangement, sortOrderToSignify : ContactsSortBy?) : CharSequence {

      // A formatted name is returned unchanged unless it is blank or only restates the given and
      // family names, in which case the name is rebuilt from its parts below.
      vCard.formattedName?.takeIf { !it.isNullOrBlank() && !compoundNameIsDerivedFromVCardFirstAndLastName(it, vCard) }?.let { return it }

      // marks the name part the list is sorted by
      val emphasize: String?.() -> CharSequence? = {
        this?.let { name ->
          SpannableString(name).apply { setSpan(StyleSpan(Typeface.BOLD), 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }
      }

      val hasFirstOrMiddleName = !(vCard.givenName.isNullOrEmpty() && vCard.middleName.isNullOrEmpty())
      val hasLastName = !vCard.familyName.isNullOrEmpty()
      // Bolding only happens when there is a first or middle name and also a last name, because
      // marking a lone part would signify nothing.
      val emphasizeSortName = hasFirstOrMiddleName && hasLastName
      val signifySortByFirstName = sortOrderToSignify == ContactsSortBy.FirstName
      val signifySortByLastName = sortOrderToSignify == ContactsSortBy.LastName
      val firstName = if (emphasizeSortName && signifySortByFirstName) vCard.givenName.emphasize() else vCard.givenName
      val middleName = if (emphasizeSortName && signifySortByFirstName) vCard.middleName.emphasize() else vCard.middleName
      val lastName = if (emphasizeSortName && signifySortByLastName) vCard.familyName.emphasize() else vCard.familyName

      val nameComponents = if (arrangeNames == ContactNamesArrangement.FirstNameThenLastName)
        listOf(firstName, middleName, lastName)
      else
        listOf(lastName, firstName, middleName)

      // Null and blank parts are dropped, so given 'Ann', no middle name and family 'Lee',
      // arranged last name first, give 'Lee Ann'.
      val formattedValues = nameComponents.filterNotNull().filter { !it.isNullOrBlank() }
      // SpannableStringBuilder keeps the bold spans, which joinToString would lose by building a
      // plain String; trimEnd removes the trailing space added after the last part.
      if (sortOrderToSignify != null && emphasizeSortName) {
        val builder = SpannableStringBuilder()
        for (formattedValue in formattedValues) {
          builder.append(formattedValue)
          builder.append(" ")
        }
        return builder.trimEnd()
      }

      return formattedValues.joinToString(" ")
    }
    
  }

}

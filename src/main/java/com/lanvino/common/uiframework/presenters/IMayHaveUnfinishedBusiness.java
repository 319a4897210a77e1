/*
 * Lets a presenter report pending work; PresenterManager returns the screen of the first cached
 * presenter reporting true.
 */
package com.lanvino.common.uiframework.presenters;

public interface IMayHaveUnfinishedBusiness
{
	boolean getIHaveUnfinishedBusiness();
}

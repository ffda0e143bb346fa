/*
 * Declares an empty package-private class whose only member is a no-argument constructor.
 */
package com.galrotix.PLTMobile;

class ShowAdvertDialogMsg
{
	public ShowAdvertDialogMsg()
	{
	}
}

/*
 * Declares one method, twitterMessage, that returns a String.
 */
package com.dranenor.adslzonespeedtest;

public interface TwitterDelegate
{
	String twitterMessage();
}

/*
 * A marker interface that adds no members to IWinClose and only gives it a second name.
 */
package com.pelronor;

public interface WinCloseListener extends IWinClose {
}

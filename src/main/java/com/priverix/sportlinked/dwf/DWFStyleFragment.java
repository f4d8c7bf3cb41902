/*
 * Member-less marker interface implemented by several DWF fragments here.
 */
package com.priverix.sportlinked.dwf;

public interface DWFStyleFragment {
}

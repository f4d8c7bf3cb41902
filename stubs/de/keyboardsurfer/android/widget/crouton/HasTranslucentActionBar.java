// Stand-in for a marker interface of a modified Crouton, which crouton 1.8.5 lacks: an activity with a
// translucent action bar. Stock crouton never checks for it, so croutons are placed as usual.
package de.keyboardsurfer.android.widget.crouton;

public interface HasTranslucentActionBar {
}

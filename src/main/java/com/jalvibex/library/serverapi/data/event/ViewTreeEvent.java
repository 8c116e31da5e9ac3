/*
 * Holds the tree as one string, stamped when it is created.
 */
package com.jalvibex.library.serverapi.data.event;

/** The view hierarchy of a screen, as JSON text. */
public class ViewTreeEvent extends Event {
    private static final long serialVersionUID = 1L;

    public String tree;
}

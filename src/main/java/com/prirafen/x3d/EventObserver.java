/*
 * Defines a callback that receives events either as an integer id with target and data objects, or
 * as an AWT Event.
 */
package com.prirafen.x3d;

import java.awt.Event;

public interface EventObserver
{
    int INITIALIZED = 0;
    int SHUTDOWN = 1;
    int URL_ERROR = 2;
    int URL_LOADED = 3;
    int FIELD_CHANGED = 4;
    int ANCHOR_CLICKED = 5;
    int START_RENDERING = 6;
    int END_RENDERING = 7;

    int LAST_IDENTIFIER = 100;

    boolean onEvent( int id, Object target, Object data );

    boolean onEvent( Event evt );

}

/*
 * Four transition choices for fragment changes: fade, two horizontal slides, or none.
 */
package com.velrero.constants;

public enum FragmentAnimation {
    FADE, RIGHT_TO_LEFT, LEFT_TO_RIGHT, NONE
}

/*
 * The three outcomes for a catch: keep and tag, keep and cull, or release.
 */
package com.velrero.constants;

public enum KeepActionType {
    KEEP_AND_TAG,
    KEEP_AND_CULL,
    RELEASE
}

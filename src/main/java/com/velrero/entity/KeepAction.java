/*
 * Pairs a KeepActionType with a Catch held in catchForExchange, both public and mutable, and
 * prints both through toString.
 */
package com.velrero.entity;

import com.velrero.constants.KeepActionType;
import com.velrero.models.Catch;

public class KeepAction {
    public KeepActionType type;
    public Catch catchForExchange;

    @Override
    public String toString() {
        return "KeepAction{"
                   + "type="
                   + type
                   + ", catchForExchange="
                   + catchForExchange
                   + '}';
    }
}

/*
 * Empty class with no fields or methods; an instance carries only its type.
 */
package com.velrero.otto.events;

public class LogOutEvent {
}

/*
 * Defines an empty class whose instances carry no data beyond their type.
 */
package com.pelvevik.base.bus;

public class KillEvent {
}

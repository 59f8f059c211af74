/*
 * Abstract base class with no members; subclasses share only the type.
 */
package com.ixlavio.himax;

public abstract class FaceSource {
}

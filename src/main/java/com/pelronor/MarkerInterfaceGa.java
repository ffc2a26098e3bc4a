/*
 * Empty interface with no members; implementing it adds only the type.
 */
package com.pelronor;

public interface MarkerInterfaceGa {
}

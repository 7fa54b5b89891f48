/*
 * Declares an empty public class with no fields or methods.
 */
package dk.beltavel.meterreadings;

public class BackendProxy {
}

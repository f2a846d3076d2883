/*
 * Declares an empty class with no fields or methods.
 */
package omd.android;

public class EndOfDayEntry {
}

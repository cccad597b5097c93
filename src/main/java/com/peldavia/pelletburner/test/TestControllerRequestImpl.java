/*
 * Declares an empty class with no fields or methods.
 */
package com.peldavia.pelletburner.test;

public class TestControllerRequestImpl {
}

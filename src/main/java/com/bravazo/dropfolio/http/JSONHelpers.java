/*
 * Declares an empty helper class with no fields or methods.
 */
package com.bravazo.dropfolio.http;

public class JSONHelpers {
}

/*
 * Declares an empty class with no fields or methods.
 */
package com.pelbevia.ncp.core.resource;

public class Constants {

}

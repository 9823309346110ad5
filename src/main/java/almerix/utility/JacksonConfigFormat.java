/*
 * Two constants, XML and JSON, naming a data format to choose between.
 */
package almerix.utility;

public enum JacksonConfigFormat {
	XML,
	JSON;
}

/*
 * HTTP verbs a request can carry; the factory tests only GET and POST.
 */
package com.lanlenix.epctrackerapp.rest;

public enum RESTMethods {
	GET, POST, PUT, DELETE
}

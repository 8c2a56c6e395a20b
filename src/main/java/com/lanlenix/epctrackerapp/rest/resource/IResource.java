package com.lanlenix.epctrackerapp.rest.resource;

//* Interface para representar un recurso REST
public interface IResource {
	// Marker interface
}

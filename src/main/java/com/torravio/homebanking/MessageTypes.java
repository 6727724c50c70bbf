package com.torravio.homebanking;

/**
 * Message kinds sent in the type header; code stores them by name, so renaming a constant changes
 * what goes on the wire.
 */
public enum MessageTypes
{

	/**
	 * Mensaje de Consulta
	 */
	CON,
	MAN,
	SIG

}

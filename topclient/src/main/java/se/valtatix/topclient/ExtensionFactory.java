/*
 * Builds an Extension for a TopClient from the fields of a message.
 */
package se.valtatix.topclient;

public interface ExtensionFactory {
	Extension createExtension(TopClient topclient, Message msg);
}

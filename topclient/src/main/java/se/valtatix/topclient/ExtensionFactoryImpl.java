/*
 * Creates each Extension from the Anumber, Firstname, Lastname, Email and Name headers of the
 * message, with Name used as the down-name.
 */
package se.valtatix.topclient;

public class ExtensionFactoryImpl implements ExtensionFactory {

	@Override
	public Extension createExtension(TopClient topclient, Message msg) {
		return new Extension(topclient, msg.getHeader("Anumber"), msg.getHeader("Firstname"), msg.getHeader("Lastname"), msg.getHeader("Email"), msg.getHeader("Name"));
	}

}

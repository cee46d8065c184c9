package com.velrelix.xmpp;

/**
 * This interface provides methods to handle incoming
 * xmpp messages.
 *
 */
public interface XmppListener {
	/**
	 * Called when new {@link XmppPacket} is arrived.
	 * 
	 * @param packet - packet to handle
	 */
	public void onMessage(XmppPacket packet);
}

/*
 * Holds one message exchanged over XMPP as a type, sender, recipient and text, and converts it to
 * and from the JSON body carried in a chat message.
 */
package com.velrelix.xmpp;

import com.velrelix.data.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates xmpp packet
 *
 */
public class XmppPacket {
	public int type; // Type of packet
	public UserInfo fromUser; // Sender's info
	public UserInfo toUser; // Recipient's info
	public String content; // Message body

	public XmppPacket(int _type, UserInfo _fromUser, UserInfo _toUser,
			String _content) {
		type = _type;
		fromUser = _fromUser;
		toUser = _toUser;
		content = _content;
	}

	public static XmppPacket fromJson(String s) {
		JSONObject json_obj = null;
		XmppPacket ret = null;
		try {
			json_obj = new JSONObject(s);

			if (json_obj != null) {
				// With org.json, a missing or mistyped key throws JSONException, which is caught
				// below, so fromJson returns null.
				int type = json_obj.getInt("type");

				JSONObject fromuser_json = json_obj.getJSONObject("from_user");
				UserInfo fromUser = fromuser_json == null ? null
						: UserInfo.fromJson(fromuser_json);

				JSONObject touser_json = json_obj.getJSONObject("to_user");
				UserInfo toUser = touser_json == null ? null : UserInfo
						.fromJson(touser_json);

				String content = json_obj.getString("content");

				ret = new XmppPacket(type, fromUser, toUser, content);
			}
		} catch (JSONException ex) {

		}
		return ret;
	}

	/**
	 * All four keys are written; a JSONException makes toJson return null.
	 */
	private JSONObject toJson() {
		JSONObject ret = new JSONObject();

		try {
			ret.put("type", this.type);
			ret.put("from_user", this.fromUser.toJson());
			ret.put("to_user", this.toUser.toJson());
			ret.put("content", this.content);
		} catch (JSONException ex) {
			return null;
		}

		return ret;
	}

	public String toJsonString() {
		JSONObject obj = this.toJson();
		// An empty string is returned as the body when building the JSON failed.
		if (obj == null)
			return "";

		return obj.toString();
	}
}

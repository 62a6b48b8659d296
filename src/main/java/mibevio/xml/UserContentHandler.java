/*
 * A SAX handler that builds User objects from each user element and appends them to the caller's
 * list. startElement records the current element name in tagName, characters stores that text into
 * the open user, and endElement adds the user when its element closes. tagName is the state shared
 * between the three callbacks, so the text is matched to the element that has just opened.
 */
package mibevio.xml;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import mibevio.usermodel.User;

public class UserContentHandler extends DefaultHandler {

	private User user = null;
	private List<User> users = null;
	private String tagName = null;  // 记录当前节点的名字

	public UserContentHandler(List<User> users) {
		super();
		this.users = users;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
			// Only the first occurrence of each field within a user is kept, so the elements of a
			// nested status do not overwrite the user's own.
			if (user == null)
				return;
			String temp = new String(ch, start, length);  // 得到当前节点的内容
			if (tagName.equals("id")){
				if (user.getId() == null)
					user.setId(temp);
			} else if (tagName.equals("screen_name")){
				if (user.getScreenName() == null)
					user.setScreenName(temp);
			} else if (tagName.equals("profile_image_url")){
				if (user.getBack() == null)
					user.setBack(temp);
			} else if (tagName.equals("following")){
				if (user.getFollowing() == null)
					user.setFollowing(temp);
			}
		}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Adding and clearing the user here means text outside any user element is ignored.
		if (localName.equals("user")){
			users.add(user);
			user = null;
		}
		// Resetting to "" makes whitespace between elements match no field name.
		tagName = "";  // 将tagName置空
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
			// localName is filled in only by a namespace-aware parser.
			tagName = localName;
			// A new user element replaces any user that is still open without adding it.
			if (tagName.equals("user")){
				user = new User();
			}
	}
}

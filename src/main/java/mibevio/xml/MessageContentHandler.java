/*
 * Builds message objects from a SAX parse and appends the ones that qualify to a caller-supplied
 * list. startElement records the element name and opens a new message or text buffer. characters
 * routes text into the field that name selects. endElement copies the buffered text and, when a
 * direct_message closes, decides whether to keep it. Fields other than text keep only their first
 * value.
 */
package mibevio.xml;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import mibevio.messagemodel.message;

public class MessageContentHandler extends DefaultHandler {

	private message mes = null;
	private List<message> meses = null;
	private String tagName = null;  // 记录当前节点的名字
	private StringBuilder sb = null;
	/**
	 * The list is filled in place, so the caller reads results through its own reference.
	 */
	public MessageContentHandler(List<message> meses) {
		super();
		this.meses = meses;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
			String temp = new String(ch, start, length);  // 得到当前节点的内容
			if (tagName.equals("id")){
				if (mes.getId() == null)
					mes.setId(temp);
			} else if (tagName.equals("sender_id")){
				if (mes.getSenderId() == null)
					mes.setSenderId(temp);
			} else if (tagName.equals("text")){
				// Text is appended because the parser may split one text node across several
				// calls.
				sb.append(temp);
			} else if (tagName.equals("sender_screen_name")){
				if (mes.getSenderName() == null)
					mes.setSenderName(temp);
			} else if (tagName.equals("created_at")){
				if (mes.getTime() == null)
					mes.setTime(temp);
			} else
				if (tagName.equals("profile_image_url"))
				{
					if (mes.getSenderPic() == null)
						mes.setSenderPic(temp);
				}
		}
	@Override
	public void endDocument() throws SAXException {
		
		super.endDocument();
	}
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		if (localName.equals("direct_message")){
			// Messages whose text lacks this fixed prefix are dropped.
			if (mes.getText().startsWith("$#我爱跑步#$iloverun"))
				meses.add(mes);
		} else if (localName.equals("text")){
			mes.setText(sb.toString());
		}
		// Text after a closing tag, such as whitespace between elements, then matches no field.
		tagName = "";  // 将tagName置空
	}
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
			tagName = localName;
			if (tagName.equals("direct_message")){
				mes = new message();
			} else if (tagName.equals("text")){
				sb = new StringBuilder(); 
			}
	}
	public List<message> getMeses() {
		return meses;
	}
	public void setMeses(List<message> meses) {
		this.meses = meses;
	}

	
}

/*
 * Callbacks a page parser drives: document start and end, element open and close with an attribute
 * table, and text.
 */
import java.util.Hashtable;

public interface PageListener {

	void startElement(String tag, Hashtable attributes) throws Exception;
	void endElement(String tag) throws Exception;
	void startDocument() throws Exception;
	void endDocument() throws Exception;
	void characters(String text) throws Exception;

}

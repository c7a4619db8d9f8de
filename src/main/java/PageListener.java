import java.util.Hashtable;

public interface PageListener {

	void loadPage(String url, Hashtable postField) throws Exception;
	void setStatus(String label) throws Exception;
	void stop() throws Exception;
	void reset() throws Exception;
	void setTitle(String title) throws Exception;

}

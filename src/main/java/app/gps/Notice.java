/*
 * Holds a notice's title, caption, text and enabled flag; caption and text read back as empty
 * strings rather than null, title returns whatever was set, and setNote stores nothing.
 */
package app.gps;

public class Notice {

	private String title;
	private String caption;
	private boolean enabled;
	private String text;
	
	public String getTitle() {
		return this.title;
	}

	public String getText() {
		String ret = this.text;
		if (ret == null) ret = "";
		return ret;
	}

	public String getCaption() {
		String ret = this.caption;
		if (ret == null) ret = "";
		return ret;
	}	

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	public void setNote(String value) {
	}
	
	public void setText(String value) {
		if (value == null) value = ""; 
		this.text = value;
	}

	public void setCaption(String value) {
		if (value == null) value = ""; 
		this.caption = value;
	}

	public void setEnabled(boolean value) {
		this.enabled = value;
	}

}

package com.zalsato.model;

/**
 * One episode of a book: num is its display name, link the id sent to PicServlet.
 */
public class Episode {
	private String num;
	private String link;
	private String status;

	public Episode() {
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}

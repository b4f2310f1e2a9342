package com.zalsato.model;

/**
 * One recently read book (table prelook): num is the last read episode, url the book id.
 */
public class RecentLook {
	private String name;
	private String num;
	private String image;
	private String url;

	public RecentLook() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

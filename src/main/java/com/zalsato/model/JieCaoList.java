package com.zalsato.model;

/**
 * One entry of the jiecao picture list: detail is the url of the full picture.
 */
public class JieCaoList {
	private String id;
	private String name;
	private String image;
	private String detail;

	public JieCaoList() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}

package com.zalsato.model;

/**
 * One book in a list: id is the book id (or the stored url of a collected book), json is the
 * whole stored download record.
 */
public class BookList {
	private String id;
	private String name;
	private String image;
	private String status;
	private String json;

	public BookList() {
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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setJson(String json) {
		this.json = json;
	}
}

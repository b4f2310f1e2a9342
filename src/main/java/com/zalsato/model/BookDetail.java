/*
 * Holds the detail fields of one book and its episode list, all filled through setters; every
 * field except the list is a string.
 */
package com.zalsato.model;

import java.util.List;

/**
 * Detail of one book with its episode list.
 */
public class BookDetail {
	private String bookId;
	private String name;
	private String image;
	private String content;
	private String author;
	private String status;
	/**
	 * Start and end times are kept as strings exactly as set; nothing here parses or checks them.
	 */
	private String startTime;
	private String endTime;
	/**
	 * Stored by reference as passed to setEpisodes, so the caller's list and this one are the same
	 * object.
	 */
	private List<Episode> episodes;

	/**
	 * Every field stays null until its setter runs, so readers must expect null for any value not
	 * yet filled.
	 */
	public BookDetail() {
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setEpisodes(List<Episode> episodes) {
		this.episodes = episodes;
	}
}

package com.zalsato.model;

/**
 * One row of the download queue (table todownload). id is the episode link, ep the episode
 * name, totalnum and currentep the page counts, isOver "true" once finished.
 */
public class DownLoadBook {
	private String id;
	private String name;
	private String ep;
	private String totalnum;
	private String currentep;
	private String isOver;
	private int index;
	private boolean pause;

	public DownLoadBook() {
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

	public String getEp() {
		return ep;
	}

	public void setEp(String ep) {
		this.ep = ep;
	}

	public String getTotalnum() {
		return totalnum;
	}

	public void setTotalnum(String totalnum) {
		this.totalnum = totalnum;
	}

	public String getCurrentep() {
		return currentep;
	}

	public void setCurrentep(String currentep) {
		this.currentep = currentep;
	}

	public String getIsOver() {
		return isOver;
	}

	public void setIsOver(String isOver) {
		this.isOver = isOver;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isPause() {
		return pause;
	}

}
